// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

public interface MessageFactory {
    Message create(String beginString, String msgType);
}
