package imix.client.core;

import imix.ConfigError;
import imix.DataDictionary;
import imix.FieldConvertError;
import imix.FieldNotFound;
import imix.Message;
import imix.SessionID;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import quickfix.Session;
import quickfix.SessionNotFound;
import quickfix.SessionSettings;
import quickfix.mina.initiator.AbstractSocketInitiator;

/**
 * IMIX client session class. <br>
 * <p>
 * Provide the service for starting & stopping the IMIX client
 * </p>
 * <p>
 * Support two ways to start IMIX client;
 * <ul>
 * <li>According the specific username to get the relative configuration information</li>
 * <li>According the specific senderCompID and targetCompID to get the relative configuration information</li>
 * </ul>
 * </p>
 */
public final class ImixSession {
    /**
     * Marks a dynamic template section: a SenderSubID of "*" means any user may use it. For this
     * reason the constructors reject "*" as a user name.
     */
    private static final String WILDCARD = "*";
    private static final String IMIXSESSION_SENDERSUBID = "SenderSubID";
    private static final String IMIXSESSION_SENDERCOMPID = "SenderCompID";
    private static final String IMIXSESSION_SERVICEID = "ServiceID";
    private static final String IMIXSESSION_TARGETCOMPID = "TargetCompID";
    
    /**
     * the username of the session
     */
    private final String userName;
    /**
     * the password of the session
     */
    private final String password;
    /**
     * indicate the market information
     */
    private final String market;

    /**
     * the SenderCompID used to look up the session configuration.
     * <p>This field is valid only when using specific senderCompID and targetCompID to get the
     * information to start IMIX session.</p>
     * @see #ImixSession(String, String, String, String)
     */
    private String senderCompID;
    /**
     * the TargetCompID (or ServiceID) used to look up the session configuration.
     * <p>This field is valid only when using specific senderCompID and targetCompID to get the
     * information to start IMIX session.</p>
     * @see #ImixSession(String, String, String, String)
     */
    private String targetCompID;
    
    /**
     * QuickFIX session ID.
     */
    private SessionID sessionID = null;
    
    /**
     * QuickFIX session object.
     */
    private Session session = null;
    
    /**
     * the session timeout (second).
     * <p>After started the IMIX client, it will check if it starts successfully.</p>
     * <p>In the method {@link #doBegin()} will wait for a period of time which duration is
     * {@code overTime} seconds.</p>
     */
    private int overTime = DEFAULT_OVERTIME;
    /**
     * indicate whether do the message store reset operation when starting IMIX client.
     * <p>When setting to true, it will set the reset flag of the Logon message to true and
     * will do the message store reset operation when received the Logon message
     * matching this flag from server.
     * </p>
     * when setting to false, it will set the reset flag of the Logon message according to
     * the configuration file.
     */
    private boolean resetOnLogon = false;
    /**
     * the new password set for the IMIX session.
     */
    private String newPassword = "";
    
    /**
     * whether use the value specified in the configuration file as the reset flag in the Logon message.
     */
    private boolean usingConfigResetFlag = true;

    private Object timerLock = new Object();
    private Timer reconnectTimer = null;

    /**
     * get the session instance.
     * @return quickFIX session object.
     */
    Session getSession() {
        // The first successful lookup is cached and returned on every later call. It relies on
        // sessionID having already been set by getConfig or getConfigByTargetCompID.
        if (this.session != null) {
            return this.session;
        }
        this.session = Session.lookupSession(this.sessionID);
        return this.session;
    }

    /**
     * Lock object.
     */
    private final Object lock = new Object();

    /**
     * gets the same lock object.
     * @return lock object.
     */
    public Object getLock() {
        return this.lock;
    }

    /**
     * Storing all defined ImixSessions.
     */
    static Map<SessionID, ImixSession> iMIXSessions = 
    	new ConcurrentHashMap<SessionID, ImixSession>();

    /**
     * the SenderSubID of the session, set to the username.
     */
    private String senderSubID = null;
    
