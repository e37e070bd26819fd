// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

public class ConfigError extends Exception {
    public ConfigError(String message) {
        super(message);
    }
}
