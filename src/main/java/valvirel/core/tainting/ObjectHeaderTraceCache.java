package valvirel.core.tainting;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Provides methods for setting and getting taint data through a cache of TraceInfo lists
 * hashed by identity hash code.  Use of static fields saves instance overhead.
 */
public final class ObjectHeaderTraceCache {
    
    /**
     * Unsafe class.
     */
    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;
    
    /**
     * When true a background trace collector has been started.
     */
    private static boolean useTraceCollector;
    
    /**
     * When true calls to static methods use weak references to enable cleanup of Java heap.
     */
    private static boolean useWeakReferences;
    
    /**
     * When true calls to static methods use Compare And Swap atomic operations
     * to ensure proper sequencing of logic
     */
    private static boolean useAtomicTracing;
    
    /**
     * If useTraceCollector is not set and the cache size is greater than this value then
     * a trace collector is started and weak references are used.
     */
    private static final int MAX_CACHE_SIZE_WITH_NO_COLLECTOR = 131072;
    
    /**
     * Trace collector when enabled and configured.
     */
    private static TraceCollector traceCollector;
    
    /**
     * Maximum trace cache size.
     */
    private static final int MAX_CACHE_SIZE = 1048576;
    
    /**
     * Minimum trace cache size.
     */
    private static final int MIN_CACHE_SIZE = 32768;
    
    /**
     * 2^31 - 1.
     */
    private static final long MAX_31BIT_VALUE = Integer.MAX_VALUE;
    
    /**
     * Hash i = System.identityHashCode(x) must conform to 0 <= i <= 0x7fffffff.
     */
    private static final long MAX_HASH_VALUE = MAX_31BIT_VALUE;
    
    /**
     * To avoid holding a separate lock simply use an atomic value to increment the eviction index.
     * This variable implements a round robin, first in first out eviction policy.
     */
    private static final AtomicInteger NEXT_EVICTION_INDEX = new AtomicInteger();
    
    /**
     * Array of traces used by the roll-over eviction policy.  On any update to the trace cache array
     * this queue is updated with the new trace at the eviction index.
     */
    private static TraceInfo[] evictQueue;
    
    /**
     * Length of the evictQueue.
     */
    private static int evictQueueSize;
    
    /**
     * The number of bits of shift applied to the identity hash to get the trace cache hash index.
     * @see computeHashIndex
     */
    private static int indexShift;
    
    /**
     * Trace cache holding TraceInfo lists indexed by hash index.  When atomic tracing is
     * used the array is accessed through Unsafe compare and swap operations.
     */
    private static TraceInfo[] traceCache;
    
    /**
     * The number of physical list slots in the traceCache array.  Always power of 2.
     */
    private static int traceCacheCapacity;
    
    /**
     * The number of traces that can be actively held in the trace cache.  The value itself
     * is the highest power of 2 not above the bounded maxTaintDataFlows option.
     */
    private static int traceCacheSize;
    
    /**
     * To optimize access to the traceCache use the global UNSAFE field to access entries directly.
     * @see #addTaintData
     */
    private static int traceInfoArrayBaseOffset;
    private static int traceInfoArrayIndexScale;
    
