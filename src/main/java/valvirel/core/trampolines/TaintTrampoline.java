/*
 * Routes string taint tracking through one active subclass instance. Its static entry points run
 * cheap checks and then pass work to the abstract *Impl methods on the shared impl. The fast
 * filter reads each object's header word through Unsafe and masks it with a value taken from
 * InitTrampoline; when that mask is zero, every non-null object counts as maybe tainted. Builder
 * and buffer arrays keep trailing elements for a taint marker (two chars or four bytes), and the
 * capacity checks subtract these before asking the subclass to grow. InitTrampoline.impl must be
 * set before this class initializes, and a subclass must be constructed before any entry point
 * runs.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.InvokeHookFor;

import sun.misc.Unsafe;

/**
 *  A trampoline for string taint tracking
 */
public abstract class TaintTrampoline extends BootstrapTrampoline {
	/**
	 * The class name in slash-separated internal form, here
	 * "valvirel/core/trampolines/TaintTrampoline".
	 */
	public static final String SLASH_NAME = TaintTrampoline.class.getName().replace('.', '/');

	/**
	 * Read once from InitTrampoline.impl during class initialization, so InitTrampoline.impl must
	 * already be set at that point; it decides whether the header-word fast check is active.
	 */
	static final boolean IS_USING_OBJECT_HEADER_TRACING = InitTrampoline.impl.isUsingObjectHeaderTracing();
	private static final long FAST_HASH_CODE_MASK;

	static
	{
		// Zero when header tracing is off. isMaybeTainted treats a zero mask as unable to rule
		// anything out, so every non-null object then goes on to the exact check.
		FAST_HASH_CODE_MASK = IS_USING_OBJECT_HEADER_TRACING ? InitTrampoline.impl.getFastHashCodeMask() : 0;
	}

	/**
	 * Count of char elements kept at the end of a builder's char array for the taint marker. The
	 * marker is read at index length - 2, and capacity checks treat only length - 2 chars as
	 * usable room.
	 */
	protected static final int TAINTED_CHAR_ELEMENTS = 2;
	/**
	 * Byte counterpart: four trailing bytes. The marker is read at index length - 4, and inflate
	 * copies all four bytes.
	 */
	protected static final int TAINTED_BYTE_ELEMENTS = 4;

	/**
	 * Held for == comparisons in the dispatch hooks. String, StringBuilder and StringBuffer are
	 * final classes, so an exact-class match covers every instance of them.
	 */
	protected static final Class STRING_CLASS;
	protected static final Class STRING_BUILDER_CLASS;
	protected static final Class STRING_BUFFER_CLASS;

	static
	{
		STRING_CLASS = String.class;
		STRING_BUILDER_CLASS = StringBuilder.class;
		STRING_BUFFER_CLASS = StringBuffer.class;
	}

	/**
	 * Used only for raw reads of the object header at offset 0 in the isMaybeTainted methods.
	 */
	private static final Unsafe UNSAFE = (Unsafe) InitTrampoline.impl.getUnsafe();

	private static final int MAX_BOOLEAN_SIZE = 5; // "false"
	/**
	 * Equals 11, the length of "-2147483648"; the minimum value is the longer one because of its
	 * sign.
	 */
	private static final int MAX_INT_SIZE = Math.max(String.valueOf(Integer.MIN_VALUE).length(), String.valueOf(Integer.MAX_VALUE).length());
	/**
	 * Equals 20, the length of "-9223372036854775808".
	 */
	private static final int MAX_LONG_SIZE = Math.max(String.valueOf(Long.MIN_VALUE).length(), String.valueOf(Long.MAX_VALUE).length());
	/**
	 * The negated MIN_NORMAL ("-1.17549435E-38", 15 chars) and negated MAX_VALUE ("-3.4028235E38",
	 * 13 chars) are measured here, so this is 15.
	 */
	private static final int MAX_FLOAT_SIZE = Math.max(String.valueOf(-Float.MIN_NORMAL).length(), String.valueOf(-Float.MAX_VALUE).length());
	/**
	 * The negated MIN_NORMAL ("-2.2250738585072014E-308", 24 chars) and negated MAX_VALUE
	 * ("-1.7976931348623157E308", 23 chars) are measured here, so this is 24.
	 */
	private static final int MAX_DOUBLE_SIZE = Math.max(String.valueOf(-Double.MIN_NORMAL).length(), String.valueOf(-Double.MAX_VALUE).length());

