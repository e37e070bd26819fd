// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

/**
 * The stand-in engine keeps no messages, so a store factory has nothing to make.
 */
public interface MessageStoreFactory {
}
