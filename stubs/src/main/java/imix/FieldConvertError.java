// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

public class FieldConvertError extends Exception {
    public FieldConvertError(String message) {
        super(message);
    }
}
