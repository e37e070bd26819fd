/*
 * Runs the client library against StubServer, a local server that knows three users and their
 * passwords. It listens on a free port that is written into a copy of cfg/imix-client.cfg. Setup
 * finds the port, starts the server, rewrites the settings and initializes the application with a
 * RecordingListener. The tests make sessions, start them and poll the listener's records, since
 * callbacks arrive on other threads. A second live session of the same user is refused, so each
 * test stops its sessions before another test makes them again. The class teardown checks
 * ClientStopper after all tests and then closes the server.
 */
package imix.client.core;

import static imix.client.core.RecordingListener.await;
import static imix.client.core.RecordingListener.awaitCount;
import static imix.client.core.RecordingListener.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import imix.ConfigError;
import imix.Message;
import imix.SessionID;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quickfix.Session;
import quickfix.mina.AbstractIoHandler;
import quickfix.mina.ThreadPerSessionEventHandlingStrategy;
import stub.StubServer;

/**
 * The jobs of the library against the stand-in server, with cfg/imix-client.cfg pointed at its port.
 */
public class ImixSessionTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static int port;
    private static StubServer server;

    @BeforeClass
    public static void initialize() throws Exception {
        // A socket bound to port 0 gets a free port from the system. It is closed at once so that
        // the server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = newServer();
        String cfg = new String(Files.readAllBytes(Paths.get("cfg/imix-client.cfg")), StandardCharsets.ISO_8859_1);
        File file = folder.newFile("imix-client.cfg");
        // Only the exact text SocketConnectPort=9880 is replaced. If the settings file writes that
        // line in any other form, the port stays as it was.
        Files.write(file.toPath(), cfg.replace("SocketConnectPort=9880", "SocketConnectPort=" + port)
                .getBytes(StandardCharsets.ISO_8859_1));
        ImixApplication.initialize(new RecordingListener(), file.getPath());
    }

    /** ClientStopper, as the shutdown hook, stops the application and unregisters every session, once. */
    @AfterClass
    public static void clientStopperStopsOnce() throws Exception {
        new ImixSession("user1", "pw1");
        // First run: it is expected to stop the application and remove the user1 session made just
        // before.
        new ClientStopper().run();
        assertTrue(ImixSession.getIMIXSessions().isEmpty());
        // A second ClientStopper run is expected to do nothing, so the session made here is still
        // registered afterwards: the size is 1, not 0.
        new ImixSession("user1", "pw1");
        new ClientStopper().run();
        assertEquals(1, ImixSession.getIMIXSessions().size());
        server.close();
    }

    private static StubServer newServer() throws Exception {
        Map<String, String> passwords = new HashMap<String, String>();
        passwords.put("user1", "pw1");
        passwords.put("user2", "pw2");
        // startLogsOn changes user3's password to pw3-new. A server made by a later call to
        // newServer starts again from pw3, because each call builds a new map.
        passwords.put("user3", "pw3");
        return new StubServer(port, passwords);
    }

    private static Message order() {
        Message order = new Message();
        order.getHeader().setString(35, "D");
        order.setString(11, "order-1");
        return order;
    }

    @Test
    public void initializeAppliesTheSettings() {
        // These values are expected to come from cfg/imix-client.cfg through initialize: a receive
        // queue of 1000, a buffer of 65536 bytes, and the text for reason code 11.
        assertEquals(1000, ThreadPerSessionEventHandlingStrategy.IMIX_RECEIVE_QUEUE_SIZE);
        assertEquals(65536, AbstractIoHandler.IMIX_MAXIMUM_CONNECTION_BUFFERSIZE);
        assertEquals("logout requested by the client", ImixApplication.getParser().getLogoutReason("11"));
    }

    @Test
    public void sessionByUserName() throws Exception {
        // User names are matched without regard to case: USER1 is expected to find the section
        // whose SenderSubID is user1.
        ImixSession byStaticSection = new ImixSession("USER1", "pw1");
        assertEquals("user1", byStaticSection.getSessionID().getSenderSubID());
        try {
            new ImixSession("user1", "pw1");
            fail("a second session of user1");
        } catch (ImixSessionExistingException expected) {
        }
        // user2 is expected to get a SessionID built from the CompIDs CLIENT and SERVER, with the
        // user as SenderSubID and an empty TargetSubID. A quickfix Session is expected to be
        // registered under that ID.
        ImixSession dynamic = new ImixSession("user2", "pw2");
        assertEquals(new SessionID("IMIX.1.0", "CLIENT", "SERVER", "user2", ""), dynamic.getSessionID());
        assertNotNull(Session.lookupSession(dynamic.getSessionID()));
        // An empty user name and the wildcard * are each expected to be refused with ConfigError.
        for (String user : new String[] {"", "*"}) {
            try {
                new ImixSession(user, "pw");
                fail("a session of user '" + user + "'");
            } catch (ConfigError expected) {
            }
        }
        byStaticSection.stop();
        dynamic.stop();
        // stop() is expected to unregister the session, so a lookup by its ID then gives null.
        assertNull(ImixSession.lookupIMIXSession(dynamic.getSessionID()));
    }

    @Test
    public void sessionByCompIDs() throws Exception {
        ImixSession byTargetCompID = new ImixSession("user1", "pw1", "CLIENT", "SERVER");
        assertEquals("user1", byTargetCompID.getSessionID().getSenderSubID());
        byTargetCompID.stop();
        // A TargetCompID of TRADE is expected to resolve to the SERVER session, so the SessionID
        // shows SERVER rather than the name that was passed in.
        ImixSession byServiceID = new ImixSession("user2", "pw2", "CLIENT", "TRADE");
        assertEquals(new SessionID("IMIX.1.0", "CLIENT", "SERVER", "user2", ""), byServiceID.getSessionID());
        byServiceID.stop();
        // An empty sender, a wildcard target and an unknown target are each expected to give
        // ConfigError.
        for (String[] ids : new String[][] {{"", "SERVER"}, {"CLIENT", "*"}, {"CLIENT", "NOWHERE"}}) {
            try {
                new ImixSession("user2", "pw2", ids[0], ids[1]);
                fail("a session for " + ids[0] + "->" + ids[1]);
            } catch (ConfigError expected) {
            }
        }
    }

    @Test
    public void startLogsOn() throws Exception {
        ImixSession session = new ImixSession("user1", "pw1");
        assertTrue(session.start());
        assertTrue(session.isStarted());
        awaitCount("onLogon", session, 1);
        session.stop();

        ImixSession wrongPassword = new ImixSession("user1", "wrong");
        // With a wrong password, start(1) is expected to return false and to leave no registered
        // session behind.
        assertFalse(wrongPassword.start(1));
        assertNull(ImixSession.lookupIMIXSession(wrongPassword.getSessionID()));

        ImixSession reset = new ImixSession("user1", "pw1");
        // start(5, true) asks for a sequence reset. The Logon answer passed to fromAdmin is
        // expected to carry ResetSeqNumFlag 141=Y.
        assertTrue(reset.start(5, true));
        await("fromAdmin", reset, 141, "Y");
        reset.stop();

        ImixSession changing = new ImixSession("user3", "pw3");
        // The Logon uses pw3 and asks for pw3-new. The next session then has to log on with the
        // new password.
        assertTrue(changing.start("pw3-new"));
        changing.stop();
        ImixSession changed = new ImixSession("user3", "pw3-new");
        assertTrue(changed.start());
        changed.stop();
    }

    @Test
    public void sendAndReceive() throws Exception {
        ImixSession session = new ImixSession("user1", "pw1");
        // Before start() there is no connection, so send is expected to report false rather than
        // throw.
        assertFalse(session.send(order()));
        assertTrue(session.start());
        assertTrue(session.send(order()));
        // The order is expected to come back through fromApp and is matched by its ClOrdID,
        // 11=order-1.
        Message echo = await("fromApp", session, 11, "order-1");
        // A received message alone is enough for lookupIMIXSession to find its session.
        assertSame(session, ImixSession.lookupIMIXSession(echo));
        session.stop();
    }

    @Test
    public void lostConnectionIsReportedOnceAndAutoConnectLogsOnAgain() throws Exception {
        ImixSession plain = new ImixSession("user1", "pw1");
        ImixSession autoConnect = new ImixSession("user2", "pw2");
        assertTrue(plain.start());
        assertTrue(autoConnect.start());
        // Closing the server drops the connections of both sessions at once.
        server.close();
        awaitCount("onError" + Listener.CONNECTION_FAILURE, plain, 1);
        Thread.sleep(4500);
        // The loss must be reported exactly once. After the first CONNECTION_FAILURE the test
        // waits 4.5 seconds more and still expects a count of one.
        assertEquals(1, count("onError" + Listener.CONNECTION_FAILURE, plain));
        server = newServer();
        // A new server on the same port lets the auto-connect session log on again, which shows up
        // as its second onLogon.
        awaitCount("onLogon", autoConnect, 2);
        assertTrue(autoConnect.isStarted());
        plain.stop();
        autoConnect.stop();
    }

    @Test
    public void stopLogsOut() throws Exception {
        ImixSession session = new ImixSession("user1", "pw1");
        assertTrue(session.start());
        session.stop();
        // The client's Logout is expected to be answered by a Logout whose Text is 11, the code
        // that initializeAppliesTheSettings maps to a logout requested by the client.
        assertEquals("5", await("fromAdmin", session, 58, "11").getHeader().get(35));
        awaitCount("onLogout", session, 1);
        assertNull(ImixSession.lookupIMIXSession(session.getSessionID()));
    }
}