    /**
     * Default overtime.
     */
    private static final int DEFAULT_OVERTIME = 30;
    /**
     * Data dictionary instance.
     */
    private DataDictionary dataDictionary = null;

    /**
     * get the data dictionary instance.
     * @return the data dictionary instance.
     */
    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    /**
     * whether the session is enabled.
     *
     * It is set to true when the session was started successfully
     * and set to false when the session is stopped.
     */
    private boolean enabled = false;

    /**
     * Get the value of enabled field.
     * @return true if the session is enabled.
     */
    boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the enabled field with the specific value.
     * @param enabled the value to be set to the enabled field.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether the connection failure event is sent.
     * @see #isConnectionFailureSent()
     */
    private boolean isConnectionFailureSent = false;
    
    /**
     * whether the connection failure event is sent.
     * @return true if the flag is set(connection failure event is sent).
     */
    boolean isConnectionFailureSent() {
        return isConnectionFailureSent;
    }
    
    /**
     * set the flag whether the connection failure event is sent.
     * @param isConnectionFailureSent the value to be set to flag.
     */
    void setConnectionFailureSent(boolean isConnectionFailureSent) {
        this.isConnectionFailureSent = isConnectionFailureSent;
    }
    
    /**
     * get the all IMIX sessions that is already created.
     * @return a collection of the all IMIX sessions.
     */
    static Collection<ImixSession> getIMIXSessions() {
        // Returns the live values view of the map, not a copy, so later registrations and removals
        // show through it.
        synchronized (iMIXSessions) {
            return iMIXSessions.values();
        }
    }
    
    /**
     * get the ImixSession with the specific SessionID.
     * @param sessionID the SessionID.
     * @return the ImixSession instance.
     */
    public static ImixSession lookupIMIXSession(SessionID sessionID) {
        return iMIXSessions.get(sessionID);
    }

    /**
     * get the ImixSession with the specific message.
     * @param message message received
     * @return the ImixSession.
     */
    public static ImixSession lookupIMIXSession(Message message) {
        SessionID sessionID;
        String beginString;
        String senderCompID;
        String targetCompID;
        String senderSubID;
        
        // the header of a received message is seen from the other side,
        // so sender and target fields are swapped
        try {
            // Standard FIX tags: 8 BeginString, 49 SenderCompID, 56 TargetCompID, 57 TargetSubID.
            // For a server message with 49=SRV, 56=CLI, 57=user, this builds the local ID sender
            // CLI, target SRV, sub user.
            beginString = message.getHeader().getString(8);
            senderCompID = message.getHeader().getString(56);
            targetCompID = message.getHeader().getString(49);
            senderSubID = message.getHeader().getString(57);
        }catch(FieldNotFound ex) {
            // If any of the four header fields is missing, there is no session to match, so null
            // is returned instead of an exception.
            return null;
        }
        
        sessionID = new SessionID(beginString, senderCompID, targetCompID, senderSubID, "","");
        return lookupIMIXSession(sessionID);
    }

    /**
     * Unregister all sessions.
     */
    static void unregisterSessions() {
        synchronized (iMIXSessions) {
            iMIXSessions.clear();
        }
    }

    /**
     * Unregister this session.
     */
    void unregisterSession() {
        synchronized (iMIXSessions) {
            iMIXSessions.remove(sessionID);
        }
    }

