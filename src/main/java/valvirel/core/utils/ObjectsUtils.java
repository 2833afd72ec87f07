package valvirel.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class ObjectsUtils {

    private ObjectsUtils() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        // a == b also covers both being null, before a is dereferenced.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Same combination as Arrays.hashCode, so the order of the values matters.
     */
    public static int hash(Object... values) {
        // A null array, as from hash((Object[]) null), gives 0.
        return Arrays.hashCode(values);
    }

    public static <T> T requireNonNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /**
     * True when both collections hold the same elements the same number of times, in any order.
     */
    public static boolean equalInAnyOrder(Collection<?> a, Collection<?> b) {
        if (a == b) {
            return true;
        }
        // The size check catches extra elements in b, which the loop alone would not.
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        // Removing from a copy leaves b untouched. Each match takes out one occurrence, so the
        // counts must agree.
        List<Object> remaining = new ArrayList<Object>(b);
        for (Object element : a) {
            if (!remaining.remove(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A sum of the element hashes, so it does not depend on the order and agrees with
     * equalInAnyOrder.
     */
    public static int hashInAnyOrder(Collection<?> values) {
        int hash = 0;
        if (values != null) {
            for (Object value : values) {
                // int overflow wraps, and the sum does not depend on order.
                hash += value == null ? 0 : value.hashCode();
            }
        }
        return hash;
    }
}
