/*
 * Quotes a value in CSV style: inner quotes are doubled, and the value is wrapped in quotes if it
 * had a quote, comma or newline. For example, a"b becomes "a""b". The value must be non-null.
 */
package valvirel.core.events.cef;

public final class CefLogUtils {

    public static String encodeSpecialCharacters(String value) {
        boolean addDoubleQuotes = false;

        if (value.contains("\"")) {
            value = value.replace("\"", "\"\"");
            addDoubleQuotes = true;
        }

        addDoubleQuotes |= value.contains(",") ||value.contains("\n");

        if (addDoubleQuotes) {
            return '"' + value + '"';
        } else {
            return value;
        }
    }
}
