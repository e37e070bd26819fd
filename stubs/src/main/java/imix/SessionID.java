// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

import java.util.Arrays;
import java.util.List;

/**
 * Names a session by its six parts; an absent part is "".
 */
public class SessionID {
    private final List<String> parts;

    public SessionID(String beginString, String senderCompID, String targetCompID,
                     String senderSubID, String targetSubID) {
        this(beginString, senderCompID, targetCompID, senderSubID, targetSubID, "");
    }

    public SessionID(String beginString, String senderCompID, String targetCompID,
                     String senderSubID, String targetSubID, String qualifier) {
        parts = Arrays.asList(beginString, senderCompID, targetCompID, senderSubID, targetSubID, qualifier);
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i) == null) {
                parts.set(i, "");
            }
        }
    }

    public String getBeginString() {
        return parts.get(0);
    }

    public String getSenderCompID() {
        return parts.get(1);
    }

    public String getTargetCompID() {
        return parts.get(2);
    }

    public String getSenderSubID() {
        return parts.get(3);
    }

    public String getTargetSubID() {
        return parts.get(4);
    }

    public boolean equals(Object other) {
        return other instanceof SessionID && parts.equals(((SessionID) other).parts);
    }

    public int hashCode() {
        return parts.hashCode();
    }

    public String toString() {
        return getBeginString() + ":" + getSenderCompID() + "/" + getSenderSubID() + "->"
                + getTargetCompID() + "/" + getTargetSubID() + (parts.get(5).isEmpty() ? "" : ":" + parts.get(5));
    }
}
