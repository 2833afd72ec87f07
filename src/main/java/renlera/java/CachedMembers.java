package renlera.java;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe cache of resolved members, keyed either by a full symbol such as "a/b/C.f" or by
 * an owner class and a signature. Entries keyed by owner live as long as the owner class.
 */
final class CachedMembers<T> {
    private final Map<String, T> bySymbol = new ConcurrentHashMap<>();
    /**
     * Each map is stored with its owner class through ClassValue and goes away along with that
     * class.
     */
    private final ClassValue<Map<String, T>> byOwner = new ClassValue<Map<String, T>>() {
        @Override
        protected Map<String, T> computeValue(Class<?> owner) {
            // Under contention this may run more than once, but ClassValue keeps only one map per
            // class.
            return new ConcurrentHashMap<>();
        }
    };

    /**
     * @return the member saved under symbol, or null
     */
    T findMember(String symbol) {
        return bySymbol.get(symbol);
    }

    void saveMember(String symbol, T member) {
        // ConcurrentHashMap rejects null keys and values, so neither symbol nor member may be
        // null.
        bySymbol.put(symbol, member);
    }

    /**
     * @return the member saved for owner and signature, or null
     */
    T findMember(Class<?> owner, String signature) {
        return byOwner.get(owner).get(signature);
    }

    void saveMember(Class<?> owner, String signature, T member) {
        byOwner.get(owner).put(signature, member);
    }
}