	/**
	 * Set from the first constructed instance, together with the masks below.
	 */
	protected static boolean TEST_TAINTING;

	/**
	 * The active implementation that every static entry point delegates to. It stays null until a
	 * subclass is constructed, so entry points that reach impl before then throw
	 * NullPointerException.
	 */
	static TaintTrampoline impl;
	/**
	 * Bits that, when all set in a String's cached hash value, mark that string as tainted; see
	 * hashCode.
	 */
	private static int HASH_CODE_MASK;
	/**
	 * Bits that must all be set in the char at index length - 2 for a char buffer to count as
	 * carrying the taint marker.
	 */
	private static int CHAR_ELEMENT_MASK;
	/**
	 * Bits that must all be set in the byte at index length - 4 for a byte buffer to count as
	 * carrying the taint marker.
	 */
	private static int BYTE_ELEMENT_MASK;

	protected TaintTrampoline(int hashCodeMask, int charElementMask, int byteElementMask, boolean testTainting) {
		// Only the first instance becomes the active implementation.
		if (impl == null) {
			// Later instances are still built, but they leave impl, the masks and TEST_TAINTING
			// untouched. Whichever subclass is constructed first fixes the behaviour of every
			// static method.
			impl = this;
			HASH_CODE_MASK = hashCodeMask;
			CHAR_ELEMENT_MASK = charElementMask;
			BYTE_ELEMENT_MASK = byteElementMask;
			TEST_TAINTING = testTainting;
		}
	}

	protected abstract int hashCodeImpl(String s);

	/**
	 * Receives the raw cached value; hashCode calls it only when all HASH_CODE_MASK bits are set,
	 * while maskedHashCode calls it for every value.
	 */
	protected abstract int taintedHashCode(String string, int cachedHashCode);

	public static int maskedHashCode(String string, int cachedHashCode) {
		// Skips the mask test in hashCode and always takes the tainted path, even for a zero or
		// untainted cached value.
		return impl.taintedHashCode(string, cachedHashCode);
	}

	public static int hashCode(String string, int cachedHashCode) {
		// With a mask of 0x3 as an example, a cached 0x12 has only bit 1 of the mask set, so it is
		// treated as untainted and returned as is. A cached 0x13 has both bits set and goes to
		// taintedHashCode.
		if ((cachedHashCode & HASH_CODE_MASK) != HASH_CODE_MASK) {
			// Not tainted.
			if (cachedHashCode == 0) {
				// A zero cached value means no hash was stored, so it is computed now. A string
				// whose real hash is zero is recomputed on every call.
				return impl.hashCodeImpl(string);
			}

			return cachedHashCode;
		}

		// Tainted.
		return impl.taintedHashCode(string, cachedHashCode);
	}

