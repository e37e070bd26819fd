// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

import imix.FieldNotFound;
import imix.IncorrectDataFormat;
import imix.IncorrectTagValue;
import imix.Message;
import imix.SessionID;
import imix.UnsupportedMessageType;

/**
 * Callbacks of the engine for the sessions it runs.
 */
public interface Application {
    void onCreate(SessionID sessionId);

    void onLogon(SessionID sessionId);

    void onLogout(SessionID sessionId);

    void toAdmin(Message message, SessionID sessionId);

    void fromAdmin(Message message, SessionID sessionId)
            throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue;

    void toApp(Message message, SessionID sessionId) throws DoNotSend;

    void fromApp(Message message, SessionID sessionId)
            throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType;
}
