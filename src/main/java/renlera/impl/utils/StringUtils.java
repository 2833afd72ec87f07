package renlera.impl.utils;

public final class StringUtils {
    private StringUtils() {}

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(String s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }
}
