// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

/**
 * The stand-in engine keeps no messages: nothing is stored.
 */
public class FileStoreFactory implements MessageStoreFactory {
    public FileStoreFactory(SessionSettings settings) {
    }
}
