// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A data dictionary read from an XML file; the stand-in validates no message with it.
 */
public class DataDictionary {
    private boolean checkFieldsOutOfOrder = true;
    private boolean checkFieldsHaveValues = true;
    private boolean checkUserDefinedFields = true;

    public DataDictionary(String path) throws ConfigError {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            throw new ConfigError("can not load data dictionary " + path + ": " + e.getMessage());
        }
    }

    public void setCheckFieldsOutOfOrder(boolean flag) {
        checkFieldsOutOfOrder = flag;
    }

    public void setCheckFieldsHaveValues(boolean flag) {
        checkFieldsHaveValues = flag;
    }

    public void setCheckUserDefinedFields(boolean flag) {
        checkUserDefinedFields = flag;
    }
}
