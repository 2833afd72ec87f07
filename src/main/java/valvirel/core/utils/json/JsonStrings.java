package valvirel.core.utils.json;

import java.io.IOException;

public final class JsonStrings {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private JsonStrings() {
    }

    /**
     * Appends the value as a quoted JSON string: quote, backslash and control characters are
     * escaped, everything else is written as it is. A null value is written as the literal null.
     */
    public static void appendTo(Appendable target, String value) throws IOException {
        if (value == null) {
            target.append("null");
            return;
        }
        target.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    target.append("\\\"");
                    break;
                case '\\':
                    target.append("\\\\");
                    break;
                case '\b':
                    target.append("\\b");
                    break;
                case '\f':
                    target.append("\\f");
                    break;
                case '\n':
                    target.append("\\n");
                    break;
                case '\r':
                    target.append("\\r");
                    break;
                case '\t':
                    target.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        target.append("\\u00").append(HEX_DIGITS[c >> 4]).append(HEX_DIGITS[c & 0xF]);
                    } else {
                        target.append(c);
                    }
                    break;
            }
        }
        target.append('"');
    }
}
