// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

import imix.ConfigError;
import imix.FieldConvertError;
import imix.MessageFactory;
import imix.SessionID;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import quickfix.mina.initiator.AbstractSocketInitiator;

/**
 * The initiator: a Session for each section that is not an InitiatorTemplate, and dynamic
 * sessions made from the templates.
 */
public class ThreadedSocketInitiator extends AbstractSocketInitiator {
    private final Application application;
    private final SessionSettings settings;
    private final MessageFactory messageFactory;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();

    /**
     * This stub ignores messageStoreFactory and logFactory, while the library uses them to give
     * each session its message store and log.
     */
    public ThreadedSocketInitiator(Application application, MessageStoreFactory messageStoreFactory,
                                   SessionSettings settings, LogFactory logFactory,
                                   MessageFactory messageFactory) throws ConfigError {
        this.application = application;
        this.settings = settings;
        this.messageFactory = messageFactory;
        for (Iterator<SessionID> i = settings.sectionIterator(); i.hasNext();) {
            SessionID sessionID = i.next();
            if (!isTemplate(sessionID)) {
                sessions.add(new Session(application, settings, sessionID, sessionID, messageFactory));
            }
        }
    }

    public void start(SessionID sessionID, String userName, String password) throws ConfigError {
        Session session = Session.lookupSession(sessionID);
        if (session == null) {
            throw new ConfigError("no session " + sessionID);
        }
        session.start(userName, password);
    }

    public void stop() {
        for (Session session : sessions) {
            session.shutdown();
        }
    }

    public void stopSessionTimer(SessionID sessionID) {
        Session session = Session.lookupSession(sessionID);
        if (session != null) {
            session.stopTimer();
        }
    }

    public synchronized void createDynamicSession(SessionID sessionID) throws ConfigError {
        if (Session.lookupSession(sessionID) != null) {
            return;
        }
        SessionID template = new SessionID(sessionID.getBeginString(), sessionID.getSenderCompID(),
                sessionID.getTargetCompID(), "*", sessionID.getTargetSubID());
        for (Iterator<SessionID> i = settings.sectionIterator(); i.hasNext();) {
            if (i.next().equals(template) && isTemplate(template)) {
                sessions.add(new Session(application, settings, template, sessionID, messageFactory));
                return;
            }
        }
        throw new ConfigError("no InitiatorTemplate section for " + sessionID);
    }

    private boolean isTemplate(SessionID sessionID) throws ConfigError {
        try {
            return settings.isSetting(sessionID, "InitiatorTemplate") && settings.getBool(sessionID, "InitiatorTemplate");
        } catch (FieldConvertError e) {
            throw new ConfigError(e.getMessage());
        }
    }
}
