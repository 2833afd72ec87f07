package valvirel.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure storing Key = {@link UriPathWithWildcard} and Value = whatever you want.
 * Lookups for key are done using the {@link #match} method.
 * 
 * @param <T> Type of the value.
 */
public class UriPathWithWildcardLookupTable<T> {

    /**
     * Sentinel value with identity-only equality; a shared instance a caller can store as a
     * marker. This class never reads it itself.
     */
    public static final Object IS_EXCLUDED = new Object();

    private final ArrayList<Entry<T>> entries = new ArrayList<>();

    /**
     * Returns the value of the first entry in insertion order whose path matches, so entries added
     * earlier win over later overlapping ones; returns null when nothing matches or the table is
     * empty.
     */
    public T match(String requestUri) {
        for (Entry<T> entry : entries) {
            if (entry.match(requestUri)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Convenience method that add a new entry.
     *
     * @param configuredPath The path to define an entryKey, may contain wildcards.
     * @param wildcardLocation The location of the wildcard {@code '*'} in the configuredPath.
     * @param value The matching value.
     *
     * @return whether the entry was added
     * (in other words the {@link UriPathWithWildcard created entryKey} isn't already in the storage).
     *
     * @throws NullPointerException if value is null.
     *
     * @see UriPathWithWildcard#UriPathWithWildcard(String, UriWildcardLocation)
     * @see #add(UriPathWithWildcard, T)
     */
    public boolean add(String configuredPath, UriWildcardLocation wildcardLocation, T value) {
        return add(new UriPathWithWildcard(configuredPath, wildcardLocation), value);
    }

    /**
     * Duplicates are detected by path alone, so a second add with the same path but a different
     * value is rejected and the first value is kept.
     */
    private boolean add(UriPathWithWildcard uriWithWildcard, T value) {
        if (containsEntry(uriWithWildcard)) {
            return false;
        }
        return entries.add(new Entry<>(uriWithWildcard, value));
    }

    /**
     * Linear scan; adding n entries costs O(n²) comparisons in total.
     */
    private boolean containsEntry(UriPathWithWildcard uriWithWildcard) {
        for (Entry<T> entry : entries) {
            if (entry.uriWithWildcard.equals(uriWithWildcard)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values come back in insertion order, which is also match order.
     */
    public List<T> getAllValues() {
        ArrayList<T> result = new ArrayList<>(entries.size());
        for (Entry<T> entry : entries) {
            result.add(entry.getValue());
        }
        return result;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Order-insensitive comparison: two tables holding the same entries added in different orders
     * are equal, even though match may return different values for overlapping paths.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof UriPathWithWildcardLookupTable)) {
            return false;
        } else {
            UriPathWithWildcardLookupTable<?> otherLookupTable = (UriPathWithWildcardLookupTable<?>) other;
            return ObjectsUtils.equalInAnyOrder(this.entries, otherLookupTable.entries);
        }
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hashInAnyOrder(entries);
    }

    private static class Entry<T> {

        private final UriPathWithWildcard uriWithWildcard;
        private final T value;
        /**
         * Cached at construction; both fields are final and non-null, so the hash cannot change.
         */
        private final int hashCode;

        /**
         * Rejecting nulls here lets equals and hashCode dereference both fields without checks,
         * and lets match use null to mean "no entry".
         */
        Entry(UriPathWithWildcard uriWithWildcard, T value) {
            if (uriWithWildcard == null) {
                throw new NullPointerException("UriPathWithWildcard should never be null");
            }
            if (value == null) {
                throw new NullPointerException("value should never be null");
            }
            this.uriWithWildcard = uriWithWildcard;
            this.value = value;
            this.hashCode = ObjectsUtils.hash(uriWithWildcard, value);
        }

        public boolean match(String requestUri) {
            return uriWithWildcard.match(requestUri);
        }

        public T getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof UriPathWithWildcardLookupTable.Entry)) {
                return false;
            } else {
                // The unchecked cast is harmless because equals only calls Object.equals on the
                // value.
                UriPathWithWildcardLookupTable.Entry<T> otherEntry = (UriPathWithWildcardLookupTable.Entry<T>) other;
                return this.uriWithWildcard.equals(otherEntry.uriWithWildcard)
                        && this.value.equals(otherEntry.value);
            }
        }
    }
}
