// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix.mina;

/**
 * Holds the capacity of each session's queue of received messages; read when a session is made.
 */
public class ThreadPerSessionEventHandlingStrategy {
    public static int IMIX_RECEIVE_QUEUE_SIZE = 10000;
}
