// Stand-in for the trading server, which can't be had here: a plain server that logs users on,
// answers TestRequest and Logout, and sends every other message back. Not a trading server.
package stub;

import imix.Message;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a loopback port and serves each connection on a thread of its own.
 */
public class StubServer implements Closeable {
    private static final int MAXIMUM_MESSAGE_SIZE = 1024 * 1024;

    private final ServerSocket listener;
    private final Map<String, String> passwords;
    private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

    /**
     * @param port the port to listen on
     * @param passwords the password of each known user
     */
    public StubServer(int port, Map<String, String> passwords) throws IOException {
        this.passwords = new ConcurrentHashMap<String, String>(passwords);
        listener = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        new Thread(this::accept, "stub-server-" + port).start();
    }

    /** Runs the server until it is killed: port user=password ... */
    public static void main(String[] args) throws IOException {
        Map<String, String> passwords = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            passwords.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        new StubServer(Integer.parseInt(args[0]), passwords);
        System.out.println("stub server listening on port " + args[0] + " for " + passwords.keySet());
    }

    /** Ends the listener and every connection. */
    public void close() throws IOException {
        listener.close();
        for (Socket connection : connections) {
            connection.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket connection = listener.accept();
                connections.add(connection);
                new Thread(() -> serve(connection), "stub-connection").start();
            }
        } catch (IOException e) {
            // the listener is closed
        }
    }

    private void serve(Socket connection) {
        boolean loggedOn = false;
        try (Socket c = connection) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            for (String raw = Message.read(in, MAXIMUM_MESSAGE_SIZE); raw != null;
                 raw = Message.read(in, MAXIMUM_MESSAGE_SIZE)) {
                Message request = new Message();
                request.fromString(raw);
                String type = request.getHeader().get(35);
                if ("A".equals(type)) {
                    String user = request.get(553);
                    if (request.get(554) == null || !request.get(554).equals(passwords.get(user))) {
                        Message logout = answer(request, "5");
                        logout.setString(58, "unknown user or wrong password: " + user);
                        write(c, logout);
                        return;
                    }
                    if (request.containsKey(925)) {
                        passwords.put(user, request.get(925));
                    }
                    Message logon = answer(request, "A");
                    copy(request, logon, 108);
                    copy(request, logon, 141);
                    write(c, logon);
                    loggedOn = true;
                } else if ("1".equals(type)) {
                    Message heartbeat = answer(request, "0");
                    copy(request, heartbeat, 112);
                    write(c, heartbeat);
                } else if ("5".equals(type)) {
                    Message logout = answer(request, "5");
                    copy(request, logout, 58);
                    write(c, logout);
                    return;
                } else if (loggedOn) {
                    Message echo = answer(request, type);
                    echo.putAll(request);
                    write(c, echo);
                }
            }
        } catch (IOException e) {
            // the connection is closed
        } finally {
            connections.remove(connection);
        }
    }

    /** A message of the given type back to the sender of request: 49 and 56 swapped, 57 = its 50. */
    private static Message answer(Message request, String type) {
        Message answer = new Message();
        answer.getHeader().setString(8, request.getHeader().get(8));
        answer.getHeader().setString(35, type);
        answer.getHeader().setString(49, request.getHeader().get(56));
        answer.getHeader().setString(56, request.getHeader().get(49));
        copy(request.getHeader(), answer.getHeader(), 50, 57);
        return answer;
    }

    private static void copy(Map<Integer, String> from, Map<Integer, String> to, int tag) {
        copy(from, to, tag, tag);
    }

    private static void copy(Map<Integer, String> from, Map<Integer, String> to, int fromTag, int toTag) {
        if (from.containsKey(fromTag)) {
            to.put(toTag, from.get(fromTag));
        }
    }

    private static void write(Socket connection, Message message) throws IOException {
        connection.getOutputStream().write(message.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
