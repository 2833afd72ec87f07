package valvirel.core.tainting;

import java.util.Collections;
import java.util.Map;

/**
 * Describes the source of tainted data as key/value extensions.
 */
public abstract class TaintDescription {
    /** default description when request metadata is disabled */
    static final TaintDescription DISABLED_DESCRIPTION = fromLabel("Request metadata is disabled");
    /** default description when no valid request has been associated */
    public static final TaintDescription UNAVAILABLE_REQUEST_DESCRIPTION = fromLabel("Request metadata is unavailable");
    /** default description when BIST.TAINTING is enabled */
    static final TaintDescription BUILT_IN_SELF_TEST_DESCRIPTION = fromLabel("BuiltInSelfTest.TAINTING: the quick brown fox jumped over the lazy dog");

    /**
     * @return a keyed value pair {@link TaintDescription#getExtensions} using
     * <code>taintData</code> as the key and <code>label</code> as the value.
     */
    private static TaintDescription fromLabel(final String label) {
        // Every label description uses the single key "taintData".
        return new TaintDescription() {
            @Override
            public Map<String, String> getExtensions() {
                // The returned map is immutable.
                return Collections.singletonMap("taintData", label);
            }
        };
    }

    /**
     * @return a keyed value pair {@link TaintDescription#getExtensions} that associates <code>extensionName</code>
     * with <code>extensionValue</code>.
     */
    public static TaintDescription fromKeyValuePair(final String extensionName, final String extensionValue) {
        // Values are captured when this is called, so each call to getExtensions returns the same
        // single entry.
        return new TaintDescription() {
            @Override
            public Map<String, String> getExtensions() {
                return Collections.singletonMap(extensionName, extensionValue);
            }
        };
    }

    /**
     * @return the extensions describing this taint.
     */
    public abstract Map<String, String> getExtensions();
}
