// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

import imix.ConfigError;
import imix.FieldConvertError;
import imix.FieldMap;
import imix.Message;
import imix.MessageFactory;
import imix.SessionID;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quickfix.mina.AbstractIoHandler;
import quickfix.mina.ThreadPerSessionEventHandlingStrategy;
import quickfix.mina.initiator.IoSessionInitiator;

/**
 * One session of the initiator: its connection, its Logon and Logout, and the thread that hands
 * what it receives to the Application. No resend, gap fill, validation, heartbeat timer or store.
 */
public class Session {
    private static final Logger log = LoggerFactory.getLogger(Session.class);
    private static final Map<SessionID, Session> sessions = new ConcurrentHashMap<SessionID, Session>();
    private static final List<String> ADMIN_TYPES = Arrays.asList("0", "1", "2", "3", "4", "5", "A");
    private static final DateTimeFormatter SENDING_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    private final Application application;
    private final SessionSettings settings;
    /** The section the settings come from: the session's own, or its template's. */
    private final SessionID settingsID;
    private final SessionID sessionID;
    private final MessageFactory messageFactory;
    private final BlockingQueue<Runnable> events =
            new LinkedBlockingQueue<Runnable>(ThreadPerSessionEventHandlingStrategy.IMIX_RECEIVE_QUEUE_SIZE);

    private volatile boolean enabled = false;
    private volatile boolean loggedOn = false;
    private boolean logoutSent = false;
    private String userName;
    private String password;
    private String newPassword = "";
    private boolean resetSeqNum = false;
    private int nextSeqNum = 1;
    private Socket socket;
    private Timer connectTimer;