    /**
     * Initialize data dictionary.
     * @param sessionID session ID
     * @param settings configuration information.
     * @throws ConfigError thrown when getting settings failed.
     */
    private void initDataDictionary(SessionID sessionID,
                                    SessionSettings settings) throws
            ConfigError {
        try {
            // UseDataDictionary defaults to true when the section does not set it.
            boolean useDataDictionary = true;
            if (settings.isSetting(sessionID,
                                   "UseDataDictionary")) {
                useDataDictionary = settings.getBool(sessionID,
                        "UseDataDictionary");
            }

            if (useDataDictionary) {
                String path = null;

                if (settings.isSetting(sessionID,
                                       "DataDictionary")) {
                    path = settings.getString(sessionID,
                                              "DataDictionary");
                } else {
                    // The default dictionary path is BeginString with its dots removed plus
                    // ".xml", so "FIX.4.4" gives "FIX44.xml".
                    StringBuilder sb = new StringBuilder();
                    sb.append(settings.getString(sessionID, "BeginString").
                              replaceAll("\\.", ""))
                            .append(".xml");
                    path = sb.toString();
                }

                dataDictionary = new DataDictionary(path);

                // Each validation flag overrides the dictionary's own default only when the
                // setting is present.
                if (settings.isSetting(sessionID,
                                       "ValidateFieldsOutOfOrder")) {
                    dataDictionary.setCheckFieldsOutOfOrder(settings.getBool(
                            sessionID,
                            "ValidateFieldsOutOfOrder"));
                }

                if (settings.isSetting(sessionID,
                                       "ValidateFieldsHaveValues")) {
                    dataDictionary.setCheckFieldsHaveValues(
                            settings.getBool(sessionID,
                            "ValidateFieldsHaveValues"));
                }

                if (settings.isSetting(sessionID,
                                       "ValidateUserDefinedFields")) {
                    dataDictionary.setCheckUserDefinedFields(settings.getBool(
                            sessionID,
                            "ValidateUserDefinedFields"));
                }
            }
        } catch (FieldConvertError ex) {
            // FieldConvertError is turned into ConfigError so callers deal with a single exception
            // type.
            ImixApplication.getLogger().error(new StringBuilder("ConfigError happens:").
                                  append(ex.getMessage()).toString());
            throw new ConfigError(ex.getMessage());
        }
    }
    
    /**
     * constructor.
     * @param username user name
     * @param password password
     * @exception ConfigError thrown when getting settings failed.
     * @exception ImixSessionExistingException thrown when ImixSession with the same SessionID has
     * exists.
     */
    public ImixSession(String username, String password) throws
            ImixSessionExistingException, ConfigError {
        this(username, password, "");
    }
    
    /**
     * constructor.
     * @param username user name
     * @param password password
     * @param market  the market of the client
     * @exception ConfigError thrown when getting settings failed.
     * @exception ImixSessionExistingException thrown when ImixSession with the same SessionID has
     * exists.
     */
    public ImixSession(String username, String password, String market) throws
            ImixSessionExistingException, ConfigError {
        // An empty name cannot match a section, and "*" would match the wildcard of dynamic
        // templates.
        if (username == null || username.equals("") || username.equals(WILDCARD)) {
            throw new ConfigError("UserName can't be empty or \"*\"!");
        }
        
        this.userName = username;
        this.password = password;
        this.market = market;
        getConfig();

        // Only one ImixSession may be registered per SessionID; a second one with the same
        // resolved ID throws.
        if (iMIXSessions.containsKey(sessionID)) {
            throw new ImixSessionExistingException();
        }

        iMIXSessions.put(sessionID, this);
    }
    
    /**
     * constructor.
     * <p>
     * Support specific senderCompID and targetCompID to to get the specific
     * configuration information to start IMIX client.
     * </p>
     * @param username the username to start the IMIX client 
     * @param password password
     * @param senderCompId the senderCompID to start the IMIX client
     * @param targetCompId the targetCompID to start the IMIX client
     * @exception ConfigError thrown when getting settings failed.
     * @exception ImixSessionExistingException thrown when ImixSession with the same SessionID has
     * exists.
     */
    public ImixSession(String username, String password,
                       String senderCompId, String targetCompId) throws
            ConfigError, ImixSessionExistingException {

        if (username == null || username.equals("") || username.equals(WILDCARD)) {
            throw new ConfigError("UserName can't be empty or \"*\"!");
        }

        if (senderCompId == null || senderCompId.equals("") ||
            senderCompId.equals(WILDCARD)) {
            throw new ConfigError("senderCompId can't be empty or \"*\"!");
        }

        if (targetCompId == null || targetCompId.equals("") ||
            targetCompId.equals(WILDCARD)) {
            throw new ConfigError("targetCompId can't be empty or \"*\"!");
        }

        this.userName = username;
        this.password = password;
        this.senderCompID = senderCompId;
        this.targetCompID = targetCompId;
        // This constructor always leaves market empty.
        market = "";
        getConfigByTargetCompID();

        if (iMIXSessions.containsKey(sessionID)) {
            throw new ImixSessionExistingException();
        }

        iMIXSessions.put(sessionID, this);
    }