    /**
     * Initializes the trace cache for processing future calls on the static get and set methods.
     * @param taintingOptions the Oceanic user arguments.
     */
    public static void initialize(TaintingOptions taintingOptions) {
        
        // set atomic flag
        useAtomicTracing = taintingOptions.useAtomicTracing();
        
        // get maxTaintDataFlows and compute array sizes
        int maxTaintDataFlows = taintingOptions.maxTaintDataFlows();
        // Clamps the option into 32768..1048576 and then rounds down to a power of two. For
        // example, 100000 becomes 65536, and 5000 becomes 32768.
        int userCacheSize = Math.max(MIN_CACHE_SIZE, Math.min(maxTaintDataFlows, MAX_CACHE_SIZE));
        int cacheSizePowerOf2 = Integer.highestOneBit(userCacheSize);
        traceCacheSize = cacheSizePowerOf2;
        
        // turn on useTraceCollector if indicated
        useTraceCollector = taintingOptions.useTraceCollector();
        // Caches above 131072 entries (2^18 and up) always get a collector, even when the option
        // is off.
        if (useTraceCollector || cacheSizePowerOf2 > MAX_CACHE_SIZE_WITH_NO_COLLECTOR) {
            ThreadGroup rootGroup;
            // The empty loop climbs to the top-level thread group so the collector thread is not
            // tied to the group of whichever thread called initialize.
            for (rootGroup = Thread.currentThread().getThreadGroup();
                    rootGroup.getParent() != null;
                    rootGroup = rootGroup.getParent())
                {/* skip - extract top level thread group*/};
            
            traceCollector = new TraceCollector(taintingOptions);
            Thread collectorThread = new Thread(rootGroup, traceCollector);
            // As a daemon, the endless collector loop does not keep the JVM alive at exit.
            collectorThread.setDaemon(true);
            collectorThread.start();
        }
        
        // reflect whether a trace collector was started
        useTraceCollector = traceCollector != null;
        useWeakReferences = taintingOptions.useWeakTracing();
        // Large caches force weak references, so that entries whose objects were collected can be
        // found and cleared by the collector.
        if (useTraceCollector || cacheSizePowerOf2 > MAX_CACHE_SIZE_WITH_NO_COLLECTOR)
            useWeakReferences = true;
        
        // the evictQueue is sized the same as the traceCacheSize to allow a round robin
        // eviction policy.  Items are removed from the cache when the tainted object is
        // collected by system GC or evicted by the evictQueue.
        evictQueue = new TraceInfo[cacheSizePowerOf2];
        evictQueueSize = evictQueue.length;
        
        // smaller caches over allocate the traceCache capacity to shorten the hash lists
        int overAllocatedSize = cacheSizePowerOf2;
        // Capacity multipliers over the power-of-two size: 32768 to 262144 get x4, 524288 gets x2,
        // and 1048576 gets x1. For example, a size of 65536 has 262144 slots. No size in the
        // clamped range falls through with its capacity unchanged.
        if (cacheSizePowerOf2 <= 8*32768)
            overAllocatedSize = cacheSizePowerOf2 * 4;
        else if (cacheSizePowerOf2 == 512*1024)
            overAllocatedSize = cacheSizePowerOf2 * 2;
        else if (cacheSizePowerOf2 >= 1048576)
            overAllocatedSize = cacheSizePowerOf2;

        traceCacheCapacity = overAllocatedSize;
        traceCache = new TraceInfo[traceCacheCapacity];
        
        // the hashIndex we need to find is a right shift of the actual identity hash value
        // so we create the value using MAX_HASH_VALUE, treating identity hash values as
        // non-negative 31 bit values.
        int hashesPerIndex = (int) (MAX_HASH_VALUE / traceCacheCapacity);
        // This rounds hashesPerIndex up to a power-of-two bit count. For a capacity of 131072,
        // hashesPerIndex is 2147483647 / 131072 = 16383, which has 18 leading zeros, so indexShift
        // = 14. For a capacity of 1048576, hashesPerIndex = 2047 and indexShift = 11. Either way
        // the largest hash lands on the last slot and never past the array end.
        indexShift = 32 - Integer.numberOfLeadingZeros(hashesPerIndex);
        
        // allow direct access to the traceCache using the global UNSAFE field
        traceInfoArrayBaseOffset = UnsafeUtils.arrayBaseOffset(TraceInfo[].class);
        traceInfoArrayIndexScale = UnsafeUtils.arrayIndexScale(TraceInfo[].class);
        
        if (taintingOptions.logTraceCollector()) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("Oceanic").append(" debug: ");
            sb.append("Object header trace cache initialized:");
            sb.append("\n    user taint data flows: " + maxTaintDataFlows);
            sb.append("\n    max taint data flows: " + cacheSizePowerOf2);
            sb.append("\n    trace cache capacity: " + traceCacheCapacity);
            sb.append("\n    trace cache size: " + traceCacheSize);
            sb.append("\n    evict queue size: " + evictQueueSize)
                .append("\n    using atomic tracing: " + useAtomicTracing)
                .append("\n    using weak tracing: " + useWeakReferences)
                .append("\n    using trace collector: " + useTraceCollector)
                .append("\n    run trace collector after system collector: " + taintingOptions.runTraceCollectorAfterSystemCollector())
                .append("\n    run trace compaction: " + taintingOptions.runTraceCompaction())
                .append("\n    trace collector interval: " + taintingOptions.traceCollectorInterval())
                .append("\n    trace collector yield: " + taintingOptions.traceCollectorYield())
                .append("\n    trace collector yield interval: " + taintingOptions.traceCollectorYieldInterval());
            System.out.println(sb);
        }
    }
    
    /**
     * Entry of a trace cache hash list tying a tainted object to its taint data.
     */
    static final class TraceInfo {
        
        /**
         * The tainted object, held through a WeakReference when weak tracing is used.
         */
        Object taintedObject;
        
        /**
         * Link to the newer entry of the same hash list.
         */
        volatile TraceInfo prev;
        
        /**
         * Link to the older entry of the same hash list.
         */
        volatile TraceInfo next;
        
        /**
         * Taint data for the elements of the tainted object.
         */
        TaintData[] taintData;
        
        /**
         * An optional copy of the array contents of the tainted object used to detect
         * elements rewritten since they were tainted.
         */
        Object snapshot;
        
        /**
         * Slot of this entry in the evictQueue.
         */
        int evictIndex;
        
        /**
         * Index of the traceCache list holding this entry.
         */
        final int cacheIndex;
        
        /**
         * Creates a TraceInfo.
         * @param taintedObject the object to wrap
         * @param taintData an associated taint data array for elements of the taintedObject
         */
        TraceInfo(Object taintedObject, TaintData[] taintData, int cacheIndex, Object snapshot) {
            // With weak tracing the entry must not keep the tainted object reachable, so only a
            // WeakReference is stored.
            if (useWeakReferences)
                taintedObject = new WeakReference<Object>(taintedObject);
            this.taintedObject = taintedObject;
            this.taintData = taintData;
            this.cacheIndex = cacheIndex;
            this.snapshot = snapshot;
        }
        
        final Object getTaintedObject() {
            Object object = taintedObject;
            // A collected referent clears the entry on lookup, so later scans see taintedObject as
            // null.
            if (useWeakReferences && object != null)  {
                object = ((WeakReference<Object>) object).get();
                if (object == null)
                    clear();
            }
            return object;
        }
        
        final void clear() {
            taintedObject = null;
            taintData = null;
            snapshot = null;
        }
        
        final void clearTaintData() {
            taintData = null;
            snapshot = null;
        }
        
        /**
         * Returns 1 when it cleared a collected entry and 0 otherwise, so callers can sum the
         * results into a cleared count.
         */
        final int gc() {
            if (useWeakReferences)  {
                Object object = taintedObject;
                if (object != null) {
                    object = ((WeakReference<Object>) object).get();
                    if (object == null) {
                        clear();
                        return 1;
                    }
                }
            }
            return 0;
        }
        
    }

    /**
     * Returns true if and only if the object might be hashed and has taint data in the cache.
     * @param object the object to check
     * @return true if and only if the object has taint data
     * @see FastObjectHeaderAccess
     */
    static boolean isTainted(Object object) {
        // The header check runs before the hash lookup; identityHashCode on an unhashed object
        // would assign it a hash.
        if (FastObjectHeaderAccess.isMaybeHashed(object) && getTaintDataImpl(object) != null)
            return true;
        return false;
    }

    /**
     * Returns the taint data array cached for the specified object.
     * @param object the object to check
     * @return TaintData array or null if none is cached or the object header is not hashed
     * @see FastObjectHeaderAccess
     */
    static TaintData[] getTaintData(Object object) {
        if (FastObjectHeaderAccess.isMaybeHashed(object))
            return getTaintDataImpl(object);
        return null;
    }
    
    private static TaintData[] getTaintDataImpl(Object object) {
        TraceInfo tuple = getTraceInfoImpl(object);
        if (tuple != null)
            return tuple.taintData;
        return null;
    }
    

    private static int nextEvictIndex() {
        int index;
        // return consecutive unique values in multi-threaded access
        while (true) {
            // Returns the pre-increment index and wraps at evictQueueSize. For a queue of 4,
            // successive calls return 0, 1, 2, 3, 0. The CAS loop makes each value go to exactly
            // one caller even under contention.
            index = NEXT_EVICTION_INDEX.get();
            int nextIndex = index + 1;
            if (nextIndex >= evictQueueSize)
                nextIndex = 0;
            // weakCompareAndSet may fail spuriously; the loop simply rereads and retries.
            if (NEXT_EVICTION_INDEX.weakCompareAndSet(index, nextIndex)) {
                // A wrap to 0 means the whole queue has been reused once. This is counted for the
                // collector's skip decision.
                if (useWeakReferences && nextIndex == 0)
                    notifyTraceCollectorOfRollOver();
                break;
            }
        }
        return index;
    }
    
    /**
     * Clears the taint data cached for this object, if any.
     * @param object the object
     * @see FastObjectHeaderAccess
     * @see getTaintData
     */
    static void clearTaintData(Object object) {
        if (FastObjectHeaderAccess.isMaybeHashed(object) ) {
            TraceInfo tuple = getTraceInfoImpl(object);
            if (tuple != null)
                tuple.clearTaintData();
        }
    }
    
    static void setTaintData(Object object, TaintData[] taintData) {
        if (object != null) {
            if (taintData != null)
                addTaintData(object, taintData, null);
            else
                clearTaintData(object);
        }
    }
    
    /**
     * Computes the traceCache list index for the object from its identity hash code.
     */
    private static int computeHashIndex(Object object) {
        // The shift maps a non-negative 31-bit identity hash onto 0..traceCacheCapacity-1; for a
        // capacity of 131072 the shift is 14, so the top hash 0x7fffffff becomes 131071.
        int hashIndex = System.identityHashCode(object) >>> indexShift;
        return hashIndex;
    }
    
    /**
     * Returns the TraceInfo for the object or null if it does not exist in the tables
     * @param object the object to check
     * @return a TraceInfo or null
     */
    static TraceInfo getTraceInfo(Object object) {
        if (FastObjectHeaderAccess.isMaybeHashed(object))
            return getTraceInfoImpl(object);
        return null;
    }

    private static TraceInfo getTraceInfoImpl(Object object) {
        int hashIndex = computeHashIndex(object);
        TraceInfo tuple = traceCache[hashIndex];
        while (tuple != null) {
            // Identity comparison. Distinct objects with equal hash indexes share a list and are
            // told apart here.
            if (tuple.getTaintedObject() == object) {
                break;
            }
            // A lookup may meet entries whose next was just cut by eviction; it then ends early
            // and returns null.
            tuple = tuple.next;
        }
        return tuple;
    }

    /**
     * Adds a new trace for the object at the head of its hash list and evicts the trace
     * held at the next eviction index.
     */
    private static void addTaintData(Object object, TaintData[] taintData, Object snapshot) {
        // compute new trace info for future use
        int addCacheIndex = computeHashIndex(object);
        TraceInfo addTraceInfo = new TraceInfo(object, taintData, addCacheIndex, snapshot);

        // addTraceInfo so it points to prevTraceInfo as head and insert into cache
        if (useAtomicTracing) {
            // Lock-free push. The new entry's next is set to the observed head before the CAS, so
            // a reader that sees the new head always finds the rest of the list. When another
            // thread swapped the head first, the loop retries with the fresh head.
            do {
                TraceInfo prevTraceInfo = traceCache[addCacheIndex];
                addTraceInfo.next = prevTraceInfo;
                if (UNSAFE.compareAndSwapObject(traceCache,
                    traceInfoArrayBaseOffset + addCacheIndex * traceInfoArrayIndexScale,
                    prevTraceInfo, addTraceInfo)) {
                    
                    if (prevTraceInfo != null) {
                        // The back link is set only after publication, so prev may briefly be null
                        // on an entry that is no longer the head.
                        prevTraceInfo.prev = addTraceInfo;
                        if (useWeakReferences)
                            runMicroGC(prevTraceInfo, true);
                    }
                    break;
                }
            } while (true);
        }
        else {
            TraceInfo prevTraceInfo = traceCache[addCacheIndex];
            addTraceInfo.next = prevTraceInfo;
            traceCache[addCacheIndex] = addTraceInfo;
            
            if (prevTraceInfo != null) {
                prevTraceInfo.prev = addTraceInfo;
                if (useWeakReferences)
                    runMicroGC(prevTraceInfo, true);
            }
        }
        
        // update the evict table entry to point to the current tuple, which causes the tuple
        //   indexed by index to become the unused tuple
        int nextEvictIndex = nextEvictIndex();
        TraceInfo evictInfo = evictQueue[nextEvictIndex];
        evictQueue[nextEvictIndex] = addTraceInfo;
        addTraceInfo.evictIndex = nextEvictIndex;

        // get tuple that needs to be evicted from both tables
        if (evictInfo != null) {
            
            // cut the list off before the evicted entry
            TraceInfo prevEvictInfo = evictInfo.prev;
            // Entries are pushed at the head, so everything after the evicted entry is older.
            // Cutting at its predecessor drops the evicted entry and that older tail in one store.
            if (prevEvictInfo != null) {
                prevEvictInfo.next = null;
                
                // run micro gc on tail for weak objects
                if (useWeakReferences)
                    runMicroGC(prevEvictInfo, false);
            }

            // the evicted entry heads its list
            else if (useAtomicTracing) {
                // only clear the head if no other thread replaced it
                int evictIndex = evictInfo.cacheIndex;
                // Clears the head only if it is still the evicted entry. If a newer entry was
                // pushed meanwhile, the CAS fails and the evicted entry stays linked behind it.
                UNSAFE.compareAndSwapObject(
                    traceCache,
                    traceInfoArrayBaseOffset + evictIndex * traceInfoArrayIndexScale,
                    evictInfo, null);
            }
            else {
                // remove from head of list for this table
                traceCache[evictInfo.cacheIndex] = null;
            }
                        
            // release the references held by the evicted entry
            if (useTraceCollector && evictInfo.taintedObject != null) {
                // Releasing references only when a collector is running lets the collector's gc
                // pass see taintedObject as null and drop the entry.
                evictInfo.clear();
            }
        }
    }
    
    /**
     * Sets or clears the taint data for a byte array.
     */
    static void setTaintData(byte[] array, TaintData[] taintData) {
        if (array != null) {
            if (taintData != null)
                setTaintDataImpl(array, taintData, null);
            else
                clearTaintData(array);
        }
    }
    
    /**
     * Updates a range of the taint data of a byte array, creating the taint data if needed.
     */
    static void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length) {
        TraceInfo tuple = getTraceInfo(bytes);
        if (tuple != null && tuple.taintData != null) {
            if (from != null)
                System.arraycopy(from, fromStart, tuple.taintData, dataStart, length);
            else
                Arrays.fill(tuple.taintData, dataStart, dataStart + length, null);
            // The snapshot must follow the updated range, or the next read would treat the newly
            // written elements as rewritten and drop their taint.
            if (tuple.snapshot == null)
                tuple.snapshot = bytes.clone();
            else
                System.arraycopy(bytes, dataStart, tuple.snapshot, dataStart, length);
            // Re-adds the entry as a new trace at the head, giving it a fresh eviction slot. The
            // older trace for the same array stays behind it until it is evicted or collected.
            addTaintData(bytes, tuple.taintData, tuple.snapshot);
            return;
        }
        if (from != null) {
            // A fresh array has one slot per element. Only the copied range is tainted, and the
            // rest stays null.
            TaintData[] storedData = new TaintData[bytes.length];
            System.arraycopy(from, fromStart, storedData, dataStart, length);
            addTaintData(bytes, storedData, bytes.clone());
        }
    }
    
    private static void setTaintDataImpl(byte[] array, TaintData[] taintData, byte[] snapshot) {
        if (snapshot == null) {
            TraceInfo tuple = getTraceInfo(snapshot);
            if (tuple != null && tuple.snapshot != null) {
                snapshot = (byte[]) tuple.snapshot;
                System.arraycopy(array, 0, snapshot, 0, array.length);
            }
            else
                snapshot = array.clone();
        }
        addTaintData(array, taintData, snapshot);
    }
    
    static TaintData[] getTaintData(byte[] array) {
        if (FastObjectHeaderAccess.isMaybeHashed(array))
            return getTaintDataImpl(array);
        return null;
    }
    
    /**
     * Returns the taint data of a byte array, dropping the taint of elements that no longer
     * match the snapshot.
     */
    private static TaintData[] getTaintDataImpl(byte[] array) {
        TraceInfo tuple = getTraceInfoImpl(array);
        if (tuple != null) {
            byte[] snapshot = (byte[]) tuple.snapshot;
            if (snapshot != null) {
                TaintData[] taintData = tuple.taintData;
                if (taintData != null) {
                    for (int i = 0; i < taintData.length; ++i) {
                        // An element that differs from its snapshot was rewritten after tainting,
                        // so its taint is dropped. The stored array is changed in place, so later
                        // readers see the cleared entries too.
                        if (taintData[i] != null && array[i] != snapshot[i])
                            taintData[i] = null;
                    }
                    return taintData;
                }
            }
        }
        return null;
    }
    
    /**
     * Sets or clears the taint data for a char array.
     */
    static void setTaintData(char[] array, TaintData[] taintData) {
        if (array != null) {
            if (taintData != null)
                setTaintDataImpl(array, taintData, null);
            else
                clearTaintData(array);
        }
    }
    
    /**
     * Updates a range of the taint data of a char array, creating the taint data if needed.
     */
    static void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length) {
        TraceInfo tuple = getTraceInfo(chars);
        if (tuple != null && tuple.taintData != null) {
            if (from != null)
                System.arraycopy(from, fromStart, tuple.taintData, dataStart, length);
            else
                Arrays.fill(tuple.taintData, dataStart, dataStart + length, null);
            if (tuple.snapshot == null)
                tuple.snapshot = chars.clone();
            else
                System.arraycopy(chars, dataStart, tuple.snapshot, dataStart, length);
            // Re-adds the entry as a new trace at the head, giving it a fresh eviction slot.
            addTaintData(chars, tuple.taintData, tuple.snapshot);
            return;
        }
        if (from != null) {
            TaintData[] storedData = new TaintData[chars.length];
            System.arraycopy(from, fromStart, storedData, dataStart, length);
            // The snapshot is taken now, so later rewrites of these elements are detected on read.
            addTaintData(chars, storedData, chars.clone());
        }
    }
    
    private static void setTaintDataImpl(char[] array, TaintData[] taintData, char[] snapshot) {
        if (snapshot == null) {
            TraceInfo tuple = getTraceInfo(snapshot);
            if (tuple != null && tuple.snapshot != null) {
                snapshot = (char[]) tuple.snapshot;
                System.arraycopy(array, 0, snapshot, 0, array.length);
            }
            else
                snapshot = array.clone();
        }
        addTaintData(array, taintData, snapshot);
    }
    
    static TaintData[] getTaintData(char[] array) {
        if (FastObjectHeaderAccess.isMaybeHashed(array))
            return getTaintDataImpl(array);
        return null;
    }
    
    /**
     * Returns the taint data of a char array, dropping the taint of elements that no longer
     * match the snapshot.
     */
    private static TaintData[] getTaintDataImpl(char[] array) {
        TraceInfo tuple = getTraceInfoImpl(array);
        if (tuple != null) {
            char[] snapshot = (char[]) tuple.snapshot;
            if (snapshot != null) {
                TaintData[] taintData = tuple.taintData;
                if (taintData != null) {
                    for (int i = 0; i < taintData.length; ++i) {
                        // An element that differs from its snapshot was rewritten after tainting,
                        // so its taint is dropped. The stored array is changed in place, so later
                        // readers see the cleared entries too.
                        if (taintData[i] != null && array[i] != snapshot[i])
                            taintData[i] = null;
                    }
                    return taintData;
                }
            }
        }
        return null;
    }
    
    private static void runMicroGC(TraceInfo refTracker, boolean advanceNext) {
        // run gc on each entry in the given direction unless a full GC is running
        if (traceCollector == null || ! traceCollector.runningFullGC) {
            do {
                refTracker.gc();
                if (advanceNext)
                    refTracker = refTracker.next;
                else refTracker = refTracker.prev;
            }
            while (refTracker != null);
        }
    }
    
    private static void notifyTraceCollectorOfRollOver() {
        if (traceCollector != null)
            traceCollector.rollOverCount.getAndIncrement();
    }
    
    
    /**
     * Background daemon that periodically clears collected traces from the trace cache.
     */
    static final class TraceCollector implements Runnable {
        
        volatile boolean requestedToGC;
        volatile boolean waitingToGC;
        volatile boolean runningFullGC;
        
        final AtomicInteger rollOverCount = new AtomicInteger();
        private long gcCount;
        private int[] listSizeCount = new int[8];
        
        private GarbageCollectorMXBean[] systemCollectors;
        private final TaintingOptions taintingOptions;
        private final boolean runTraceCompaction;
        private final boolean runTraceCoollectorAfterSystemCollector;
        private final int traceCollectorInterval;
        private final int traceCollectorYield;
        private final int traceCollectorIntervalYield;
        
        TraceCollector(TaintingOptions options) {
            taintingOptions = options;
            runTraceCompaction = options.runTraceCompaction();
            runTraceCoollectorAfterSystemCollector = options.runTraceCollectorAfterSystemCollector();
            traceCollectorInterval = options.traceCollectorInterval();
            traceCollectorYield = options.traceCollectorYield();
            traceCollectorIntervalYield = options.traceCollectorYieldInterval();
            
            if (runTraceCoollectorAfterSystemCollector) {
                List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
                systemCollectors = new GarbageCollectorMXBean[list.size()];
                Iterator<GarbageCollectorMXBean> it = list.iterator();
                int i = 0;
                while (it.hasNext())
                    systemCollectors[i++] = it.next();
            }
        }
        
        private int getSystemCollectionCount() {
            int collectionCount = 0;
            if (runTraceCoollectorAfterSystemCollector)
                for (GarbageCollectorMXBean next : systemCollectors)
                    collectionCount += next.getCollectionCount();
            return collectionCount;
        }
        
        public final void run() {
            while (true) {
                if (waitForGC() == false)
                    runFullGC();
            }
        }

        /**
         * Waits for the next cycle.  Returns true when the full GC is skipped for this cycle.
         */
        private final boolean waitForGC() {
            // The eviction index and system GC count are sampled before waiting, so progress made
            // during the wait can be measured.
            int evictIndex = NEXT_EVICTION_INDEX.get();
            int collectionCount = getSystemCollectionCount();
            rollOverCount.set(0);
            
            boolean runGC = false;
            synchronized (this) {
                if (requestedToGC == false) {
                    waitingToGC = true;
                    try {
                        this.wait(traceCollectorInterval);
                    } catch (Throwable t) {
                        // ignore exceptions
                    }
                    waitingToGC = false;
                }
                // An explicit request always forces a full pass, bypassing both skip checks.
                runGC = requestedToGC;
                requestedToGC = false;
            }
            
            if (!runGC) {
                int rollOverChange = rollOverCount.get();
                // Without compaction, a full pass is skipped when the whole eviction queue turned
                // over during the wait. That is two or more wraps, or one wrap that ended past the
                // starting index. In that case every older trace was already evicted.
                if (rollOverChange > 0 && !runTraceCompaction
                        && (rollOverChange >= 2 || NEXT_EVICTION_INDEX.get() >= evictIndex))
                    return true;
                // With the after-system-collector option, a pass only runs when at least one
                // system GC completed during the wait, since only then can weak referents have
                // been cleared.
                if (runTraceCoollectorAfterSystemCollector && getSystemCollectionCount() == collectionCount)
                    return true;
            }
            return false;
        }
                    
        private void runFullGC() {
            int iterationCount = 0;
            int iterationCountAtLastYield = 0;
            int iterationAtLastYield = 0;
            int cleared = 0;
            int yieldCount = 0;
            int listsScanned = 0;
            long yieldTime = 0;
            
            Arrays.fill(listSizeCount, 0, listSizeCount.length, 0);
            long startTime = System.currentTimeMillis();
            runningFullGC = true;
            for (int i = 0; i < traceCache.length; ++i) {
                TraceInfo list = traceCache[i];
                TraceInfo curInfo;
                
                int listSize = 0;
                if (list != null) {
                    ++listsScanned;
                    if (runTraceCompaction) {
                        // walk the list, relinking live entries and dropping cleared ones
                        TraceInfo rightLeft = null;
                        TraceInfo previous = null;
                        curInfo = list;
                        do {
                            ++iterationCount;
                            ++listSize;
                            cleared += curInfo.gc();
                            if (curInfo.taintedObject != null) {
                                if (rightLeft == null)
                                    rightLeft = curInfo;
                                else if (previous.next != curInfo) {
                                    previous.next = curInfo;
                                    curInfo.prev = previous;
                                }
                                previous = curInfo;
                            }
                            else { // we can just set to null at evictIndex (lazy removal)
                                // A cleared entry frees its eviction slot, but only if that slot
                                // still holds this entry and was not already reused.
                                UNSAFE.compareAndSwapObject(
                                    evictQueue,
                                    traceInfoArrayBaseOffset + curInfo.evictIndex * traceInfoArrayIndexScale,
                                    curInfo, null);
                            }
                            curInfo = curInfo.next;
                        } while (curInfo != null);
                        
                        // make cache entry point to the first live traceInfo
                        if (rightLeft != list) {
                            // The CAS fails if a thread pushed a new head since the scan started.
                            // The old head then stays, and its cleared successors remain until a
                            // later pass.
                            UNSAFE.compareAndSwapObject(
                                traceCache,
                                traceInfoArrayBaseOffset + i * traceInfoArrayIndexScale,
                                list, rightLeft);
                        }
                        
                        // terminate the list after the last live entry, if any
                        if (previous != null && previous.next != null)
                            previous.next = null;
                    }
                    else {
                        curInfo = list;
                        do {
                            ++iterationCount;
                            ++listSize;
                            cleared += curInfo.gc();
                            curInfo = curInfo.next;
                        } while (curInfo != null);
                    }
                }
                
                // A list longer than the histogram grows the histogram to twice that length, so
                // the increment below stays in range.
                if (listSize >= listSizeCount.length)
                    listSizeCount = Arrays.copyOf(listSizeCount, listSize * 2);
                listSizeCount[listSize] += 1;
                
                // Work since the last yield counts both lists visited and entries walked, so long
                // lists make the collector yield sooner.
                int numberOfIterations = (i - iterationAtLastYield) + (iterationCount - iterationCountAtLastYield);
                if (numberOfIterations >= traceCollectorYield) {
                    ++yieldCount;
                    iterationAtLastYield = i;
                    iterationCountAtLastYield = iterationCount;
                    long yieldTimeStart = System.nanoTime();
                    try {
                        // A yield interval of 0 means yielding the processor without sleeping.
                        if (traceCollectorIntervalYield == 0)
                            Thread.yield();
                        else Thread.sleep(traceCollectorIntervalYield);
                    } catch (InterruptedException e) { /* simply return */ }
                    yieldTime += (System.nanoTime() - yieldTimeStart);
                }
            }
            runningFullGC = false;
            ++gcCount;
            long time = System.currentTimeMillis() - startTime;
            if (taintingOptions.logTraceCollector()) {
                logFullGC(listsScanned, iterationCount, cleared, yieldCount, yieldTime, time, listSizeCount);
            }
        }
        
        private void logFullGC(int listsScanned, int traceInfoScanned, int cleared, 
            int yieldCount, long yieldTime, long gcTime, int[] histogram)
        {
            // yieldTime is in nanoseconds; dividing by 1e6 gives milliseconds.
            String yeildTimeAs2Digits = String.format("%.2f", yieldTime/1e6f);
            
            StringBuilder sb = new StringBuilder(512);
            sb.append("Oceanic").append(" debug (LogTraceCollector): ");
            sb.append("full GC cycle ").append(gcCount).append(" for trace cache");
            sb.append(" completed in ").append(gcTime).append("ms over ").append(listsScanned).append(" lists; ");
            sb.append(traceInfoScanned).append(" traces scanned, ");
            sb.append(cleared).append(" traces ");
            if (runTraceCompaction)
                sb.append("compacted, ");
            else sb.append("cleared, ");
            sb.append(yieldCount).append(" voluntary yields totaling ").append(yeildTimeAs2Digits).append("ms.  Lists histogram:");
            
            sb.append("\n    null lists: ").append(histogram[0]);
            // Percentages are taken over all slots of the trace cache.
            float percent = (float) histogram[0] / (float) traceCacheCapacity * 100;
            sb.append(" (").append(String.format("%.0f", percent)).append("%)");
            
            for (int i = 1; i < histogram.length; ++i) {
                int size = histogram[i];
                if (size != 0) {
                    sb.append("\n    list size ").append(i).append(": ");
                    sb.append(size);
                    percent = (float) size / (float) traceCacheCapacity * 100;
                    sb.append(" (").append(String.format("%.0f", percent)).append("%)");
                }
            }
            System.out.println(sb);
        }
        
    }
    
}
