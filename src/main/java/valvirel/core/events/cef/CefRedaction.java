/*
 * Decides, by extension name, whether an extension may be logged. create returns the shared
 * NO_REDACTION when given no names, and otherwise a blocklist checked by a linear search.
 */
package valvirel.core.events.cef;

/**
 * {@linkplain CefRedaction} represents an option for redacting certain CEF extensions from the CEF log.
 *
 */
public abstract class CefRedaction {

    /**
     * Singleton instance used when redaction is disabled
     */
    public static final CefRedaction NO_REDACTION = new CefRedaction() {

        @Override
        public boolean isAllowed(String cefExtension) {
            return true;
        }
    };

    public static CefRedaction create(String... forbiddenExtensions) {
        if (forbiddenExtensions.length == 0) {
            return NO_REDACTION;
        } else {
            return new CefRedactionEnabled(forbiddenExtensions);
        }
    }

    /**
     * The private constructor makes the two nested implementations the only subclasses.
     */
    private CefRedaction() {}

    public abstract boolean isAllowed(String cefExtension);

    private static class CefRedactionEnabled extends CefRedaction {

        private final String[] extensions;

        private CefRedactionEnabled(String[] extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean isAllowed(String cefExtension) {

            // The comparison is exact and case-sensitive. A null cefExtension is allowed, because
            // equals(null) is false. Blocklist entries must be non-null.
            for (String notAllowedExtension : extensions) {
                if (notAllowedExtension.equals(cefExtension)) {
                    return false;
                }
            }

            return true;
        }
    }
}
