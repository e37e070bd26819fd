// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix.mina;

/**
 * Holds the size a connection's pending message may reach before the connection is dropped;
 * read each time a connection is made.
 */
public abstract class AbstractIoHandler {
    public static int IMIX_MAXIMUM_CONNECTION_BUFFERSIZE = 1024 * 1024;
}