    Session(Application application, SessionSettings settings, SessionID settingsID, SessionID sessionID,
            MessageFactory messageFactory) {
        this.application = application;
        this.settings = settings;
        this.settingsID = settingsID;
        this.sessionID = sessionID;
        this.messageFactory = messageFactory;
        sessions.put(sessionID, this);
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    events.take().run();
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    log.error(sessionID + ": callback failed", e);
                }
            }
        }, "imix-session-" + sessionID);
        thread.setDaemon(true);
        thread.start();
        application.onCreate(sessionID);
    }

    public static Session lookupSession(SessionID sessionID) {
        return sessions.get(sessionID);
    }

    /** Sends an application message; false when the session is not logged on or toApp refuses it. */
    public static boolean sendToTarget(Message message, SessionID sessionID) throws SessionNotFound {
        Session session = lookupSession(sessionID);
        if (session == null) {
            throw new SessionNotFound("no session " + sessionID);
        }
        return session.isLoggedOn() && session.send(message, false);
    }

    /** Enables the session and sets what its next Logon carries. */
    public synchronized void logon(String newPassword, boolean usingConfigResetFlag, boolean resetOnLogon) {
        enabled = true;
        this.newPassword = newPassword;
        resetSeqNum = usingConfigResetFlag ? "Y".equals(setting("ResetOnLogon", "N")) : resetOnLogon;
    }

    public void logout() {
        logout(null);
    }

    /** Sends a Logout when logged on, and disables the session so that it connects no more. */
    public synchronized void logout(String text) {
        enabled = false;
        // The stub sends the Logout at once, on the caller's thread. QuickFIX/J's logout only
        // disables the session and records the reason, and its session timer sends the Logout on a
        // later tick.
        if (loggedOn) {
            Message logout = messageFactory.create(sessionID.getBeginString(), "5");
            if (text != null) {
                logout.setString(58, text);
            }
            logoutSent = true;
            send(logout, true);
        }
    }

    public void disconnect() throws IOException {
        Socket connection = socket;
        if (connection != null) {
            connection.close();
        }
    }

    public boolean isLoggedOn() {
        return loggedOn;
    }

    public boolean isAutoConnect() {
        return "Y".equals(setting("AutoConnect", "N"));
    }

    /** @return AutoConnectInterval in seconds */
    public int getAutoConnectInterval() {
        return Integer.parseInt(setting("AutoConnectInterval", "30"));
    }

    /** Keeps user and password for the Logon and, unless connected or already trying, starts the connect timer. */
    synchronized void start(String userName, String password) {
        this.userName = userName;
        this.password = password;
        if (socket != null || connectTimer != null) {
            return;
        }
        connectTimer = new Timer("imix-connect-" + sessionID, true);
        connectTimer.schedule(new TimerTask() {
            public void run() {
                connect();
            }
        }, 0, Long.parseLong(setting("ReconnectInterval", "30")) * 1000);
    }

    synchronized void stopTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /** Logs out, closes the connection and cancels the connect timer. */
    synchronized void shutdown() {
        logout();
        stopTimer();
        close(socket);
    }

    private synchronized void connect() {
        if (!enabled || socket != null) {
            return;
        }
        try {
            socket = new Socket(setting("SocketConnectHost", "localhost"),
                                Integer.parseInt(setting("SocketConnectPort", "")));
            Socket connection = socket;
            int limit = AbstractIoHandler.IMIX_MAXIMUM_CONNECTION_BUFFERSIZE;
            IoSessionInitiator.filterExcutor.execute(() -> read(connection, limit));
        } catch (Exception e) {
            log.warn(sessionID + ": can not connect: " + e);
            close(socket);
            socket = null;
            return;
        }
        logoutSent = false;
        Message logon = messageFactory.create(sessionID.getBeginString(), "A");
        logon.setString(98, "0");
        logon.setString(108, setting("HeartBtInt", "30"));
        logon.setString(553, userName);
        logon.setString(554, password);
        if (newPassword != null && !newPassword.isEmpty()) {
            logon.setString(925, newPassword);
        }
        if (resetSeqNum) {
            logon.setString(141, "Y");
            nextSeqNum = 1;
        }
        send(logon, true);
    }

    /** Runs on the connection's reader: queues each message, then the loss of the connection. */
    private void read(Socket connection, int limit) {
        try {
            try {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                for (String raw = Message.read(in, limit); raw != null; raw = Message.read(in, limit)) {
                    String received = raw;
                    events.put(() -> receive(received));
                }
            } catch (IOException | RuntimeException e) {
                log.info(sessionID + ": connection dropped: " + e.getMessage());
            }
            events.put(() -> lost(connection));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void receive(String raw) {
        Message header = new Message();
        header.fromString(raw);
        String type = header.getHeader().get(35);
        Message message = messageFactory.create(header.getHeader().get(8), type);
        message.fromString(raw);
        if ("A".equals(type)) {
            loggedOn = true;
        }
        try {
            if (ADMIN_TYPES.contains(type)) {
                application.fromAdmin(message, sessionID);
            } else {
                application.fromApp(message, sessionID);
            }
        } catch (Exception e) {
            log.error(sessionID + ": could not handle " + raw, e);
        }
        if ("A".equals(type)) {
            application.onLogon(sessionID);
        } else if ("1".equals(type)) {
            Message heartbeat = messageFactory.create(sessionID.getBeginString(), "0");
            heartbeat.setString(112, message.get(112));
            send(heartbeat, true);
        } else if ("5".equals(type)) {
            synchronized (this) {
                if (!logoutSent) {
                    send(messageFactory.create(sessionID.getBeginString(), "5"), true);
                }
                close(socket);
            }
        }
    }

    private void lost(Socket connection) {
        synchronized (this) {
            close(connection);
            if (connection != socket) {
                return;
            }
            socket = null;
            if (!loggedOn) {
                return;
            }
            loggedOn = false;
        }
        application.onLogout(sessionID);
    }

    /** Fills the header, calls toAdmin or toApp, and writes the message. */
    private synchronized boolean send(Message message, boolean admin) {
        if (socket == null) {
            return false;
        }
        FieldMap header = message.getHeader();
        header.setString(8, sessionID.getBeginString());
        header.setString(49, sessionID.getSenderCompID());
        header.setString(56, sessionID.getTargetCompID());
        if (!sessionID.getSenderSubID().isEmpty()) {
            header.setString(50, sessionID.getSenderSubID());
        }
        if (!sessionID.getTargetSubID().isEmpty()) {
            header.setString(57, sessionID.getTargetSubID());
        }
        header.setString(34, String.valueOf(nextSeqNum++));
        header.setString(52, SENDING_TIME.format(Instant.now()));
        try {
            if (admin) {
                application.toAdmin(message, sessionID);
            } else {
                application.toApp(message, sessionID);
            }
            socket.getOutputStream().write(message.toString().getBytes(StandardCharsets.ISO_8859_1));
            return true;
        } catch (DoNotSend e) {
            return false;
        } catch (IOException e) {
            log.warn(sessionID + ": can not send: " + e.getMessage());
            return false;
        }
    }

    private String setting(String key, String defaultValue) {
        try {
            return settings.isSetting(settingsID, key) ? settings.getString(settingsID, key) : defaultValue;
        } catch (ConfigError | FieldConvertError e) {
            return defaultValue;
        }
    }

    private static void close(Socket connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
