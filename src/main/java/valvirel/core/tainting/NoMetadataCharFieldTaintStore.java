package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * Taint store for {@link StringBuffer} and {@link StringBuilder} with a char array value
 * field: the marked taint cache index is kept in the last chars of that array.
 */
final class NoMetadataCharFieldTaintStore extends NoMetadataTaintStore {
	
	/**
	 * How many characters this extra data needs.
	 */
	private static final int TAINTED_CHAR_ELEMENTS = 2;
	
	
	
	
	@Override
	final boolean isTainted(StringBuilder string) {
		return isTainted(string, StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET);
	}
	
	@Override
	final boolean isTainted(StringBuffer string) {
		return isTainted(string, StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET);
	}
	
	private static boolean isTainted(Object builderOrBuffer, long valueOffset, long countOffset) {
		int cacheIndex = getCacheIndex(builderOrBuffer, valueOffset, countOffset);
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
			int newHash = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(string, metadata, TaintTrampolineImpl.computeHashCode(string));
			writeHashCode(string, newHash, expensiveHashCode);
		} else {
			clearTaintData(string);
		}
	}
	
	private static void setTaintData(Object builderOrBuffer, long valueOffset, long countOffset, TaintData[] metadata) {
		if (metadata != null) {
			if (!writeChars(builderOrBuffer, valueOffset, countOffset, metadata)) {
				// Memory error
				return;
			}
		} else {
			clearTaintData(builderOrBuffer, valueOffset, countOffset);
		}
		
		if (TaintDebugger.TEST_TAINTING) {
			testSetTaintData(builderOrBuffer, valueOffset, countOffset, metadata);
		}
	}
	
	
	
	
	private static void testSetTaintData(Object builderOrBuffer, long valueOffset, long countOffset, TaintData[] stoppedMetadata) {
		TaintData[] metadata = getTaintData(builderOrBuffer, valueOffset, countOffset);
		if (metadata != stoppedMetadata) {
			BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
		}
	}
	
	
	
	
	/**
	 * Writes chars in the designated char array, at the end.
	 *
	 * This method will make a copy of the char array if it cannot accomodate for new
	 * chars. Field to which write the new char array has to be passed on as
	 * valueOffset: copying the array is the only way to resize it, and then the new
	 * array has to be written back in that field.
	 *
	 * If memory allocation is not possible, the char array will not be modified.
	 *
	 * @param builderOrBuffer StringBuilder or StringBuffer to modify
	 * @param valueOffset offset for value field
	 * @param countOffset offset for count field
	 * @param metadata taint data for referencing its cache position in this new write
	 * @return if data was written or not
	 */
	private static boolean writeChars(Object builderOrBuffer, long valueOffset, long countOffset,
	                                  TaintData[] metadata) {
		char[] value = (char[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
		// Two chars hold the 32-bit marked index. The high half goes in the first char and the low
		// half in the second.
		int writeIndex = value.length - TAINTED_CHAR_ELEMENTS;
		// The last two chars must lie beyond count, so that the stored text is never overwritten.
		if (writeIndex < UnsafeUtils.getInt(builderOrBuffer, countOffset)) {
			value = resizeForTaintData(value, builderOrBuffer, valueOffset);
			if (value == null) {
				// Memory error
				return false;
			}
			writeIndex = value.length - TAINTED_CHAR_ELEMENTS;
		}
		// Write taint data
		int cacheIndex = MAGIC_32_BIT_MASK | TaintCache.add(builderOrBuffer, metadata);
		value[writeIndex] = (char) (cacheIndex >>> 16);
		// The (char) cast keeps only the low 16 bits of the index.
		value[writeIndex + 1] = (char) (cacheIndex);
		
		return true;
	}
	
	/**
	 * Undo what {@link #setTaintData(Object, long, long, TaintData[])} does by clearing the
	 * cache entry the object refers to.
	 *
	 * @param builderOrBuffer object to reset
	 */
	private static void clearTaintData(Object builderOrBuffer, long valueOffset, long countOffset) {
		int cacheIndex = getCacheIndex(builderOrBuffer, valueOffset, countOffset);
		if (cacheIndex >= 0) {
			TaintCache cache = TaintCache.get(builderOrBuffer, cacheIndex);
			if (cache != null) {
				cache.clear();
			}
		}
	}
	
	private static char[] resizeForTaintData(char[] value,
	                                         Object builderOrBuffer,
	                                         long valueOffset) {
		int newCapacity = value.length;
		// Grow by up to 512 elements plus room for the taint data
		newCapacity += Math.min(newCapacity, 512) + TAINTED_CHAR_ELEMENTS;
		// A value that is not positive means the int sum overflowed. The builder is left
		// unchanged.
		if (newCapacity > 0) {
			value = Arrays.copyOf(value, newCapacity);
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
				StringInternals.STRING_BUILDER_VALUE_OFFSET,
				StringInternals.STRING_BUILDER_COUNT_OFFSET,
				metadata);
	}
	
	@Override
	final void setTaintData(StringBuffer string, TaintData[] metadata) {
		setTaintData(string,
				StringInternals.STRING_BUFFER_VALUE_OFFSET,
				StringInternals.STRING_BUFFER_COUNT_OFFSET,
				metadata);
	}
	
	
	
	
	/**
	 * Reads the last TAINTED_CHAR_ELEMENTS characters in the char array to
	 * obtain the TaintCache index if the object is considered tainted.
	 *
	 * The 12 most significant bits of the first of those chars are used as mark.
	 *
	 * Returns NOT_TAINTED_INDEX if no taint data is associated with this object.
	 */
	private static int getCacheIndex(Object builderOrBuffer, long valueOffset, long countOffset) {
		char[] value = (char[]) UnsafeUtils.getObject(builderOrBuffer, valueOffset);
		int readIndex;
		int bit;
		// The tail is read only when it sits fully past count. Otherwise those chars are real
		// text.
		if ((readIndex = value.length - TAINTED_CHAR_ELEMENTS) >= UnsafeUtils.getInt(builderOrBuffer, countOffset)) {
			// The top 12 bits of the first char hold the mark. Its low 4 bits are the high bits of
			// the index.
			if (((bit = value[readIndex]) & MAGIC_16_BIT_MASK) == MAGIC_16_BIT_MASK) {
				return ((bit & MAGIC_16_BIT_MASK_INVERSE) << 16)
					+ value[readIndex + 1];
			}
		}
		return NOT_TAINTED_INDEX;
	}
	
	@Override
	final TaintData[] getTaintData(StringBuilder string) {
		return getTaintData(string, StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET);
	}
	
	@Override
	final TaintData[] getTaintData(StringBuffer string) {
		return getTaintData(string, StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET);
	}
	
	private static TaintData[] getTaintData(Object builderOrBuffer, long valueOffset, long countOffset) {
		int cacheIndex = getCacheIndex(builderOrBuffer, valueOffset, countOffset);
		if (cacheIndex >= 0) {
			TaintCache ref = TaintCache.get(builderOrBuffer, cacheIndex);
			if (ref != null) {
				return ref.metadata;
			}
		}
		return null;
	}
}