    /**
     * reading the configuration information from the configuration file.
     * according the specific senderCompID and targetCompID.
     * @throws ConfigError thrown when getting settings failed.
     */
    private void getConfigByTargetCompID() throws ConfigError {
        SessionSettings settings = ImixApplication.getSessionSettings();
        // The static pass runs first, so an exact match always wins over any template. The first
        // matching section in iteration order is used.
        Iterator<SessionID> i = settings.sectionIterator();

        SessionID tmpSessionID;
        //a loop for static session
        while (i.hasNext()) {
            tmpSessionID = i.next();

            try {
                if (!isMatchSession(settings, tmpSessionID, false)) {
                    continue;
                }
                sessionID = tmpSessionID;
                senderSubID = userName;
                initDataDictionary(sessionID, settings);
                return;
            } catch (FieldConvertError ex) {
                // A section whose value cannot be converted is skipped and the search goes on. A
                // ConfigError aborts the whole lookup instead.
                continue;
            }catch (ConfigError ex) {
                ImixApplication.getLogger().error(new StringBuilder(
                        "can not initiatize the ImixSession according the username,senderCompID and targetCompID!").
                        append(ex.getMessage()).toString());
                throw ex;
            }
        }

        //a loop for dynamic session
        i = settings.sectionIterator();
        while (i.hasNext()) {
            tmpSessionID = i.next();

            try {
                if (!isMatchSession(settings, tmpSessionID, true)) {
                    continue;
                }
                sessionID = new SessionID(tmpSessionID.getBeginString(),
                                          tmpSessionID.getSenderCompID(),
                                          tmpSessionID.getTargetCompID(), userName,
                                          tmpSessionID.getTargetSubID());
                senderSubID = userName;
                ImixApplication.getInitiator().createDynamicSession(sessionID);
                ImixApplication.getLogger().info(sessionID + " is Dynamic session:");
                // The dictionary is read from the template section, because the derived dynamic ID
                // has no section of its own.
                initDataDictionary(tmpSessionID, settings);
                return;
            } catch (FieldConvertError ex) {
                continue;
            }catch (ConfigError ex) {
                ImixApplication.getLogger().error(new StringBuilder(
                        "can not initiatize the ImixSession according the username,senderCompID and targetCompID!").
                        append(ex.getMessage()).toString());
                throw ex;
            }
        }
        ImixApplication.getLogger().error(
                "can not initiatize the ImixSession according the username,senderCompID and targetCompID!");
        throw new ConfigError(
                "can not initiatize the ImixSession according the username,senderCompID and targetCompID!");
    }

