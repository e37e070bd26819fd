// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

/**
 * The stand-in engine logs through SLF4J directly.
 */
public class SLF4JLogFactory implements LogFactory {
    public SLF4JLogFactory(SessionSettings settings) {
    }
}
