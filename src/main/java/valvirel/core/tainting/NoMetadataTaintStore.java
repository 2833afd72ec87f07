package valvirel.core.tainting;

import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * Taint store that keeps a marked TaintCache index in the hash field of tainted strings:
 * the 12 most significant bits hold the mark, the remaining bits hold the cache index.
 * Arrays are never tainted by this store.
 */
abstract class NoMetadataTaintStore extends TaintStore {
	
	/**
	 * Magic number used to set a 12 bits value in the highest bits of an integer.
	 */
	private static final int MAGIC_NUMBER = Integer.parseInt("111111111111", 2);
	/**
	 * 32 bit mask used for two operations: setting the hash code mark on the first 12 bits, and
	 * testing the same mark in a {@link String}'s hash code.
	 */
	static final int MAGIC_32_BIT_MASK = MAGIC_NUMBER << 20;
	/**
	 * 32 bit mask used to keep the 20 least significant bits of an integer.
	 */
	private static final int MAGIC_32_BIT_MASK_INVERSE = ~MAGIC_32_BIT_MASK;
	/**
	 * 16 bit mask used to set the first 12 bits of a short integer to ones.
	 */
	static final int MAGIC_16_BIT_MASK = MAGIC_NUMBER << 4;
	/**
	 * 16 bit mask used to keep the 4 least significant bits of a short integer.
	 */
	static final int MAGIC_16_BIT_MASK_INVERSE = ~MAGIC_16_BIT_MASK;
	/**
	 * 8 bit mask used to test the part of the mark held in a single byte.
	 */
	static final int MAGIC_8_BIT_MASK = MAGIC_NUMBER >> 4;
	
	
	
	
	/**
	 * Evaluates if an hashcode is a marked one. If so, it extract its cache index and returns it.
	 *
	 * @param string String to examine
	 * @return String's TaintCache index, or -1 if it's safe to assume it's not tainted
	 */
	private static int getCacheIndex(String string) {
		/* Extract bits representing taint data reference and check if the mark is present */
		int hash = UnsafeUtils.getInt(string, StringInternals.STRING_HASH_OFFSET);
		// All 12 top bits must be set. A hash code with any of them clear is taken as a real,
		// unmarked hash.
		if ((hash & MAGIC_32_BIT_MASK) != MAGIC_32_BIT_MASK) {
			return -1;
		}
		// This keeps the low 20 bits, so a cache index above 0xFFFFF cannot be represented.
		return hash & MAGIC_32_BIT_MASK_INVERSE;
	}
	
	
	
	
	@Override
	final boolean isStoreUsingObjectHeaderTracing() {
		return false;
	}
	
	@Override
	final boolean isStringHashcodeTainted() {
		return true;
	}
	
	@Override
	final boolean isUsingCapacityExpansion() {
		return true;
	}
	
	/**
	 * Looks up the {@link TaintCache} referenced by the marked hash code and returns the real
	 * hash code stored there. If there is none, the real hash code is computed and written back.
	 *
	 * @param string String to process
	 * @param approxHash marked hash code currently stored in the string
	 * @return real String hash code
	 */
	@Override
	final int hashCode(String string, int approxHash) {
		// The marked hash code carries the cache index in its low 20 bits.
		TaintCache cache = TaintCache.get(string, approxHash & MAGIC_32_BIT_MASK_INVERSE);
		if (cache != null) {
			return cache.getHashCode();
		}
		return resetHashCode(string, approxHash);
	}
	
	private static int resetHashCode(String string, int approxHash) {
		// Compute real hash code
		int realHash = TaintTrampolineImpl.computeHashCode(string);
		// The write is skipped when the computed value already equals the stored one.
		if (realHash != approxHash) {
			// Restore the real hash code
			writeHashCode(string, realHash, true);
		}
		
		return realHash;
	}
	
	/**
	 * Returns if the string's hash code refers to taint data in the {@link TaintCache}.
	 *
	 * @param string String to test
	 * @return if string is tainted
	 */
	@Override
	final boolean isTainted(String string) {
		int cacheIndex = getCacheIndex(string);
		if (cacheIndex < 0) {
			return false;
		} else {
			// The mark alone is not enough. A real hash code can also have its top 12 bits set, so
			// the cache entry must exist.
			return TaintCache.get(string, cacheIndex) != null;
		}
	}
	
	
	
	
	/**
	 * Writes hash code using either a volatile write, or a compare and swap that only writes
	 * if the string's hash field is still zero.
	 *
	 * @param string String on which to write hash code
	 * @param hashCode new hash code
	 * @param expensive if an already present hash code may be overwritten
	 */
	static void writeHashCode(String string, int hashCode, boolean expensive) {
		if (expensive) {
			UnsafeUtils.putIntVolatile(string, StringInternals.STRING_HASH_OFFSET, hashCode);
		} else {
			// The compare-and-swap writes only over 0, the unset hash value. A hash already
			// computed is left untouched.
			UnsafeUtils.compareAndSwapInt(string, StringInternals.STRING_HASH_OFFSET, 0, hashCode);
		}
	}
	
	@Override
	final void setTaintData(byte[] array, TaintData[] metadata) {
	}
	
	@Override
	final void updateTaintData(byte[] source, int sourceOffset, TaintData[] destination, int destinationOffset, int arrayLength) {
	}
	
	@Override
	final void setTaintData(char[] array, TaintData[] metadata) {
	}
	
	@Override
	final void updateTaintData(char[] source, int sourceOffset, TaintData[] destination, int destinationOffset, int arrayLength) {
	}
	
	
	
	
	static void clearTaintData(String string) {
		int cacheIndex = getCacheIndex(string);
		if (cacheIndex >= 0) {
			TaintCache cache = TaintCache.get(string, cacheIndex);
			if (cache != null) {
				cache.clear();
			}
		}
		// This always rewrites the real hash code, even when no mark was found. That removes any
		// leftover mark.
		writeHashCode(string, TaintTrampolineImpl.computeHashCode(string), true);
	}
	
	
	
	
	@Override
	final TaintData[] getTaintData(String string) {
		int cacheIndex = getCacheIndex(string);
		if (cacheIndex >= 0) {
			TaintCache ref = TaintCache.get(string, cacheIndex);
			if (ref != null) {
				return ref.metadata;
			}
		}
		return null;
	}
	
	@Override
	final boolean isTainted(byte[] array) {
		return false;
	}
	
	@Override
	final TaintData[] getTaintData(byte[] array) {
		return null;
	}
	
	@Override
	final boolean isTainted(char[] array) {
		return false;
	}
	
	@Override
	final TaintData[] getTaintData(char[] array) {
		return null;
	}
}
