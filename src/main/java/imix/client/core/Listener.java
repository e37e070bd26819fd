package imix.client.core;

import imix.FieldNotFound;
import imix.IncorrectDataFormat;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;

import quickfix.DoNotSend;

/**
 * callback interface.
 * <p>
 * provide the callback methods for ImixSession callback invocation.
 * </p>
 */
public interface Listener {
    /** connect failed event.*/
    public static final int CONNECTION_FAILURE = 1;

    /**
     * Callback method invoked when receive Logon message from the server.
     * @param imixSession ImixSession instance
     */
    void onLogon(ImixSession imixSession);

    /**
     * Callback method invoked when connection break down.
     * @param imixSession ImixSession instance
     */
    void onLogout(ImixSession imixSession);

    /**
     * Callback method invoked when sending application message.
     * @param msg application message
     * @param imixSession ImixSession instance
     * @throws DoNotSend send failed
     * @see QfjApplication#toApp(Message, imix.SessionID)
     */
    void toApp(Message msg, ImixSession imixSession) throws DoNotSend;

    /**
     * Callback method invoked when received managing message.
     * @param msg message
     * @param imixSession ImixSession instance
     * @throws FieldNotFound Field in the message not found
     * @throws IncorrectDataFormat incorrect data format
     * @throws IncorrectTagValue incorrect tag value
     * @see QfjApplication#fromAdmin(Message, imix.SessionID)
     */
    void fromAdmin(Message msg, ImixSession imixSession) throws
            FieldNotFound, IncorrectDataFormat, IncorrectTagValue;

    /**
     * Callback method invoked when received application message.
     * @param msg application message
     * @param imixSession ImixSession instance
     * @throws FieldNotFound Field in the message not found
     * @throws IncorrectDataFormat incorrect data format
     * @throws IncorrectTagValue incorrect tag value
     * @throws UnsupportedMessageType unsupported message type
     * @see QfjApplication#fromApp(Message, imix.SessionID)
     */
    void fromApp(Message msg, ImixSession imixSession) throws
            FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
            UnsupportedMessageType;

    /**
     * Callback method invoked when a specified error happens.
     * @param imixSession ImixSession instance
     * @param eventID error ID
     */
    void onError(ImixSession imixSession, int eventID);
}
