// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A message of tag=value fields: the map itself holds the body, getHeader() the header; the
 * trailer (CheckSum) is made by toString().
 */
public class Message extends FieldMap {
    public static final char SOH = '\001';

    private static final Set<Integer> HEADER_TAGS = new HashSet<Integer>(
            Arrays.asList(8, 9, 35, 34, 43, 49, 50, 52, 56, 57, 97, 122));

    private final FieldMap header = new FieldMap();

    public FieldMap getHeader() {
        return header;
    }

    /**
     * Reads one message in wire form, split by BodyLength and CheckSum.
     * @return the message, or null when the stream ends before one begins.
     * @throws IOException when the stream fails, ends inside a message, or the message grows past limit bytes.
     */
    public static String read(InputStream in, int limit) throws IOException {
        StringBuilder raw = new StringBuilder();
        int fields = 0;
        int bodyEnd = -1;
        while (true) {
            int b = in.read();
            if (b < 0) {
                if (raw.length() == 0) {
                    return null;
                }
                throw new EOFException("stream ended inside a message");
            }
            if (raw.length() >= limit) {
                throw new IOException("message longer than " + limit + " bytes");
            }
            raw.append((char) b);
            if (b != SOH) {
                continue;
            }
            if (++fields == 2) {
                int start = raw.indexOf(SOH + "9=") + 3;
                bodyEnd = raw.length() + Integer.parseInt(raw.substring(start, raw.length() - 1));
            } else if (bodyEnd >= 0 && raw.length() > bodyEnd) {
                return raw.toString();
            }
        }
    }

    /** Sets the fields of a message in wire form, header tags into the header. */
    public void fromString(String raw) {
        for (String field : raw.split(String.valueOf(SOH))) {
            int tag = Integer.parseInt(field.substring(0, field.indexOf('=')));
            if (tag != 9 && tag != 10) {
                (HEADER_TAGS.contains(tag) ? header : this).put(tag, field.substring(field.indexOf('=') + 1));
            }
        }
    }

    /** The wire form: 8, 9 and 35 first, CheckSum last. */
    public String toString() {
        StringBuilder body = new StringBuilder();
        append(body, 35, header.get(35));
        for (Map.Entry<Integer, String> field : header.entrySet()) {
            if (field.getKey() != 8 && field.getKey() != 35) {
                append(body, field.getKey(), field.getValue());
            }
        }
        for (Map.Entry<Integer, String> field : entrySet()) {
            append(body, field.getKey(), field.getValue());
        }
        StringBuilder wire = new StringBuilder();
        append(wire, 8, header.get(8));
        append(wire, 9, String.valueOf(body.length()));
        wire.append(body);
        int sum = 0;
        for (int i = 0; i < wire.length(); i++) {
            sum += wire.charAt(i) & 0xFF;
        }
        return append(wire, 10, String.format("%03d", sum % 256)).toString();
    }

    private static StringBuilder append(StringBuilder sb, int tag, String value) {
        return sb.append(tag).append('=').append(value).append(SOH);
    }
}
