package valvirel.core.apip.spring.hacks;

/**
 * Spring marks an annotation attribute without a default value with the sentinel string of
 * ValueConstants.DEFAULT_NONE; this turns that sentinel back into null.
 */
public final class DefaultNone {

    /**
     * Same text as Spring's ValueConstants.DEFAULT_NONE; it is compared by value, since the
     * constant is copied into each annotation.
     */
    private static final String DEFAULT_NONE = "\n\t\t\n\t\t\n\uE000\uE001\uE002\n\t\t\t\t\n";

    private DefaultNone() {
    }

    public static String undefault(String value) {
        // Any other value is returned as it is, null included, since equals with null gives false.
        return DEFAULT_NONE.equals(value) ? null : value;
    }
}
