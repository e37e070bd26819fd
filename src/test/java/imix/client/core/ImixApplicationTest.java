/*
 * Tests the parts of ImixApplication, ImixSession, ParseLogoutReason and MessageCracker that need
 * no server. initialize runs once for the class on a settings file with three sessions: user1 with
 * cfg/IMIX10.xml, nodict with UseDataDictionary=N, and baddict pointing at a missing dictionary.
 * stop() runs after all tests. initializeRejectsBadSettings calls initialize again with bad inputs
 * and expects ConfigError each time. The other tests build sessions against the settings of the
 * first call.
 */
package imix.client.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import imix.ConfigError;
import imix.Message;
import imix.RuntimeError;
import imix.UnsupportedMessageType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings without a template, a session without a dictionary and one whose dictionary is
 * missing; and the parts that need no server.
 */
public class ImixApplicationTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    /**
     * No section here names a template, so a user name other than user1, nodict or baddict has no
     * settings at all (see unknownUserWithoutTemplate). The user name is matched against
     * SenderSubID.
     */
    private static final String SETTINGS = "[DEFAULT]\nBeginString=IMIX.1.0\n"
            + "SLF4JLogPropertiesFilePath=cfg/log4j.properties\nDataDictionary=cfg/IMIX10.xml\n"
            + "[SESSION]\nSenderCompID=CLIENT\nTargetCompID=SERVER\nSenderSubID=user1\n"
            + "[SESSION]\nSenderCompID=CLIENT\nTargetCompID=SERVER\nSenderSubID=nodict\nUseDataDictionary=N\n"
            + "[SESSION]\nSenderCompID=CLIENT\nTargetCompID=SERVER\nSenderSubID=baddict\nDataDictionary=missing.xml\n";

    private static String path;

    @BeforeClass
    public static void initialize() throws Exception {
        path = write("client.cfg", SETTINGS);
        ImixApplication.initialize(new RecordingListener(), path);
    }

    @AfterClass
    public static void stop() {
        ImixApplication.stop();
    }

    private static String write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file.getPath();
    }

    @Test
    public void initializeRejectsBadSettings() throws Exception {
        // Each bad file differs from SETTINGS in one place only: a receive queue size that is not
        // a number, or a log properties path that does not exist.
        String badQueueSize = write("bad.cfg", SETTINGS.replace("[DEFAULT]\n", "[DEFAULT]\nImixReceiveQueueSize=many\n"));
        String missingLog = write("nolog.cfg", SETTINGS.replace("cfg/log4j.properties", "missing.properties"));
        // Each case pairs a label with a settings path. The label "listener" makes the call pass a
        // null listener together with the good file, so the listener is the only thing at fault.
        String[][] cases = {{"listener", path}, {"file", "missing.cfg"}, {"queue size", badQueueSize}, {"log file", missingLog}};
        for (String[] bad : cases) {
            try {
                ImixApplication.initialize(bad[0].equals("listener") ? null : new RecordingListener(), bad[1]);
                fail("initialized with a bad " + bad[0]);
            } catch (ConfigError expected) {
            }
        }
    }

    @Test(expected = ConfigError.class)
    public void unknownUserWithoutTemplate() throws Exception {
        new ImixSession("nobody", "pw");
    }

    @Test
    public void dataDictionaryFromSettings() throws Exception {
        // The three sessions cover each dictionary case. A dictionary is loaded from the
        // DataDictionary path, there is none with UseDataDictionary=N, and a missing file gives
        // ConfigError already when the session is constructed.
        assertNotNull(new ImixSession("user1", "pw1").getDataDictionary());
        assertNull(new ImixSession("nodict", "pw").getDataDictionary());
        try {
            new ImixSession("baddict", "pw");
            fail("a session whose dictionary is missing");
        } catch (ConfigError expected) {
        }
    }

    @Test(expected = RuntimeError.class)
    public void logoutReasonsFileMustExist() {
        // The test method declares no checked exception, so the constructor can report a missing
        // reasons file only through the unchecked RuntimeError.
        new ParseLogoutReason("missing-reasons.cfg");
    }

    @Test
    public void messageCrackHandsOnTheMessage() throws Exception {
        final Message[] handled = new Message[1];
        Message message = new Message();
        new MessageCracker() {
            public void onMessage(Message msg) {
                handled[0] = msg;
            }
        }.messageCrack(message);
        // The cracker must pass on the very same Message object, not a copy of it.
        assertSame(message, handled[0]);
        try {
            // A plain MessageCracker overrides no onMessage, so cracking with it is expected to
            // throw UnsupportedMessageType.
            new MessageCracker().messageCrack(message);
            fail("cracked without a handler");
        } catch (UnsupportedMessageType expected) {
        }
    }
}
