// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

import java.util.LinkedHashMap;

/**
 * Fields of a message part, tag to value, in the order they are set.
 */
public class FieldMap extends LinkedHashMap<Integer, String> {
    public void setString(int tag, String value) {
        put(tag, value);
    }

    public String getString(int tag) throws FieldNotFound {
        String value = get(tag);
        if (value == null) {
            throw new FieldNotFound("field " + tag + " not found");
        }
        return value;
    }
}
