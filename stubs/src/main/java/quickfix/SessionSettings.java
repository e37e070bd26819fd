// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package quickfix;

import imix.ConfigError;
import imix.FieldConvertError;
import imix.SessionID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Settings read from [DEFAULT] and [SESSION] sections of key=value lines; a section's keys
 * override the defaults.
 */
public class SessionSettings {
    private final Properties defaults = new Properties();
    private final Map<SessionID, Properties> sections = new LinkedHashMap<SessionID, Properties>();

    public SessionSettings(InputStream in) throws ConfigError {
        List<Properties> sessions = new ArrayList<Properties>();
        Properties section = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.equalsIgnoreCase("[DEFAULT]")) {
                    section = defaults;
                } else if (line.equalsIgnoreCase("[SESSION]")) {
                    section = new Properties(defaults);
                    sessions.add(section);
                } else if (section != null && !line.isEmpty() && !line.startsWith("#") && line.contains("=")) {
                    section.setProperty(line.substring(0, line.indexOf('=')).trim(),
                                        line.substring(line.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new ConfigError(e.getMessage());
        }
        for (Properties properties : sessions) {
            for (String key : new String[] {"BeginString", "SenderCompID", "TargetCompID"}) {
                if (properties.getProperty(key) == null) {
                    throw new ConfigError("a session section has no " + key);
                }
            }
            sections.put(new SessionID(properties.getProperty("BeginString"), properties.getProperty("SenderCompID"),
                    properties.getProperty("TargetCompID"), properties.getProperty("SenderSubID"),
                    properties.getProperty("TargetSubID"), properties.getProperty("SessionQualifier")), properties);
        }
    }

    /** The SessionIDs of the [SESSION] sections, in file order. */
    public Iterator<SessionID> sectionIterator() {
        return sections.keySet().iterator();
    }

    public Properties getDefaultProperties() {
        return defaults;
    }

    public boolean isSetting(SessionID sessionID, String key) {
        return properties(sessionID).getProperty(key) != null;
    }

    public String getString(SessionID sessionID, String key) throws ConfigError, FieldConvertError {
        String value = properties(sessionID).getProperty(key);
        if (value == null) {
            throw new ConfigError(key + " is not set for " + sessionID);
        }
        return value;
    }

    public boolean getBool(SessionID sessionID, String key) throws ConfigError, FieldConvertError {
        String value = getString(sessionID, key);
        if (value.equals("Y") || value.equals("N")) {
            return value.equals("Y");
        }
        throw new FieldConvertError(key + " is not Y or N: " + value);
    }

    private Properties properties(SessionID sessionID) {
        Properties section = sections.get(sessionID);
        return section != null ? section : defaults;
    }
}
