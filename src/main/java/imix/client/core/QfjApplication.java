package imix.client.core;

import imix.FieldNotFound;
import imix.IncorrectDataFormat;
import imix.IncorrectTagValue;
import imix.Message;
import imix.SessionID;
import imix.UnsupportedMessageType;

import quickfix.Application;
import quickfix.DoNotSend;

/**
 * wrap QFJ application.
 *
 * <p>Override QFJ callback method provide the callback method for
 * this wrapper.
 * </p>
 * @see Listener
 */
public final class QfjApplication implements Application {

    /**
     * Imix callback listener.
     */
    private Listener listener = null;

    /**
     * constructor of this wrapper.
     * @param listener callback listener
     */
    public QfjApplication(Listener listener) {
        // Every callback is delegated to this listener, so it must be non-null before messages
        // arrive.
        this.listener = listener;
    }

    /**
     * callback when received managing message, delegate to ImixSession object.
     * @param message application message
     * @param sessionId QFJ SessionID instance
     * @throws FieldNotFound field to be checked could not found
     * @throws IncorrectDataFormat incorrect data format
     * @throws IncorrectTagValue incorrect tag value
     */
    public void fromAdmin(Message message, SessionID sessionId) throws
            FieldNotFound, IncorrectDataFormat, IncorrectTagValue {
        // The lookup returns null once the session is unregistered, for example after stop or a
        // failed start, so listeners must accept a null ImixSession.
        listener.fromAdmin(message, ImixSession.lookupIMIXSession(sessionId));
    }

    /**
     * callback when received application message, delegate to ImixSession object.
     * @param message application message
     * @param sessionId QFJ SessionID instance
     * @throws FieldNotFound field to be checked could not found
     * @throws IncorrectDataFormat incorrect data format
     * @throws IncorrectTagValue incorrect tag value
     * @throws UnsupportedMessageType unsupported message type
     */
    public void fromApp(Message message, SessionID sessionId) throws
            FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
            UnsupportedMessageType {
        // Same lookup as the other callbacks; the listener may receive null for an unregistered
        // session.
        listener.fromApp(message, ImixSession.lookupIMIXSession(sessionId));
    }

    /**
     * callback when ImixSession object creates.
     * @param sessionId QFJ SessionID instance
     */
    public void onCreate(SessionID sessionId) {
    }

    /**
     * callback when session logon, delegate to ImixSession object.
     * @param sessionId QFJ SessionID instance
     */
    public void onLogon(SessionID sessionId) {
        listener.onLogon(ImixSession.lookupIMIXSession(sessionId));
    }

    /**
     * callback when connection breaks down, delegate to ImixSession object.
     * @param sessionId QFJ SessionID instance
     */
    public void onLogout(SessionID sessionId) {
        // Can run after unregisterSession has removed the ID, in which case the listener receives
        // null.
        listener.onLogout(ImixSession.lookupIMIXSession(sessionId));
    }

    /**
     * callback when sending admin message, do nothing.
     * @param message admin message
     * @param sessionId QFJ SessionID instance
     */
    public void toAdmin(Message message, SessionID sessionId) {
    }

    /**
     * callback when sending application message, delegate to ImixSession object.
     * @param message application message
     * @param sessionId QFJ SessionID instance
     * @throws DoNotSend send message failed
     */
    public void toApp(Message message, SessionID sessionId) throws DoNotSend {
        // A DoNotSend thrown by the listener propagates to QuickFIX/J, which then does not send
        // the message.
        listener.toApp(message, ImixSession.lookupIMIXSession(sessionId));
    }
}
