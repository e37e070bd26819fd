// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix.mina.initiator;

import imix.ConfigError;
import imix.SessionID;

/**
 * An initiator: connects its sessions to the server and logs them on.
 */
public abstract class AbstractSocketInitiator {
    /** Connects the session now and again every ReconnectInterval seconds, logging on as userName. */
    public abstract void start(SessionID sessionID, String userName, String password) throws ConfigError;

    /** Logs out every logged-on session, then closes every connection and cancels every timer. */
    public abstract void stop();

    /** Cancels the session's connect timer. */
    public abstract void stopSessionTimer(SessionID sessionID);

    /** Makes a session for sessionID with the settings of its InitiatorTemplate section. */
    public abstract void createDynamicSession(SessionID sessionID) throws ConfigError;
}
