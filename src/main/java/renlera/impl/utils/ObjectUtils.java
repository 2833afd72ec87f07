package renlera.impl.utils;

import java.util.Objects;

/**
 * Static helpers only; the private constructor stops instances.
 */
public final class ObjectUtils {
    private ObjectUtils() {}

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
