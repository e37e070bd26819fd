// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

/**
 * Makes a plain Message of every type.
 */
public class DefaultMessageFactory implements MessageFactory {
    public Message create(String beginString, String msgType) {
        Message message = new Message();
        message.getHeader().setString(8, beginString);
        message.getHeader().setString(35, msgType);
        return message;
    }
}
