package renlera.impl.utils;

public final class StringUtils {
    private StringUtils() {}

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(String s) {
        // Defers to the isBlank of the core utils class of the same name.
        return valvirel.core.utils.StringUtils.isBlank(s);
    }
}
