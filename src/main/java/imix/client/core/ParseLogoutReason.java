package imix.client.core;

import imix.RuntimeError;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * parse the logout message.
 * <br>
 * Provide the logout reason requested by business.
 */
public class ParseLogoutReason {
    /**
     * 11 logout reason.
     */
    public final static String LOGOUTREASON_ELEVEN = "11";
    /**
     * bad comp ID logout reason.
     */
    public final static String LOGOUTREASON_TWENTY = "bad CompID";

    /**
     * ScheduleOverTimer.
     */
    public final static String LOGOUTREASON_TWENTYTWO = "schedule is overtime";
    
    /**
     * properties data structure stores the error reasons.
     */
    private Properties properties = new Properties();

    /**
     * Creates a new <code>ParseLogoutReason</code> instance.
     *
     */
    public ParseLogoutReason() {
        // The default file path is resolved against the working directory of the process.
        this("./logoutReasons-cstp.cfg");
    }

    /**
     * Creates a new <code>ParseLogoutReason</code> instance.
     *
     * @param reasonFileName a <code>String</code> value
     */
    public ParseLogoutReason(String reasonFileName) {
        InputStream reasonFile = null;
        try {
            // A missing or unreadable file is logged and raised as RuntimeError, so no instance
            // exists without a loaded reason table.
            reasonFile = new FileInputStream(reasonFileName);
            if (reasonFile == null) {
                //If Didn't get the config file.
                ImixApplication.getLogger().error("usage: " +
                             ParseLogoutReason.class.getName() +
                             " [configFile].");
                throw new RuntimeError();
            }
            //Read the config file and store the information by property.
            properties.load(reasonFile);

        } catch (FileNotFoundException e) {
            ImixApplication.getLogger().error(
                    new StringBuilder("file: ").append(reasonFileName).
                    append(" does not exist!").toString());
            throw new RuntimeError();
        } catch (IOException ioe) {
            ImixApplication.getLogger().error("IOException when reading logoutReasons");
            throw new RuntimeError();
        } finally {
            // The stream is always closed. A failure while closing is only logged, so it cannot
            // hide the outcome of the load.
            try {
                if (null != reasonFile) {
                    reasonFile.close();
                }
            } catch (IOException ex) {
                ImixApplication.getLogger().error(
                        "error happens when closing InputStream.");
            }
        }
    }

    /**
     * get the logout reason of the specified key.
     * @param reasonNumber reason number
     * @return logout reason
     */
    public String getLogoutReason(String reasonNumber) {
        // Returns null for a key that is not in the file. Keys are reason codes such as "11", the
        // code stop() sends.
        return properties.getProperty(reasonNumber);
    }
    
    /**
     * print the logout reason.
     * @return string form of the reason.
     */
    public String toString() {
        return properties.toString();
    }
}
