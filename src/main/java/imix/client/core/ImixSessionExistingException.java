package imix.client.core;

/**
 * Exception only throws when creating a new <code>ImixSession</code>
 * instance when there is a same IMIX session object already created.
 */
public class ImixSessionExistingException extends Exception {

    //  The constructor.
    public ImixSessionExistingException() {
        // Thrown by the ImixSession constructors when the registry already holds an entry for the
        // resolved SessionID.
        super();
    }

    //  The constructor taking a string.
    public ImixSessionExistingException(String message) {
        super(message);
    }
}
