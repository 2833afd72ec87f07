package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * Taint store for {@link StringBuffer} and {@link StringBuilder} with a byte array value
 * field: the marked taint cache index is kept in the last bytes of that array.
 */
final class NoMetadataByteFieldTaintStore extends NoMetadataTaintStore {
	
	/**
	 * How many bytes this extra data needs.
	 */
	private static final int TAINTED_BYTE_ELEMENTS = 4;
	
	
	
	
	@Override
	final boolean isTainted(StringBuilder string) {
		return isTainted(string,
				StringInternals.isUtf16Coded(string),
				StringInternals.STRING_BUILDER_VALUE_OFFSET,
				StringInternals.STRING_BUILDER_COUNT_OFFSET);
	}
	
	@Override
	final boolean isTainted(StringBuffer string) {
		return isTainted(string,
				StringInternals.isUtf16Coded(string),
				StringInternals.STRING_BUFFER_VALUE_OFFSET,
				StringInternals.STRING_BUFFER_COUNT_OFFSET);
	}
	
	private static boolean isTainted(Object builderOrBuffer, boolean isUtf16, long valueOffset, long countOffset) {
		// A negative index means no mark was found. A mark can also point to a cache entry that no
		// longer exists, so the entry is checked as well.
		int cacheIndex = getCacheIndex(builderOrBuffer, isUtf16, valueOffset, countOffset);
		if (cacheIndex < 0) {
			return false;
		} else {
			return TaintCache.get(builderOrBuffer, cacheIndex) != null;
		}
	}
	
	
	
	
	@Override
	final void setTaintData(String string, TaintData[] metadata, boolean expensiveHashCode) {
		/* Write taint data in a TaintCache, then create hash code with a presence mark
		   and write it on the string (overriding previous hash code) */
		if (metadata != null) {
			// The mark bits are ORed over the cache index. The real hash code is kept in the cache
			// so that hashCode can still return it.
			int newHash = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(string, metadata, TaintTrampolineImpl.computeHashCode(string));
			writeHashCode(string, newHash, expensiveHashCode);
		} else {
			clearTaintData(string);
		}
		if (TaintDebugger.TEST_TAINTING) {
			testSetTaintData(string, metadata);
		}
	}
	
	private static void setTaintData(Object builderOrBuffer, boolean isUtf16, long valueOffset, long countOffset, TaintData[] metadata) {
		if (metadata != null) {
			// On a failed write the array is left as it was. The self-test is skipped then,
			// because it would report a mismatch.
			if (!writeChars(builderOrBuffer, isUtf16, valueOffset, countOffset, metadata)) {
				// Memory error
				return;
			}
		} else {
			clearTaintData(builderOrBuffer, isUtf16, valueOffset, countOffset);
		}
		
		if (TaintDebugger.TEST_TAINTING) {
			testSetTaintData(builderOrBuffer, isUtf16, valueOffset, countOffset, metadata);
		}
	}
	
	
	
	
	private void testSetTaintData(String string, TaintData[] stoppedMetadata) {
		TaintData[] metadata = getTaintData(string);
		if (metadata != stoppedMetadata) {
			BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
		}
	}
	
