// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

/**
 * The stand-in engine logs through SLF4J directly, so a log factory has nothing to make.
 */
public interface LogFactory {
}
