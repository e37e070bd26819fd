// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

public class UnsupportedMessageType extends Exception {
    public UnsupportedMessageType(String message) {
        super(message);
    }
}
