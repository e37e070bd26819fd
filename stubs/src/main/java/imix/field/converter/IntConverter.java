// Stand-in for the unavailable IMIX protocol library: only what the client library uses.
package imix.field.converter;

import imix.FieldConvertError;

public final class IntConverter {
    private IntConverter() {
    }

    public static int convert(String value) throws FieldConvertError {
        try {
            if (value.matches("-?[0-9]+")) {
                return Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            // out of range: falls through to the error below
        }
        throw new FieldConvertError("not an integer: " + value);
    }
}
