// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

public class IncorrectDataFormat extends Exception {
    public IncorrectDataFormat(String message) {
        super(message);
    }
}