	/**
	 * A true result only means the exact check is still needed. False comes back only for null, or
	 * when the header word shares no bit with an active mask.
	 */
	static boolean isMaybeTainted(Object object) {
		if (object != null) {
			final long mask = FAST_HASH_CODE_MASK;

			// getLong at offset 0 reads the first eight bytes of the object, its header; any
			// single mask bit set there is enough to report maybe tainted.
			if (mask == 0 || (mask & UNSAFE.getLong(object, 0L)) != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Two-object form: it returns false only when the mask is active and each argument is either
	 * null or has no mask bit in its header. Unlike the single form, two nulls give true when the
	 * mask is zero.
	 */
	static boolean isMaybeTainted(Object a, Object b) {
		final long mask = FAST_HASH_CODE_MASK;

		if (mask != 0) {
			if ((a == null || (mask & UNSAFE.getLong(a, 0L)) == 0) && (b == null || (mask & UNSAFE.getLong(b, 0L)) == 0)) {
				return false;
			}
		}

		return true;
	}

	//
	//	APIs for StringBuilder and StringBuffer
	//

	private static int stringLength(CharSequence input) {
		// A null input is appended as the four characters "null", so it counts as length 4 when
		// sizing.
		return input != null ? input.length() : 4 /* "null" */;
	}

	/**
	 * Arrays shorter than two elements cannot hold the marker and report false without reading
	 * anything.
	 */
	private static boolean hasCharElementMask(char[] buffer) {
		final int length = buffer.length;

		if (length >= TAINTED_CHAR_ELEMENTS && (buffer[length - TAINTED_CHAR_ELEMENTS] & CHAR_ELEMENT_MASK) == CHAR_ELEMENT_MASK) {
			return true;
		}

		return false;
	}

	/**
	 *  Grows the buffer through the implementation when it is empty, or when it carries the
	 *	taint marker and lacks room for the requested capacity.
	 *
	 */
	public static void expandCapacity(int minimumCapacity, Object thisBuilderOrBuffer, char[] thisBufferValue) {
		// Non-positive capacities are ignored. This includes sums in the ensureCapacity callers
		// that overflowed past Integer.MAX_VALUE and wrapped negative.
		if (minimumCapacity > 0) {
			final int length = thisBufferValue.length;
			// && binds before ||, so an empty array always grows, while a non-empty one needs both
			// a shortfall and the marker. With length 18 the room is 16, so a marked array grows
			// for minimumCapacity 17 but not for 16. Unmarked arrays are never grown here.
			if (length == 0 || (minimumCapacity > (length - TAINTED_CHAR_ELEMENTS)) && hasCharElementMask(thisBufferValue)) {
				impl.expandCapacityImpl(thisBuilderOrBuffer, thisBufferValue, minimumCapacity);
			}
		}
	}

	public static void ensureCapacity(String input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		// Adds the most chars the append can add to thisCount and asks expandCapacity for that
		// total; for a null String the total is thisCount + 4.
		expandCapacity(thisCount + stringLength(input), thisBuilderOrBuffer, thisBufferValue);
	}
	public static void ensureCapacity(CharSequence input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		expandCapacity(thisCount + stringLength(input), thisBuilderOrBuffer, thisBufferValue);
	}
	public static void ensureCapacity(CharSequence input, int start, int end, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		// Empty or out-of-range [start, end) ranges request nothing. With a null input, end is
		// checked against 4, the length of "null".
		if (start >= 0 && start < end && end <= stringLength(input)) {
			expandCapacity(thisCount + (end - start), thisBuilderOrBuffer, thisBufferValue);
		}
	}
	public static void ensureCapacity(char[] input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (input != null) {
			// A null array requests nothing.
			expandCapacity(thisCount + input.length, thisBuilderOrBuffer, thisBufferValue);
		}
	}
	public static void ensureCapacity(char[] input, int offset, int length, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		// Skips a null array, a negative offset, a zero or negative length, and any range that
		// runs past the end of the array.
		if (input != null && offset >= 0 && length > 0 && offset + length <= input.length) {
			expandCapacity(thisCount + length, thisBuilderOrBuffer, thisBufferValue);
		}
	}

	public static void ensureCapacity(boolean input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		// Fixed-width values are sized by the longest text they can print as, so the bound holds
		// for any value. For example, thisCount 10 plus a boolean asks for 15, and thisCount 10
		// plus an int asks for 21.
		expandCapacity(thisCount + MAX_BOOLEAN_SIZE, thisBuilderOrBuffer, thisBufferValue);
	}
	public static void ensureCapacity(char input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		// A single char always adds exactly one element.
		expandCapacity(thisCount + 1, thisBuilderOrBuffer, thisBufferValue);
	}
	public static void ensureCapacity(int input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		expandCapacity(thisCount + MAX_INT_SIZE, thisBuilderOrBuffer, thisBufferValue);
	}
	public static void ensureCapacity(long input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		expandCapacity(thisCount + MAX_LONG_SIZE, thisBuilderOrBuffer, thisBufferValue);
	}
	public static void ensureCapacity(float input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		// Float and double use the negated lengths worked out above, 15 and 24, as their worst
		// cases.
		expandCapacity(thisCount + MAX_FLOAT_SIZE, thisBuilderOrBuffer, thisBufferValue);
	}
	public static void ensureCapacity(double input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		expandCapacity(thisCount + MAX_DOUBLE_SIZE, thisBuilderOrBuffer, thisBufferValue);
	}

	public static void ensureCapacity(int dstOffset, String input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		// Insert forms: dstOffset must lie in [0, thisCount], where thisCount itself means
		// inserting at the end. Outside that range no growth is requested. Inside it, the size is
		// computed exactly as the matching append form does.
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, CharSequence input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, CharSequence input, int start, int end, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, start, end, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, char[] input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, char[] input, int offset, int length, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		// The range test subtracts instead of adding, so a large offset plus length cannot wrap
		// around before the append form repeats its own check.
		if (dstOffset >= 0 && dstOffset <= thisCount && offset >= 0 && length > 0 && offset <= input.length - length) {
			ensureCapacity(input, offset, length, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}

	public static void ensureCapacity(int dstOffset, boolean input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, char input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, int input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, long input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, float input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}
	public static void ensureCapacity(int dstOffset, double input, Object thisBuilderOrBuffer, char[] thisBufferValue, int thisCount) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount);
		}
	}

	private static boolean hasByteElementMask(byte[] buffer) {
		final int length = buffer.length;

		// Byte counterpart of hasCharElementMask: the marker byte sits at length - 4, and arrays
		// under four bytes report false.
		if (length >= TAINTED_BYTE_ELEMENTS && BYTE_ELEMENT_MASK == (buffer[length - TAINTED_BYTE_ELEMENTS] & BYTE_ELEMENT_MASK)) {
			return true;
		}

		return false;
	}

	/**
	 *  Grows the buffer through the implementation when it is empty, or when it carries the
	 *	taint marker and lacks room for the requested capacity.
	 *
	 */
	public static void expandCapacity(int minimumCapacity, Object thisBuilderOrBuffer, byte[] thisBufferValue, byte inCoder) {
		if (minimumCapacity > 0) {
			final int length = thisBufferValue.length;
			// Room is the bytes before the four marker bytes, shifted right by the coder. With
			// length 36 that gives 32 for coder 0 and 16 for coder 1, so minimumCapacity 17 grows
			// a marked coder-1 array but not a coder-0 one.
			if (length == 0 || (minimumCapacity > (length - TAINTED_BYTE_ELEMENTS) >> inCoder) && hasByteElementMask(thisBufferValue)) {
				impl.expandCapacityImpl(thisBuilderOrBuffer, thisBufferValue, inCoder, minimumCapacity);
			}
		}
	}

	public static void ensureCapacity(String input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		// Byte-array forms mirror the char-array ones: sizes are counted in characters, and the
		// coder passes through unchanged to expandCapacity, which does the conversion.
		expandCapacity(thisCount + stringLength(input), thisBuilderOrBuffer, thisBufferValue, inCoder);
	}
	public static void ensureCapacity(CharSequence input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		expandCapacity(thisCount + stringLength(input), thisBuilderOrBuffer, thisBufferValue, inCoder);
	}
	public static void ensureCapacity(CharSequence input, int start, int end, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (start >= 0 && start < end && end <= stringLength(input)) {
			expandCapacity(thisCount + (end - start), thisBuilderOrBuffer, thisBufferValue, inCoder);
		}
	}
	public static void ensureCapacity(char[] input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (input != null) {
			expandCapacity(thisCount + input.length, thisBuilderOrBuffer, thisBufferValue, inCoder);
		}
	}
	public static void ensureCapacity(char[] input, int offset, int length, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (input != null && offset >= 0 && length > 0 && offset + length <= input.length) {
			expandCapacity(thisCount + length, thisBuilderOrBuffer, thisBufferValue, inCoder);
		}
	}

	public static void ensureCapacity(boolean input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		// Same worst-case text widths as the char-array forms, still in characters rather than
		// bytes.
		expandCapacity(thisCount + MAX_BOOLEAN_SIZE, thisBuilderOrBuffer, thisBufferValue, inCoder);
	}
	public static void ensureCapacity(char input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		expandCapacity(thisCount + 1, thisBuilderOrBuffer, thisBufferValue, inCoder);
	}
	public static void ensureCapacity(int input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		expandCapacity(thisCount + MAX_INT_SIZE, thisBuilderOrBuffer, thisBufferValue, inCoder);
	}
	public static void ensureCapacity(long input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		expandCapacity(thisCount + MAX_LONG_SIZE, thisBuilderOrBuffer, thisBufferValue, inCoder);
	}
	public static void ensureCapacity(float input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		expandCapacity(thisCount + MAX_FLOAT_SIZE, thisBuilderOrBuffer, thisBufferValue, inCoder);
	}
	public static void ensureCapacity(double input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		expandCapacity(thisCount + MAX_DOUBLE_SIZE, thisBuilderOrBuffer, thisBufferValue, inCoder);
	}

	public static void ensureCapacity(int dstOffset, String input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		// Same insert-offset guard as the char-array forms, with the coder carried along.
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, CharSequence input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, CharSequence input, int start, int end, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, start, end, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, char[] input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, char[] input, int offset, int length, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		// As in the char-array form, the range test subtracts so that offset plus length cannot
		// overflow.
		if (dstOffset >= 0 && dstOffset <= thisCount && offset >= 0 && length > 0 && offset <= input.length - length) {
			ensureCapacity(input, offset, length, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}

	public static void ensureCapacity(int dstOffset, boolean input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, char input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, int input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, long input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, float input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}
	public static void ensureCapacity(int dstOffset, double input, Object thisBuilderOrBuffer, byte[] thisBufferValue, int thisCount, byte inCoder) {
		if (dstOffset >= 0 && dstOffset <= thisCount) {
			ensureCapacity(input, thisBuilderOrBuffer, thisBufferValue, thisCount, inCoder);
		}
	}

	public static void trimToSize(Object largeBuilderOrBuffer) {
		// Delegates with no fast check, so the subclass sees every call.
		impl.trimToSizeImpl(largeBuilderOrBuffer);
	}

	/**
	 *  Copies the trailing taint marker bytes from the old buffer to the new one.
	 *
	 */
	public static byte[] inflate(Object builderOrBuffer, byte[] toBytesValue, byte[] valueBytesSource, int count) {
		final int valueBytesSource_length = valueBytesSource.length;

		// Copies only when the source had room for count plus the four marker bytes. With source
		// length 20, count 16 copies bytes 16 to 19 into the last four bytes of toBytesValue,
		// while count 17 copies nothing.
		if (count <= valueBytesSource_length - TAINTED_BYTE_ELEMENTS) {
			final int toBytesValue_length = toBytesValue.length;
			// Writes index length - 4 and the three after it, so the marker keeps the same
			// trailing position in the new array. toBytesValue needs at least four bytes, or these
			// writes throw.
			toBytesValue[toBytesValue_length - TAINTED_BYTE_ELEMENTS] = valueBytesSource[valueBytesSource_length - TAINTED_BYTE_ELEMENTS];
			toBytesValue[toBytesValue_length - 3] = valueBytesSource[valueBytesSource_length - 3];
			toBytesValue[toBytesValue_length - 2] = valueBytesSource[valueBytesSource_length - 2];
			toBytesValue[toBytesValue_length - 1] = valueBytesSource[valueBytesSource_length - 1];
		}

		// The destination is returned whether or not the marker was copied.
		return toBytesValue;
	}

	protected abstract void expandCapacityImpl(Object builderOrBuffer, char[] toCharValue, int minimumCapacity);

	protected abstract void expandCapacityImpl(Object builderOrBuffer, byte[] toBytesValue, byte newCoder, int minimumCapacity);

	protected abstract void trimToSizeImpl(Object builderOrBuffer);

	//
	//	toString() framework
	//

	protected abstract String toStringImpl(Object subject);

	/**
	 *  Routes StringBuilder and StringBuffer to their trampolines.
	 *
	 */
	@InvokeHookFor(method="java/lang/Object.toString()Ljava/lang/String;")
	public static String toString(Object subject) {
		// Only forwards, so the Object call and the interface variants below all share one
		// dispatch.
		return toStringForSecureAgent(subject);
	}

	private static String toStringForSecureAgent(Object subject) {
		// A null subject throws NullPointerException here, as calling toString on it directly
		// would.
		final Class clazz = subject.getClass();

		if (clazz == STRING_BUILDER_CLASS) {
			return StringBuilderTrampoline.toString((StringBuilder) subject);
		}

		if (clazz == STRING_BUFFER_CLASS) {
			return StringBufferTrampoline.toString((StringBuffer) subject);
		}

		// Any other class, String included, uses its own toString.
		return subject.toString();
	}

	@InvokeHookFor(method="java/io/Serializable.toString()Ljava/lang/String;")
	public static String toString_Serializable(Object subject) {
		// The Serializable, Comparable, CharSequence and Appendable variants all reach the same
		// dispatch; only the declared parameter type differs.
		return toString(subject);
	}

	@InvokeHookFor(method="java/lang/Comparable.toString()Ljava/lang/String;")
	public static String toString_Comparable(Object subject) {
		return toString(subject);
	}

	@InvokeHookFor(method="java/lang/CharSequence.toString()Ljava/lang/String;")
	public static String toString_CharSequence(CharSequence subject) {
		return toString(subject);
	}

	@InvokeHookFor(method="java/lang/Appendable.toString()Ljava/lang/String;")
	public static String toString_Appendable(Appendable subject) {
		return toString(subject);
	}

	@InvokeHookFor(method="java/lang/Appendable.append(C)Ljava/lang/Appendable;")
	public static Appendable Appendable_append(Appendable appendable, char c) throws IOException {
		// Exact-class dispatch as in toStringForSecureAgent. Any other Appendable uses its own
		// append, and its IOException passes through to the caller.
		final Class calledObjectClass = appendable.getClass();

		if (STRING_BUILDER_CLASS == calledObjectClass) {
			return StringBuilderTrampoline.append_char((StringBuilder) appendable, c);
		}

		if (STRING_BUFFER_CLASS == calledObjectClass) {
			return StringBufferTrampoline.append_char((StringBuffer) appendable, c);
		}
	
		return appendable.append(c);
	}

	@InvokeHookFor(method="java/lang/Appendable.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
	public static Appendable Appendable_append(Appendable appendable, CharSequence csq, int start, int end) throws IOException {
		// Same routing for the ranged CharSequence append; start and end pass through unchecked.
		final Class calledObjectClass = appendable.getClass();

		if (STRING_BUILDER_CLASS == calledObjectClass) {
			return StringBuilderTrampoline.append_CharSequence((StringBuilder) appendable, csq, start, end);
		}

		if (STRING_BUFFER_CLASS == calledObjectClass) {
			return StringBufferTrampoline.append_CharSequence((StringBuffer) appendable, csq, start, end);
		}
	
		return appendable.append(csq, start, end);
	}

	@InvokeHookFor(method="java/lang/Appendable.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
	public static Appendable Appendable_append(Appendable appendable, CharSequence csq) throws IOException {
		// Same routing for appending a whole CharSequence.
		final Class calledObjectClass = appendable.getClass();

		if (STRING_BUILDER_CLASS == calledObjectClass) {
			return StringBuilderTrampoline.append_CharSequence((StringBuilder) appendable, csq);
		}

		if (STRING_BUFFER_CLASS == calledObjectClass) {
			return StringBufferTrampoline.append_CharSequence((StringBuffer) appendable, csq);
		}
	
		return appendable.append(csq);
	}

	@InvokeHookFor(method="java/lang/CharSequence.subSequence(II)Ljava/lang/CharSequence;")
	public static CharSequence CharSequence_subSequence(CharSequence subject, int start, int end) {
		final Class calledObjectClass = subject.getClass();

		// Unlike the toString dispatch, String is routed here too, to StringTrampoline.
		if (STRING_CLASS == calledObjectClass) {
			return StringTrampoline.subSequence((String) subject, start, end);
		}

		if (STRING_BUILDER_CLASS == calledObjectClass) {
			return StringBuilderTrampoline.subSequence((StringBuilder) subject, start, end);
		}

		if (STRING_BUFFER_CLASS == calledObjectClass) {
			return StringBufferTrampoline.subSequence((StringBuffer) subject, start, end);
		}
	
		// Any other CharSequence uses its own subSequence.
		return subject.subSequence(start, end);
	}

	/**
	 *  Cleans the taint data.
	 *
	 */
	protected abstract void clearTaintDataImpl(String string);

	public static void clearTaintData(String string) {
		// Null and strings that the fast check rules out never reach the subclass.
		if (isMaybeTainted(string)) {
			impl.clearTaintDataImpl(string);
		}
	}

	protected abstract boolean isTaintedImpl(String string);

	public static boolean isTainted(String string) {
		// Returns false whenever the fast check rules the value out, null included; only
		// maybe-tainted strings get the exact answer from isTaintedImpl.
		if (isMaybeTainted(string)) {
			return impl.isTaintedImpl(string);
		}

		return false;
	}

	protected abstract boolean isTaintedImpl(StringBuilder stringBuilder);

	public static boolean isTainted(StringBuilder stringBuilder) {
		// Same fast-check gate as the String form, applied to the builder object's own header.
		if (isMaybeTainted(stringBuilder)) {
			return impl.isTaintedImpl(stringBuilder);
		}

		return false;
	}

	protected abstract boolean isTaintedImpl(StringBuffer stringBuffer);

	public static boolean isTainted(StringBuffer stringBuffer) {
		// Same fast-check gate as the String form, applied to the buffer object's own header.
		if (isMaybeTainted(stringBuffer)) {
			return impl.isTaintedImpl(stringBuffer);
		}

		return false;
	}

/////////// isNotTainted

	protected abstract boolean isNotTaintedImpl(char[] characterBuffer);

	/**
	 * The array forms return true when the fast check clears the array, including for null,
	 * as the single-value String, StringBuilder and StringBuffer forms do.
	 */
	public static boolean isNotTainted(char[] characterBuffer) {
		if (isMaybeTainted(characterBuffer)) {
			return impl.isNotTaintedImpl(characterBuffer);
		}

		return true;
	}

	protected abstract boolean isNotTaintedImpl(byte[] byteBuffer);

	public static boolean isNotTainted(byte[] byteBuffer) {
		if (isMaybeTainted(byteBuffer)) {
			// Byte-array form of the rule above: a null array, or one the fast check clears,
			// counts as not tainted.
			return impl.isNotTaintedImpl(byteBuffer);
		}

		return true;
	}

	protected abstract boolean isNotTaintedImpl(String string);

	public static boolean isNotTainted(String string) {
		// The mirror of isTainted: values the fast check rules out, null included, count as not
		// tainted.
		if (isMaybeTainted(string)) {
			return impl.isNotTaintedImpl(string);
		}

		return true;
	}

	protected abstract boolean isNotTaintedImpl(StringBuilder stringBuilder);

	public static boolean isNotTainted(StringBuilder stringBuilder) {
		if (isMaybeTainted(stringBuilder)) {
			return impl.isNotTaintedImpl(stringBuilder);
		}

		return true;
	}

	protected abstract boolean isNotTaintedImpl(StringBuffer stringBuffer);

	public static boolean isNotTainted(StringBuffer stringBuffer) {
		if (isMaybeTainted(stringBuffer)) {
			return impl.isNotTaintedImpl(stringBuffer);
		}

		return true;
	}

	protected abstract boolean isNotTaintedImpl(String string, String string2);

	public static boolean isNotTainted(String string, String string2) {
		// Returns true without the subclass only when both values pass the fast check. If either
		// one may be tainted, both go to isNotTaintedImpl, which then also receives the other
		// value even when it is clean or null.
		if (!isMaybeTainted(string) && !isMaybeTainted(string2)) {
			return true;
		}

		return impl.isNotTaintedImpl(string, string2);
	}

	protected abstract boolean isNotTaintedImpl(String string, StringBuilder stringBuilder);

	public static boolean isNotTainted(String string, StringBuilder stringBuilder) {
		// Same two-value rule as isNotTainted(String, String).
		if (!isMaybeTainted(string) && !isMaybeTainted(stringBuilder)) {
			return true;
		}

		return impl.isNotTaintedImpl(string, stringBuilder);
	}

	protected abstract boolean isNotTaintedImpl(String string, StringBuffer stringBuffer);

	public static boolean isNotTainted(String string, StringBuffer stringBuffer) {
		// Same two-value rule as isNotTainted(String, String).
		if (!isMaybeTainted(string) && !isMaybeTainted(stringBuffer)) {
			return true;
		}

		return impl.isNotTaintedImpl(string, stringBuffer);
	}

	protected abstract boolean isNotTaintedImpl(StringBuilder stringBuilder, StringBuffer stringBuffer);

	public static boolean isNotTainted(StringBuilder stringBuilder, StringBuffer stringBuffer) {
		// Same two-value rule, across a builder and a buffer.
		if (!isMaybeTainted(stringBuilder) && !isMaybeTainted(stringBuffer)) {
			return true;
		}

		return impl.isNotTaintedImpl(stringBuilder, stringBuffer);
	}

	protected abstract boolean isNotTaintedImpl(StringBuilder stringBuilder, StringBuilder stringBuilder2);

	public static boolean isNotTainted(StringBuilder stringBuilder, StringBuilder stringBuilder2) {
		// Same two-value rule for two builders; when both arguments are the same builder, it is
		// checked twice.
		if (!isMaybeTainted(stringBuilder) && !isMaybeTainted(stringBuilder2)) {
			return true;
		}

		return impl.isNotTaintedImpl(stringBuilder, stringBuilder2);
	}

	protected abstract boolean isNotTaintedImpl(StringBuffer stringBuffer, StringBuffer otherStringBuffer);

	public static boolean isNotTainted(StringBuffer stringBuffer, StringBuffer otherStringBuffer) {
		// Same two-value rule for two buffers.
		if (!isMaybeTainted(stringBuffer) && !isMaybeTainted(otherStringBuffer)) {
			return true;
		}

		return impl.isNotTaintedImpl(stringBuffer, otherStringBuffer);
	}
}
