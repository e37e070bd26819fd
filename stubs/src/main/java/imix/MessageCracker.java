// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands a message to the subclass's public onMessage method for its class or nearest superclass.
 */
public class MessageCracker {
    protected void crack(Message message) throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue {
        for (Class<?> type = message.getClass(); type != Object.class; type = type.getSuperclass()) {
            Method handler;
            try {
                handler = getClass().getMethod("onMessage", type);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                handler.setAccessible(true);
                handler.invoke(this, message);
                return;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof UnsupportedMessageType) {
                    throw (UnsupportedMessageType) cause;
                } else if (cause instanceof FieldNotFound) {
                    throw (FieldNotFound) cause;
                } else if (cause instanceof IncorrectTagValue) {
                    throw (IncorrectTagValue) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new UnsupportedMessageType("no handler for " + message.getClass().getName());
    }
}
