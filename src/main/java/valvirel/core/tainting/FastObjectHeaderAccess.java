package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Reads JVM object headers to check whether an object may have been hashed without calling
 * {@link System#identityHashCode(Object)}.
 */
public final class FastObjectHeaderAccess
{
    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;

    // hash code bits of the object header
    private static final long OPENJDK_HASH_CODE_MASK_32BIT = 0x00000000FFFFFF80L;
    private static final long OPENJDK_HASH_CODE_MASK_64BIT = 0x0000007FFFFFFF00L;

    private static final long NO_HASH_CODE_MASK = 0L;

    /**
     * Mutable and public; zero means no fast header check, and any other value holds the header
     * bits for the identity hash.
     */
    public static long hashCodeMask = NO_HASH_CODE_MASK;
    static {
        // setup defaults
        final int size = UnsafeUtils.addressSize();
        // Other address sizes keep the zero mask.
        if(size == 4) {
            hashCodeMask = OPENJDK_HASH_CODE_MASK_32BIT;
        }
        if(size == 8) {
            hashCodeMask = OPENJDK_HASH_CODE_MASK_64BIT;
        }
    }

    public static void setHashCodeMask(FixedOptionValue<Boolean> detectFastObjectHeaderAccess) {
        // detect the mask only if requested
        if(detectFastObjectHeaderAccess.getValue()) {
            hashCodeMask = detectHashCodeMask();
        }
    }

    static void verifyInitialization() {
        if(!checkFastAccess(FastObjectHeaderAccess.hashCodeMask)) {
            FastObjectHeaderAccess.hashCodeMask = NO_HASH_CODE_MASK;
        }
    }

    static boolean wasInitializationSuccessful() {
        // a zero mask means fast header access is disabled
        return FastObjectHeaderAccess.hashCodeMask != NO_HASH_CODE_MASK;
    }

    /**
     * ORs the changed bits from 100 fresh objects, so every bit the hash can set is covered even
     * when some hashes leave bits clear.
     */
    private static long detectHashCodeMask() {
    		long diffMask = 0L;
            for(int i = 0; i < 100; i++) {
            		long nextMask = computeHashCodeMask();
            		diffMask |= nextMask;
            }
            return diffMask;
    }
    
    private static long computeHashCodeMask() {
            // a fresh object has not been hashed yet
            Object testObject = new Object();
            // Reads the first 8 bytes of the object, the mark word, from offset 0.
            long beforeHeader = UNSAFE.getLong(testObject, 0L);
            System.identityHashCode(testObject);
            long afterHeader = UNSAFE.getLong(testObject, 0L);
            long diffMask = beforeHeader ^ afterHeader;
            return diffMask;
    }

    /**
     * The fresh object's masked bits must be zero before hashing, nonzero after, and shifted down
     * they must equal identityHashCode.
     */
    private static boolean checkFastAccess(final long hashCodeMask) {
        // warn if auto-detection disagrees with the mask in use
        if(detectHashCodeMask() != hashCodeMask) {
            ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.USE_FAST_OBJECT_HEADER_ACCESS, "header auto-detection FAILED");
        }

        // a fresh object has not been hashed yet
        Object testObject = new Object();

        long beforeHeader = UNSAFE.getLong(testObject, 0L);
        // The pre-hash check comes first, since identityHashCode writes the hash into the header.
        if((beforeHeader & hashCodeMask) != 0L) {
            ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.USE_FAST_OBJECT_HEADER_ACCESS, "zero header error; fast header access will be DISABLED");
            return false;
        }

        final int systemHashCode = System.identityHashCode(testObject);

        long afterHeader = UNSAFE.getLong(testObject, 0L);
        if((afterHeader & hashCodeMask) == 0L) {
            ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.USE_FAST_OBJECT_HEADER_ACCESS, "non-zero header error; fast header access will be DISABLED");
            return false;
        }

        // e.g. the 64-bit mask has 8 trailing zeros, so shifting right by 8 turns the masked bits
        // into the hash value.
        final int trailingZeros = Long.numberOfTrailingZeros(hashCodeMask);
        final long headerHashCode = (afterHeader & hashCodeMask) >>> trailingZeros;

        // verify hash code
        if(systemHashCode != headerHashCode) {
            ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.USE_FAST_OBJECT_HEADER_ACCESS, "header error; fast header access will be DISABLED");
            return false;
        }
        return true;
    }


    /**
     * Checks whether an object appears to have been hashed.
     * May report true for an object that was never hashed; returns false only when
     * no hash code bits are set in the header.
     */
    static boolean isMaybeHashed(Object object) {
        // return:
        //  true if not null,  mask is not reliable or there is a hashcode present
        //  false if the hashcode is sure to be absent
        final long mask = FastObjectHeaderAccess.hashCodeMask;
        // With a zero mask every non-null object counts as maybe hashed.
        return object != null && (mask == NO_HASH_CODE_MASK || (mask & UNSAFE.getLong(object, 0L)) != 0L);
    }
}
