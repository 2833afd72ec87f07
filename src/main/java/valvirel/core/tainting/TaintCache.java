/*
 * Keeps a global ring of taint arrays, each paired with the object it describes and addressed by
 * an int index the caller keeps. initialize must run first; it sizes the ring only when
 * maxTaintDataFlows is positive. Slots are reused round-robin, so an entry is overwritten once the
 * counter wraps, and get compares the stored object by identity to notice that.
 */
package valvirel.core.tainting;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

public class TaintCache {
    
    private static final int MAX_CACHE_SIZE = 1000000;
    private static final int MIN_CACHE_SIZE = 10000;
    
    private static int cacheLength = 0;
    private static TaintCache[] cache = null;
    private static AtomicInteger atomicIndex = null;

    public static void initialize(TaintingOptions taintingOptions) {

        int maxFlows = taintingOptions.maxTaintDataFlows();
        if (maxFlows > 0) {
            // Clamped to 10000..1000000, e.g. 500 flows gives 10000 slots.
            cacheLength = Math.max(Math.min(maxFlows, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
            cache = new TaintCache[cacheLength];
            atomicIndex = new AtomicInteger();
        }
        VMLog.debug(LogCategory.TAINTING, "cacheLength=" + cacheLength);
    }

    static int add(Object tainted, TaintData[] data) {

        TaintCache thisEntry;
        int nextIndex;
        if (data == null) {
            // Null data is not stored and yields index 0.
            return 0;
        } else {
            thisEntry = new TaintCache(tainted, data);
            nextIndex = allocIndexAtomic();
        }
        cache[nextIndex] = thisEntry;
        return nextIndex;
    }

    static int addWithHashCode(Object tainted, TaintData[] data, int hashCode) {

        TaintCache thisEntry;
        int nextIndex;
        if (data == null) {
            return 0;
        } else {
            thisEntry = new TaintCacheWithHashCode(tainted, data, hashCode);
            nextIndex = allocIndexAtomic();
        }
        cache[nextIndex] = thisEntry;
        return nextIndex;
    }

    // Hands out the next slot; once the end is reached the counter wraps back to 0.
    private static int allocIndexAtomic() {

        int thisIndex;
        for (; ; ) {
            thisIndex = atomicIndex.incrementAndGet();
            if (thisIndex < cacheLength) {
                break;
            }
            // Only the thread whose compare-and-set succeeds takes slot 0; others, including
            // spurious weak failures, loop and increment again.
            if (atomicIndex.weakCompareAndSet(thisIndex, 0)) {
                return 0;
            }
        }
        return thisIndex;
    }

    static TaintCache get(Object tainted, int taintIndex) {

        if (taintIndex >= 0 &&
            taintIndex < cache.length) {

            TaintCache cached = cache[taintIndex];
            // A slot holding a different object was reused, so null is returned; an empty slot is
            // returned as is, which is also null.
            if (cached == null ||
                cached.tainted == tainted) {

                return cached;
            }
        }
        return null;
    }

    Object tainted;
    TaintData[] metadata;

    private TaintCache(Object tainted, TaintData[] metadata) {
        this.tainted = tainted;
        this.metadata = metadata;
    }

    /**
     * Plain entries report 0; TaintCacheWithHashCode returns its stored hash.
     */
    int getHashCode() {
        return 0;
    }

    final void clear() {
        tainted = null;
        metadata = null;
    }

    private static final class TaintCacheWithHashCode extends TaintCache {

        final int hashCode;

        private TaintCacheWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {

            super(tainted, metadata);
            this.hashCode = hashCode;
        }

        @Override
        final int getHashCode() {
            return hashCode;
        }
    }
}
