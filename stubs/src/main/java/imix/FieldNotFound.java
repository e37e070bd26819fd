// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

public class FieldNotFound extends Exception {
    public FieldNotFound(String message) {
        super(message);
    }
}
