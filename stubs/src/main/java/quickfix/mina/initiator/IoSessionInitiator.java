// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix.mina.initiator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the executor that runs the readers of the initiator's connections.
 */
public class IoSessionInitiator {
    public static ExecutorService filterExcutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "imix-connection-reader");
        thread.setDaemon(true);
        return thread;
    });
}
