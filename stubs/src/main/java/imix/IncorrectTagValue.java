// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

public class IncorrectTagValue extends Exception {
    public IncorrectTagValue(String message) {
        super(message);
    }
}
