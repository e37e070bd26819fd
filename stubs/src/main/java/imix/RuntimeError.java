// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

public class RuntimeError extends RuntimeException {
    public RuntimeError() {
    }
}
