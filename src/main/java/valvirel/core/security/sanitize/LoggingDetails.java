/*
 * Records where an inspected value came from: a label with the name in double quotes, such as
 * REQUEST_PARAM["id"], and the class of the object holding it. The factories build the starting
 * label for a request source. Inspector then overwrites both parts as it descends into map entries
 * and object fields.
 */
package valvirel.core.security.sanitize;

public class LoggingDetails {
    private static final String INITIAL_ATTRIBUTE_NAME = "UNNAMED_STRING";

    private Class<?> cls;
    private String attributeName;

    public static LoggingDetails requestPathVariable(final String name) {
        return new LoggingDetails("REQUEST_PATH_VARIABLE[\"" + name + "\"]");
    }

    public static LoggingDetails requestParameter(final String name) {
        return new LoggingDetails("REQUEST_PARAM[\"" + name + "\"]");
    }

    public static LoggingDetails requestParameterMap(final String name) {
        return new LoggingDetails("REQUEST_PARAM_MAP[\"" + name + "\"]");
    }

    public static LoggingDetails requestParameterValues(final String name) {
        return new LoggingDetails("REQUEST_PARAM_VALUES[\"" + name + "\"]");
    }

    static String formatAsMapKey(final String name) {
        return "MAP_KEY[\"" + name + "\"]";
    }

    static String formatAsObjectField(final String name) {
        return "OBJECT_FIELD[\"" + name + "\"]";
    }

    public static LoggingDetails multipartFormDataParameter(final String name) {
        return new LoggingDetails("MULTIPART_FORM_DATA_PARAMETER[\"" + name + "\"]");
    }

    public static LoggingDetails multipartFormDataFile(final String filename) {
        return new LoggingDetails("MULTIPART_FORM_DATA_FILE[\"" + filename + "\"]");
    }

    public LoggingDetails() {
        this(INITIAL_ATTRIBUTE_NAME);
    }

    private LoggingDetails(final String attributeName) {
        // Starts as String.class until update records the class of a map or object.
        this.cls = String.class;
        this.attributeName = attributeName;
    }

    public Class<?> getCls() {
        return this.cls;
    }

    public String getFormattedAttributeName() {
        return this.attributeName;
    }

    public String getPlainAttributeName() {
        // Takes the text between the first and last double quote, so REQUEST_PARAM["a"b"] gives
        // a"b; the default UNNAMED_STRING has no quote and gives an empty string.
        final int firstQuote = this.attributeName.indexOf('"') + 1;
        if (firstQuote == 0) {
            return "";
        }
        final int lastQuote = this.attributeName.lastIndexOf('"');
        return this.attributeName.substring(firstQuote, lastQuote);
    }

    void update(final Object obj, final String attributeName) {
        // obj must be non-null, and its runtime class replaces the stored one.
        this.update(obj.getClass(), attributeName);
    }

    private void update(final Class<?> cls, final String attributeName) {
        this.cls = cls;
        this.attributeName = attributeName;
    }

}
