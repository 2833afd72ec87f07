package valvirel.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HttpUtils {

    private static final String MULTIPART_CONTENT_TYPE_PREFIX = "multipart/";

    private HttpUtils() {
    }

    /**
     * Splits a query string into parameter names and their values, both kept as written, so that
     * they can be put back into a query string, in the order they first appear. A name without '='
     * gets an empty value and empty pairs are skipped. A null query string gives null.
     */
    public static Map<String, List<String>> getParameters(String queryString) {
        if (queryString == null) {
            return null;
        }
        // An empty query string gives an empty map, not null.
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        // "a=1&&b=" gives a=["1"] and b=[""]. The empty pair between the two '&' is skipped.
        for (String pair : queryString.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equalsIndex = pair.indexOf('=');
            // Only the first '=' splits, so "x=a=b" gives name "x" and value "a=b".
            String name = equalsIndex < 0 ? pair : pair.substring(0, equalsIndex);
            String value = equalsIndex < 0 ? "" : pair.substring(equalsIndex + 1);
            List<String> values = parameters.get(name);
            if (values == null) {
                values = new ArrayList<String>(1);
                parameters.put(name, values);
            }
            values.add(value);
        }
        return parameters;
    }

    /**
     * A POST request whose content type starts with "multipart/", in any case.
     */
    public static boolean isMultipartContent(String method, String contentType) {
        // Only POST counts. Lower-casing with ENGLISH rules keeps the match independent of the
        // default locale.
        return "POST".equalsIgnoreCase(method)
                && contentType != null
                && contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_CONTENT_TYPE_PREFIX);
    }
}
