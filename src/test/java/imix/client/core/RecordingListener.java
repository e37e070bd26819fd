/*
 * Records the callbacks of every session, all but toApp, in one static list that is shared by all
 * instances and tests, so that tests can poll it from their own thread. Each entry holds the
 * callback name, the session and, for fromAdmin and fromApp, the message. onError entries carry
 * the event ID in the name. count matches entries by session identity. awaitCount and await poll
 * every 100 ms for up to 150 rounds, about 15 seconds, before failing. The list is never cleared,
 * so events of earlier tests stay in it and are told apart only by their session object.
 */
package imix.client.core;

import static org.junit.Assert.fail;

import imix.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each callback with its session and message; onLogon wakes start() as a program's
 * listener does.
 */
class RecordingListener implements Listener {
    /**
     * Callbacks add entries on library threads while tests iterate. A copy-on-write list lets that
     * iteration run without locks and without ConcurrentModificationException.
     */
    private static final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();

    public void onLogon(ImixSession imixSession) {
        events.add(new Object[] {"onLogon", imixSession, null});
        if (imixSession != null) {
            synchronized (imixSession.getLock()) {
                imixSession.getLock().notifyAll();
            }
        }
    }

    public void onLogout(ImixSession imixSession) {
        events.add(new Object[] {"onLogout", imixSession, null});
    }

    public void toApp(Message msg, ImixSession imixSession) {
    }

    public void fromAdmin(Message msg, ImixSession imixSession) {
        events.add(new Object[] {"fromAdmin", imixSession, msg});
    }

    public void fromApp(Message msg, ImixSession imixSession) {
        events.add(new Object[] {"fromApp", imixSession, msg});
    }

    public void onError(ImixSession imixSession, int eventID) {
        events.add(new Object[] {"onError" + eventID, imixSession, null});
    }

    static int count(String callback, ImixSession session) {
        int count = 0;
        for (Object[] event : events) {
            // The session is compared with ==, so two sessions of the same user are counted apart.
            if (event[0].equals(callback) && event[1] == session) {
                count++;
            }
        }
        return count;
    }

    /** Waits until the session has had the callback n times. */
    static void awaitCount(String callback, ImixSession session, int n) throws InterruptedException {
        for (int i = 0; count(callback, session) < n; i++) {
            // i reaches 150 only after 150 sleeps of 100 ms, about 15 seconds.
            if (i == 150) {
                fail(callback + " did not come " + n + " times for " + session);
            }
            Thread.sleep(100);
        }
    }

    /** Waits for a message callback of the session whose message has tag=value. */
    static Message await(String callback, ImixSession session, int tag, String value) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            for (Object[] event : events) {
                // Only fromAdmin and fromApp entries hold a message, so callback has to name one
                // of those two.
                if (event[0].equals(callback) && event[1] == session && value.equals(((Message) event[2]).get(tag))) {
                    return (Message) event[2];
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail(callback + " with " + tag + "=" + value + " did not come for " + session);
        return null;
    }
}