    /**
     * Check if the session settings matches with client settings.
     * @param settings session settings
     * @param tmpSessionID temp session ID
     * @param isDynamic whether the session is dynamic
     * @return true if the session matches.
     * @throws ConfigError thrown is getting settings failed.
     * @throws FieldConvertError thrown if the field conversion between two
     * settings is wrong.
     */
    private boolean isMatchSession(SessionSettings settings,
                                   SessionID tmpSessionID, boolean isDynamic) throws
            ConfigError, FieldConvertError {

        // In the static case the section's SenderSubID must equal userName. In the dynamic case it
        // must be the wildcard on an initiator template. All comparisons ignore case.
        boolean isUsernameMatch = false;
        if (isDynamic) {
            isUsernameMatch = settings.isSetting(tmpSessionID,"InitiatorTemplate") &&
                    settings.getBool(tmpSessionID,"InitiatorTemplate") &&
                    settings.isSetting(tmpSessionID,IMIXSESSION_SENDERSUBID) &&
                    WILDCARD.equalsIgnoreCase(settings.getString(tmpSessionID,IMIXSESSION_SENDERSUBID));
        } else
            isUsernameMatch = settings.isSetting(tmpSessionID,IMIXSESSION_SENDERSUBID) &&
                    userName.equalsIgnoreCase(settings.getString(tmpSessionID,
                IMIXSESSION_SENDERSUBID));
        boolean isSenderCompIDMatch = settings.isSetting(tmpSessionID,IMIXSESSION_SENDERCOMPID) &&
                senderCompID.equalsIgnoreCase(settings.getString(tmpSessionID,
                IMIXSESSION_SENDERCOMPID));
        // The target matches if either ServiceID or TargetCompID equals targetCompID. ServiceID is
        // checked first.
        boolean isTargetcompIDMatch = (settings.isSetting(tmpSessionID,IMIXSESSION_SERVICEID) &&
                targetCompID.equalsIgnoreCase(settings.getString(tmpSessionID,
                IMIXSESSION_SERVICEID))) ||
                (settings.isSetting(tmpSessionID,IMIXSESSION_TARGETCOMPID) &&
                targetCompID.equalsIgnoreCase(settings.getString(tmpSessionID,
                IMIXSESSION_TARGETCOMPID)));
        if (isUsernameMatch && 
                isSenderCompIDMatch && 
                isTargetcompIDMatch) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * reading the configuration information from the configuration file.
     * according the username which provide by the client.
     * @throws ConfigError thrown when getting settings failed.
     */
    private void getConfig() throws ConfigError {
        SessionSettings settings = ImixApplication.getSessionSettings();
        Iterator<SessionID> i = settings.sectionIterator();

        SessionID tmpSessionID;
        //a loop for static session
        while (i.hasNext()) {
            tmpSessionID = i.next();

            try {
                // A section matches only if its SenderSubID equals userName, ignoring case.
                // Sections without a SenderSubID are skipped.
                if (!settings.isSetting(tmpSessionID, IMIXSESSION_SENDERSUBID) ||
                        !userName.equalsIgnoreCase(settings.getString(
                                                               tmpSessionID, IMIXSESSION_SENDERSUBID))) {
                    continue;
                }

                sessionID = tmpSessionID;
                senderSubID = userName;

                initDataDictionary(sessionID, settings);
                return;
            } catch (FieldConvertError ex) {
                continue;
            }catch (ConfigError ex) {
                ImixApplication.getLogger().error(new StringBuilder(
                        "can not initiatize the ImixSession according the username!").
                        append(ex.getMessage()).toString());
                throw ex;
            }
        }

        //a loop for dynamic session
        i = settings.sectionIterator();
        while (i.hasNext()) {
            tmpSessionID = i.next();

            try {
                // Only sections that are initiator templates and have a wildcard SenderSubID
                // qualify.
                if (!settings.isSetting(tmpSessionID,"InitiatorTemplate") ||
                        !settings.getBool(tmpSessionID,"InitiatorTemplate") ||
                        !settings.isSetting(tmpSessionID,IMIXSESSION_SENDERSUBID) ||
                        !WILDCARD.equalsIgnoreCase(settings.getString(tmpSessionID,
                                                               IMIXSESSION_SENDERSUBID))) {
                    continue;
                }

                sessionID = new SessionID(tmpSessionID.getBeginString(),
                                          tmpSessionID.getSenderCompID(),
                                          tmpSessionID.getTargetCompID(), userName,
                                          tmpSessionID.getTargetSubID());
                senderSubID = userName;
                ImixApplication.getInitiator().createDynamicSession(sessionID);
                ImixApplication.getLogger().info(sessionID + " is Dynamic session:");
                initDataDictionary(tmpSessionID, settings);
                return;
            } catch (FieldConvertError ex) {
                continue;
            }catch (ConfigError ex) {
                ImixApplication.getLogger().error(new StringBuilder(
                        "can not initiatize the ImixSession according the username!").
                        append(ex.getMessage()).toString());
                throw ex;
            }
        }
        ImixApplication.getLogger().error(
                "can not initiatize the ImixSession according the username!");
        throw new ConfigError(
                "can not initiatize the ImixSession according the username!");
    }

    /**
     * Get the SessionID instance.
     * @return the SessionID instance.
     */
    SessionID getSessionID() {
        return sessionID;
    }

    /**
     * Start IMIX client.
     * <p>
     * The reset flag of the Logon message is set according to the configuration file.
     * </p>
     * @return true if start successfully.
     * @exception ConfigError thrown when getting settings failed.
     */
    public synchronized boolean start() throws ConfigError {
        // Every start overload resets all four start parameters, so values from an earlier start
        // call never carry over.
        overTime = DEFAULT_OVERTIME;
        resetOnLogon = false;
        newPassword = "";
        // While this is true, the configured reset flag is used and resetOnLogon is ignored.
        usingConfigResetFlag = true;
        try {
            // doStarted runs in finally, so the auto-reconnect timer is scheduled even when
            // doBegin fails or throws; the timer then keeps retrying.
            return doBegin();
        } finally {
            doStarted();
        }
    }

    /**
     * Start IMIX client.
     * @param resetOnLogon the reset flag used in the Logon message instead of the
     * value in the configuration file.
     * @return true is starts successfully.
     * @exception ConfigError thrown when getting settings failed.
     */
    public synchronized boolean start(boolean resetOnLogon) throws
            ConfigError {
        overTime = DEFAULT_OVERTIME;
        this.resetOnLogon = resetOnLogon;
        newPassword = "";
        usingConfigResetFlag = false;
        try {
            return doBegin();
        } finally {
            doStarted();
        }
    }
    
    /**
     * Start IMIX client.
     * @param overTime the timeout the client waits for the Logon message of the server after the
     * Logon message is sent.
     * @return true is starts successfully.
     * @exception ConfigError thrown when getting settings failed.
     * after timeout, the session is logged out and disconnected.
     */
    public synchronized boolean start(int overTime) throws ConfigError {
        this.overTime = overTime;
        this.resetOnLogon = false;
        newPassword = "";
        usingConfigResetFlag = true;
        try {
            return doBegin();
        } finally {
            doStarted();
        }
    }
    
    /**
     * Start IMIX client.
     * <p>
     * The new password is used in the Logon message; the reset flag is set
     * according to the configuration file.
     * </p>
     * @param newPassword the new password to be set to the session.
     * @return true if start successfully.
     * @exception ConfigError thrown when getting settings failed.
     * @exception IllegalArgumentException thrown when the new password is null or empty.
     */
    public synchronized boolean start(String newPassword) throws ConfigError {

        // A null or empty new password is rejected before any state changes.
        if (newPassword == null || newPassword.equals("")) {
            throw new IllegalArgumentException(
                    "The newPassword cann't be" + newPassword);
        }

        overTime = DEFAULT_OVERTIME;
        resetOnLogon = false;
        this.newPassword = newPassword;
        usingConfigResetFlag = true;
        try {
            return doBegin();
        } finally {
            doStarted();
        }
    }
    
    /**
     * Start IMIX client.
     * @param overTime the timeout the client waits for the Logon message of the server after the
     * Logon message is sent.
     * @param resetOnLogon whether the reset flag of the Logon message will be set to true
     * @return return true if start successfully: return true.
     * @exception ConfigError thrown when getting settings failed.
     */
    public synchronized boolean start(int overTime,
                                      boolean resetOnLogon) throws ConfigError {
        this.overTime = overTime;
        this.resetOnLogon = resetOnLogon;
        newPassword = "";
        usingConfigResetFlag = false;
        try {
            return doBegin();
        } finally {
            doStarted();
        }
    }
    
    /**
     * Start IMIX client.
     * @param overTime the timeout the client waits for the Logon message of the server after the
     * Logon message is sent.
     * @param resetOnLogon whether the reset flag of the Logon message will be set to true
     * @param newPassword   the new password to be set to the session.
     * @return true if start successfully.
     * @exception ConfigError thrown when getting settings failed.
     * @exception IllegalArgumentException thrown when the new password is null or empty.
     */
    public synchronized boolean start(int overTime, boolean resetOnLogon,
                                      String newPassword) throws ConfigError {
        if (newPassword == null || newPassword.equals("")) {
            throw new IllegalArgumentException(
                    "The newPassword cann't be" + newPassword);
        }

        this.overTime = overTime;
        this.resetOnLogon = resetOnLogon;
        this.newPassword = newPassword;
        usingConfigResetFlag = false;
        try {
            return doBegin();
        } finally {
            doStarted();
        }
    }

    /**
     * Start the client.
     * @return true if start successfully.
     * @exception ConfigError thrown when getting settings failed.
     */
    private synchronized boolean doBegin() throws ConfigError {
        // If the session is already logged on, this returns true without sending a new Logon and
        // leaves enabled unchanged.
        if (isStarted()) {
            return true;
        }
        int time = DEFAULT_OVERTIME;

        // An overTime of zero or less falls back to 30 seconds. The value must stay below 2147483
        // so that time * 1000 still fits in an int.
        if (overTime > 0) {
            time = overTime;
        }

        // The session is registered again here, because a failed start or stop unregisters it and
        // the reconnect task calls this method afterwards.
        if (!iMIXSessions.containsKey(sessionID)) {
            iMIXSessions.put(sessionID, this);
        }
        // Cleared so that a connection failure during this attempt can be reported again.
        isConnectionFailureSent = false;
        //enable the session for automatically reconnecting the session
        //when IO operation failed.
        getSession().logon(newPassword, usingConfigResetFlag, resetOnLogon);
        initiatorStart();

        //wait for the response
        synchronized (lock) {
            try {
                lock.wait(time * 1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        if (isStarted()) {
            enabled = true;
            ImixApplication.getLogger().info(new StringBuilder("ImixSession:< ").
                                 append(this).
                                 append(">  is started.").toString());
            return true;
        } else {
            //disable the reconnecting of the session
            stopSessionTimer(sessionID);

            getSession().logout();

            try {
                getSession().disconnect();
            } catch (IOException ex) {
                //do nothing
            }
            unregisterSession();
            ImixApplication.getLogger().info(new StringBuilder("ImixSession:< ").append(this).
                                 append(">  can't be started.").toString());
            return false;
        }

    }

    /**
     * start the initiator.
     * @throws ConfigError thrown is getting settings failed.
     */
    private void initiatorStart() throws ConfigError {
        AbstractSocketInitiator initiator = ImixApplication.getInitiator();

        //the logon userName and password are not read from the config file
        try {
            // User name and password come from this object, not from the settings.
            initiator.start(sessionID,userName, password);
        } catch (ConfigError ex) {
            ImixApplication.getLogger().error(this + " initiatorStart()" +
                          ex.getMessage());
            throw ex;
        }
    }

    /**
     * test whether the client started successfully.
     * @return true if started successfully.
     */
    public boolean isStarted() {
        return getSession().isLoggedOn();
    }

    /**
     * stop the client with using the default reference.
     */
    public synchronized void stop() {
        stop(false);
    }
    
    /**
     * stop the client with using the specified reference.
     * @param force true if need not check the status of the client.
     */
    public synchronized void stop(boolean force) {
        // The auto-reconnect task is cancelled first, so it cannot log the session back on while
        // the stop is waiting.
        doStopped();
        getSession().logout(ParseLogoutReason.LOGOUTREASON_ELEVEN);
        enabled = false;

        if (!force) {
            // A normal stop polls up to 10 times, one second apart, for the logout to finish. A
            // forced stop skips the wait.
            for (int i = 0; i < 10 && isStarted(); i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        }
        //disable the reconnect
        stopSessionTimer(getSessionID());

        unregisterSession();
        ImixApplication.getLogger().info(new StringBuilder("ImixSession:< ").append(this).
                             append(">  is stopped.").toString());
    }

    /**
     * stop the session timer to disable the reconnection when the session
     * was established or disconnected.
     * @param sessionId   session ID
     */
    private void stopSessionTimer(SessionID sessionId) {
        AbstractSocketInitiator initiator = ImixApplication.getInitiator();
        initiator.stopSessionTimer(sessionId);
    }

    /**
     * send a FIX message to the remote end.
     * @param message FIX message
     * @return true if sends successfully.
     */
    public boolean send(Message message) {
        // Returns false without sending when the session is not logged on.
        if (!isStarted()) {
            return false;
        }

        try {
            return Session.sendToTarget(message, sessionID);
        } catch (SessionNotFound ex) {
            ImixApplication.getLogger().error(new StringBuilder("can't send message").append(message).
                                  append("; Reason:").append(ex.getMessage()).
                                  toString());
        }

        return false;
    }

    /**
     * print the information of the session.
     * @return a string contains the session information.
     */
    public String toString() {
        return new StringBuilder("userName:").append(this.userName).
                append(";senderSubID:").append(this.senderSubID).
                append(";market:").append(this.market).toString();
    }
    
    /**
     * set the flag to enable to session.
     * <p>start the AutoReconnectTask to check the status of the session
     * and restart the session automatically when the session is disconnected.</p>
     */
    private void doStarted() {

        synchronized (timerLock) {
            // The timer is only created when the session auto-connects, and at most one timer
            // exists at a time. It is a daemon timer, so it does not keep the JVM alive. The first
            // run is after 1 s, then it repeats every AutoConnectInterval seconds, for example 30
            // gives 30000 ms.
            if (this.session.isAutoConnect()) {

                if (reconnectTimer != null) {
                    return;
                }

                reconnectTimer = new Timer(true);
                reconnectTimer
                        .schedule(new AutoReconnectTask(this), 1000,
                                  this.session.getAutoConnectInterval() * 1000);
            }
        }
     }
    
    /**
     * close the session.
     * <p>Cancel the AutoReconnectTask when it was started.</p>
     */
    private void doStopped() {
        synchronized (timerLock) {
            if (getSession().isAutoConnect()) {
                // Nothing to cancel if no timer was started. Cancelling and clearing the field
                // lets the next start schedule a fresh timer.
                if (reconnectTimer == null) {
                    return;
                }

                reconnectTimer.cancel();
                reconnectTimer = null;
            }
        }
    }

    /**
     * <p>
     * check the status of the session
     * and restart the session automatically when the session is disconnected.
     * </p>
     */
    class AutoReconnectTask extends TimerTask {
        /**
         * the ImixSession object.
         */
        private ImixSession imixSession = null;

        /**
         * Creates a new <code>AutoReconnectTask</code> instance.
         * @param imixSession ImixSession object.
         */
        public AutoReconnectTask(ImixSession imixSession) {
            this.imixSession = imixSession;
        }

        /**
         * Implementation of run method in TimerTask.
         */
        public void run() {
            if (imixSession != null) {
                if (!imixSession.isStarted()) { // session disconnected

                    // for initiator
                    try {
                        // doBegin is synchronized on the session, so a retry blocks start and stop
                        // until it returns. A ConfigError only ends this run, and the timer keeps
                        // firing.
                        imixSession.doBegin();
                    } catch (ConfigError ex) {
                        return;
                    }
                }
            }
        }
        
        /**
         * get the ImixSession instance.
         * @return the ImixSession instance.
         */
        public ImixSession getImixSession() {
            return imixSession;
        }
        
        /**
         * set the ImixSession instance.
         * @param imixSession the ImixSession object to be set.
         */
        public void setImixSession(ImixSession imixSession) {
            this.imixSession = imixSession;
        }
    }
}
