package imix.client.core;

import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;

/**
 * message cracker.
 * <p>
 * provide the method to invoke business method of the client.
 * </p>
 */
public class MessageCracker extends imix.MessageCracker {

    //  Constructor
    public MessageCracker() {}
    
    //  messageCrack
    public void messageCrack(Message message) throws UnsupportedMessageType,
            FieldNotFound, IncorrectTagValue {
        // Public entry point that forwards to the inherited crack method. Its exceptions propagate
        // unchanged.
        crack(message);
    }
}
