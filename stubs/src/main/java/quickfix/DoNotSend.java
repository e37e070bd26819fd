// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

/**
 * Thrown by Application.toApp to keep a message from being sent.
 */
public class DoNotSend extends Exception {
}