	private static void testSetTaintData(Object builderOrBuffer, boolean isUtf16, long valueOffset, long countOffset, TaintData[] stoppedMetadata) {
		TaintData[] metadata = getTaintData(builderOrBuffer,
				isUtf16, valueOffset, countOffset);
		if (metadata != stoppedMetadata) {
			BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
		}
	}
	
	
	
	
	/**
	 * Writes the marked cache index in the designated byte array, at the end.
	 *
	 * This method will make a copy of the byte array if it cannot accomodate for the new
	 * bytes. Field to which write the new byte array has to be passed on as
	 * valueOffset: copying the array is the only way to resize it, and then the new
	 * array has to be written back in that field.
	 *
	 * If memory allocation is not possible, the byte array will not be modified.
	 *
	 * @param builderOrBuffer StringBuilder or StringBuffer to modify
	 * @param isUtf16 if coder field is coded in utf16
	 * @param valueOffset offset for value field
	 * @param countOffset offset for count field
	 * @param metadata taint data for referencing its cache position in this new write
	 * @return if data was written or not
	 */
	private static boolean writeChars(Object builderOrBuffer, boolean isUtf16, long valueOffset, long countOffset,
	                                  TaintData[] metadata) {
		byte[] value = (byte[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
		// The index is written into the last four bytes of the array's spare capacity. It is never
		// written inside the used characters.
		int writeIndex = value.length - TAINTED_BYTE_ELEMENTS;
		int count = UnsafeUtils.getInt(builderOrBuffer, countOffset);
		if (isUtf16) {
			// count is a number of chars. In UTF-16 each char takes two bytes, so it is doubled to
			// get bytes.
			count <<= 1;
		}
		// The spare capacity cannot hold four bytes past the content, so the array has to grow
		// first.
		if (writeIndex < count) {
			value = resizeForTaintData(value, builderOrBuffer, valueOffset);
			if (value == null) {
				// Memory error
				return false;
			}
			// The tail position moves because the array was replaced by a longer copy.
			writeIndex = value.length - TAINTED_BYTE_ELEMENTS;
		}
		// Write taint data
		int cacheIndex = MAGIC_32_BIT_MASK | TaintCache.add(builderOrBuffer, metadata);
		// The bytes are stored most significant first. For 0xFFF00007 this gives FF F0 00 07, and
		// getCacheIndex reads them in that same order.
		value[writeIndex] = (byte) ((cacheIndex >>> 24) & 0xFF);
		value[writeIndex + 1] = (byte) ((cacheIndex >>> 16) & 0xFF);
		value[writeIndex + 2] = (byte) ((cacheIndex >>> 8) & 0xFF);
		value[writeIndex + 3] = (byte) (cacheIndex >>> 0 & 0xFF);
		
		return true;
	}
	
	/**
	 * Undo what {@link #setTaintData(Object, boolean, long, long, TaintData[])} does by
	 * clearing the cache entry the object refers to.
	 *
	 * @param builderOrBuffer object to reset
	 */
	private static void clearTaintData(Object builderOrBuffer, boolean isUtf16, long valueOffset, long countOffset) {
		int cacheIndex = getCacheIndex(builderOrBuffer, isUtf16, valueOffset, countOffset);
		if (cacheIndex >= 0) {
			TaintCache cache = TaintCache.get(builderOrBuffer, cacheIndex);
			if (cache != null) {
				cache.clear();
			}
		}
	}
	
	private static byte[] resizeForTaintData(byte[] value,
	                                         Object builderOrBuffer,
	                                         long valueOffset) {
		// Growth example: a length of 100 becomes 100 + 100 + 4 = 204. A length of 2000 becomes
		// 2000 + 512 + 4 = 2516.
		int newCapacity = value.length;
		// Grow by up to 512 elements plus room for the taint data
		newCapacity += Math.min(newCapacity, 512) + TAINTED_BYTE_ELEMENTS;
		// A sum past Integer.MAX_VALUE wraps to a negative number, so a value that is not positive
		// means overflow.
		if (newCapacity > 0) {
			value = Arrays.copyOf(value, newCapacity);
			// The new array must be stored back into the builder's field, or the written index
			// would be lost.
			UnsafeUtils.putObject(builderOrBuffer, valueOffset, value);
			return value;
		} else {
			// Integer overflow
			return null;
		}
	}
	
	@Override
	final void setTaintData(StringBuilder string, TaintData[] metadata) {
		setTaintData(string,
				StringInternals.isUtf16Coded(string),
				StringInternals.STRING_BUILDER_VALUE_OFFSET,
				StringInternals.STRING_BUILDER_COUNT_OFFSET,
				metadata);
	}
	
	@Override
	final void setTaintData(StringBuffer string, TaintData[] metadata) {
		setTaintData(string,
				StringInternals.isUtf16Coded(string),
				StringInternals.STRING_BUFFER_VALUE_OFFSET,
				StringInternals.STRING_BUFFER_COUNT_OFFSET,
				metadata);
	}
	
	
	
	
	/**
	 * Reads the last TAINTED_BYTE_ELEMENTS bytes in the byte array to obtain the TaintCache
	 * index if the object is considered tainted.
	 *
	 * The first of those bytes, with all bits set, is used as mark.
	 *
	 * Returns NOT_TAINTED_INDEX if no taint data is associated with this object.
	 */
	private static int getCacheIndex(Object builderOrBuffer, boolean isUtf16, long valueOffset, long countOffset) {
		byte[] value = (byte[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
		int count = UnsafeUtils.getInt(builderOrBuffer, countOffset);
		if (isUtf16) {
			count <<= 1;
		}
		int readIndex;
		// If the tail overlaps the used content, those bytes are text rather than a mark, so the
		// object counts as untainted.
		if ((readIndex = value.length - TAINTED_BYTE_ELEMENTS) >= count) {
			int bit;
			// The first byte must have all 8 mark bits set.
			if ((((bit = value[readIndex]) & MAGIC_8_BIT_MASK) == MAGIC_8_BIT_MASK)) {
				// The first two bytes are joined into 16 bits. Only their low 4 bits survive, and
				// they become bits 16 to 19 of the index.
				bit = ((bit & 0xFF) << 8) + (value[readIndex + 1] & 0xFF);
				return ((bit & MAGIC_16_BIT_MASK_INVERSE) << 16)
					+ ((value[readIndex + 2] & 0xFF) << 8)
					+ (value[readIndex + 3] & 0xFF);
			}
		}
		return NOT_TAINTED_INDEX;
	}
	
	@Override
	final TaintData[] getTaintData(StringBuilder string) {
		return getTaintData(string,
				StringInternals.isUtf16Coded(string),
				StringInternals.STRING_BUILDER_VALUE_OFFSET,
				StringInternals.STRING_BUILDER_COUNT_OFFSET);
	}
	
	@Override
	final TaintData[] getTaintData(StringBuffer string) {
		return getTaintData(string,
				StringInternals.isUtf16Coded(string),
				StringInternals.STRING_BUFFER_VALUE_OFFSET,
				StringInternals.STRING_BUFFER_COUNT_OFFSET);
	}
	
	private static TaintData[] getTaintData(Object builderOrBuffer, boolean isUtf16, long valueOffset, long countOffset) {
		int cacheIndex = getCacheIndex(builderOrBuffer, isUtf16, valueOffset, countOffset);
		if (cacheIndex >= 0) {
			TaintCache ref = TaintCache.get(builderOrBuffer, cacheIndex);
			if (ref != null) {
				return ref.metadata;
			}
		}
		return null;
	}
}
