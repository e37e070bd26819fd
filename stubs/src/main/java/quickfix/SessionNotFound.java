// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

public class SessionNotFound extends Exception {
    public SessionNotFound(String message) {
        super(message);
    }
}
