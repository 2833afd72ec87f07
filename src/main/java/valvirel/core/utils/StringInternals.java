/*
 * Reads and writes the private storage of String, StringBuilder and StringBuffer through field
 * offsets that the static initializer resolves once, so every accessor depends on that initializer
 * having found the fields. An optional field that is absent is stored as Long.MIN_VALUE, and the
 * accessors test its offset with >= 0 before using it, throwing InternalError through failAccess
 * otherwise. The char-coded flags decide whether the char[] or the byte[] value accessors are
 * usable. The byte-shift pair lets the UTF16 helpers build a char from two bytes, or split one
 * into two, in native order.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;

import valvirel.core.Messages;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.tainting.TaintDebugger;

/**
 * Low-level access to the Java internal implementation of {@code java.lang.String.value}
 */
public final class StringInternals {
	
	/**
	 * Starts true only on Java 9+ and stays true when every instance field of String is one of a
	 * known name/type pair; within this class it is read only by the self-test debug output.
	 */
	private static final boolean ALLOC_UTF16_STRINGS;
	
	/**
	 * Each offset is either a real field offset or Long.MIN_VALUE when getFieldOffset found no
	 * such field; the offsets resolved with getFieldOffsetOrFail are required to exist.
	 */
	public static final long STRING_OFFSET_OFFSET;
	public static final long STRING_VALUE_OFFSET;
	public static final long STRING_COUNT_OFFSET;
	public static final long STRING_HASH_OFFSET;
	public static final long STRING_BUILDER_VALUE_OFFSET;
	public static final long STRING_BUILDER_COUNT_OFFSET;
	public static final long STRING_BUILDER_CAPACITY_OFFSET;
	public static final long STRING_BUFFER_VALUE_OFFSET;
	public static final long STRING_BUFFER_COUNT_OFFSET;
	public static final long STRING_BUFFER_CAPACITY_OFFSET;
	public static final long STRING_CODER_OFFSET;
	/**
	 * True when String has no byte coder field, which enables getCharValue(String) and makes
	 * getByteValue(String) throw.
	 */
	public static final boolean CHAR_CODED_STRING;
	public static final long STRING_BUILDER_CODER_OFFSET;
	public static final boolean CHAR_CODED_STRING_BUILDER;
	public static final long STRING_BUFFER_CODER_OFFSET;
	public static final boolean CHAR_CODED_STRING_BUFFER;
	
	/**
	 * Coder byte values that the isLatin1Coded and isUtf16Coded checks compare against the coder
	 * fields.
	 */
	private static final byte LATIN1_CODED		= (byte)0;
	private static final byte UTF16_CODED		= (byte)1;
	
	/**
	 * Bit shifts for the first and second byte of a two-byte UTF16 char inside a byte[] value,
	 * assigned once from the native byte order.
	 */
	public static int HI_BYTE_SHIFT;
	public static int LO_BYTE_SHIFT;
	
	static {
		Class<String>			stringClass				= String.class;
		
		// The value, count and hash offsets are required, so a JVM lacking them fails here instead
		// of at the first access.
		STRING_VALUE_OFFSET			= UnsafeUtils.getFieldOffsetOrFail(stringClass,			"value");
		
		STRING_BUILDER_VALUE_OFFSET	= UnsafeUtils.getFieldOffsetOrFail(StringBuilder.class,	"value");
		STRING_BUILDER_COUNT_OFFSET	= UnsafeUtils.getFieldOffsetOrFail(StringBuilder.class,	"count");
		
		STRING_BUFFER_VALUE_OFFSET	= UnsafeUtils.getFieldOffsetOrFail(StringBuffer.class,	"value");
		STRING_BUFFER_COUNT_OFFSET	= UnsafeUtils.getFieldOffsetOrFail(StringBuffer.class,	"count");
		
		// String.hash may be named String.hashCode, so fall back to it
		long offset = UnsafeUtils.getFieldOffset(stringClass, "hash");
		// getFieldOffset signals a missing field with Long.MIN_VALUE; only then must the
		// alternative name exist.
		if (offset == Long.MIN_VALUE) offset = UnsafeUtils.getFieldOffsetOrFail(stringClass, "hashCode");
		STRING_HASH_OFFSET			= offset;
		
		// String.offset may be absent, so allow it to be absent
		STRING_OFFSET_OFFSET		= UnsafeUtils.getFieldOffset(stringClass, "offset");
		
		// String.count may be absent, so allow it to be absent
		STRING_COUNT_OFFSET			= UnsafeUtils.getFieldOffset(stringClass, "count");
		
		// StringBuilder/StringBuffer.capacity may be absent, so allow it to be absent
		STRING_BUILDER_CAPACITY_OFFSET	= UnsafeUtils.getFieldOffset(StringBuilder.class,	"capacity");		
		STRING_BUFFER_CAPACITY_OFFSET	= UnsafeUtils.getFieldOffset(StringBuffer.class,	"capacity");		
		
		// String.coder, StringBuilder.coder, StringBuffer.coder are absent for char[] coded strings, so allow them to be absent
		STRING_CODER_OFFSET			= UnsafeUtils.getFieldOffset(stringClass,			"coder", byte.class);
		// A missing byte coder marks the char[] layout, so the byte[] accessors for String throw
		// and the char[] ones work.
		CHAR_CODED_STRING			= STRING_CODER_OFFSET == Long.MIN_VALUE;
		
		STRING_BUILDER_CODER_OFFSET	= UnsafeUtils.getFieldOffset(StringBuilder.class,	"coder", byte.class);
		CHAR_CODED_STRING_BUILDER	= STRING_CODER_OFFSET == Long.MIN_VALUE;
		
		STRING_BUFFER_CODER_OFFSET	= UnsafeUtils.getFieldOffset(StringBuffer.class,	"coder", byte.class);
		CHAR_CODED_STRING_BUFFER	= STRING_CODER_OFFSET == Long.MIN_VALUE;
		
		// On a little-endian host the char 'A' (0x0041) is stored as bytes 0x41, 0x00, so the
		// first byte gets shift 0 and the second gets shift 8; big endian reverses this.
		if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
			// The native order is Big Endian, the hi-byte comes first, the lo-byte next
			
			HI_BYTE_SHIFT				= 8;
			LO_BYTE_SHIFT				= 0;
		}
		else {
			// The native order is Little Endian, the hi-byte comes last, the lo-byte first
			
			HI_BYTE_SHIFT				= 0;
			LO_BYTE_SHIFT				= 8;
		}
		
		// Test whether it is safe to instrument UTF16 string creation
		boolean allocUtf16Strings = false;
		// Each unknown instance field gets its own warning, and any one of them turns the flag
		// off.
		if (JREInfo.getHostInfo().isJava9Plus()) {
			allocUtf16Strings = true;
			try {
				Field[] fs = String.class.getDeclaredFields();
				for (Field field : fs) {
					if (Modifier.isStatic(field.getModifiers())) continue;
					
					String name = field.getName();
					Class<?> type = field.getType();
					if (	(name.equals("value")		&& type == byte[].class)	||
							(name.equals("coder")		&& type == byte.class)		||
							(name.equals("hash")		&& type == int.class)		||
							(name.equals("metadata")	&& type == Object.class)	||
							(name.equals("hashIsZero")	&& type == boolean.class)
							) continue;
					
					// Unknown instance field, so UTF16 string allocation is not supported
					ConsoleLogger.getInstance().warning(Messages.allocUtf16StringsIsNotSupported(field.toString()));
					allocUtf16Strings = false;
				}
			}
			catch (Throwable exc) {
				// Any failure during the field scan is reported to the environment self-test and
				// leaves the flag false.
				BuiltInSelfTest.ENVIRONMENT.fail(exc);
				allocUtf16Strings = false;
			}
		}
		ALLOC_UTF16_STRINGS = allocUtf16Strings;
		
		//
		// BuiltInSelfTest debugging
		//
		if (TaintDebugger.TEST_TAINTING) {
			ConsoleLogger logger = ConsoleLogger.getInstance();
			logger.debug(
				DebugOptionsAgentConfig.BUILT_IN_SELF_TEST,
				"TAINTING java.lang.String uses " + (CHAR_CODED_STRING ? "char[]" : "byte[]")
			);
			logger.debug(
				DebugOptionsAgentConfig.BUILT_IN_SELF_TEST,
				"TAINTING java.lang.StringBuffer uses " + (CHAR_CODED_STRING_BUFFER ? "char[]" : "byte[]")
			);
			logger.debug(
				DebugOptionsAgentConfig.BUILT_IN_SELF_TEST,
				"TAINTING java.lang.StringBuilder uses " + (CHAR_CODED_STRING_BUILDER ? "char[]" : "byte[]")
			);
			
			// COMPACT_STRINGS is read through FieldAccess and logged only when that access is
			// supported.
			FieldAccess<?> fa = new FieldAccess<>("java/lang/String.COMPACT_STRINGS");
			if (fa.isSupported()) {
				logger.debug(
					DebugOptionsAgentConfig.BUILT_IN_SELF_TEST,
					"byte[] compaction is " + (fa.getBoolean(null) ? "ENABLED (mixed encoding in LATIN1 and UTF16)" : "DISABLED (all encoding in UTF16)")
				);
			}
			logger.debug(
				DebugOptionsAgentConfig.BUILT_IN_SELF_TEST,
				"ALLOC_UTF16_STRINGS is " + (ALLOC_UTF16_STRINGS? "ENABLED" : "DISABLED")
			);
		}
	}
	
	//
	// Methods for StringBuilder
	//
	
	public static byte getCoder(StringBuilder string) {
		// A null builder yields 0, the Latin-1 coder value, but only when the coder field exists;
		// without it the call fails even for null.
		if (STRING_BUILDER_CODER_OFFSET >= 0) {
			return (string == null) ? 0 : UnsafeUtils.getByte(string, STRING_BUILDER_CODER_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	//
	// Methods for StringBuffer
	//
	
	public static byte getCoder(StringBuffer string) {
		if (STRING_BUFFER_CODER_OFFSET >= 0) {
			return (string == null) ? 0 : UnsafeUtils.getByte(string, STRING_BUFFER_CODER_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	//
	// Methods for String
	//
	
	public static char getLatin1Char(byte[] value, int index) {
		// Masking with 0xFF keeps bytes above 0x7F unsigned, so byte -1 becomes char 255 rather
		// than 0xFFFF.
		if (value != null && index >= 0 && index < value.length) {
			return (char) (value[index] & 0xFF);
		}
		else {
			throw failAccess();
		}
	}
	
	public static char getUtf16Char(byte[] value, int index) {
		// UTF16 values hold two bytes per char, so char index 3 starts at byte 6.
		index <<= 1;
		if (value != null && index >= 0 && index < value.length) {
			return (char) (	((value[index++] & 0xFF) << HI_BYTE_SHIFT)	|
							((value[index] & 0xFF) << LO_BYTE_SHIFT)
						);
		}
		else {
			throw failAccess();
		}
	}
	
	public static void putLatin1Char(byte[] value, int index, char ch) {
		// A Latin-1 slot holds one byte, so any char above 0xFF is rejected; for example 0x0100
		// throws.
		if (!isLatin1Coded(ch) || value == null || index < 0 || index >= value.length) {
			throw failAccess();
		}
		else {
			value[index] = (byte) ch;
		}
	}
	
	public static void putUtf16Char(byte[] value, int index, char ch) {
		index <<= 1;
		if (value == null || index < 0 || index >= value.length) {
			throw failAccess();
		}
		else {
			// Uses the same native-order shifts as getUtf16Char, so a put followed by a get at the
			// same index returns the same char.
			value[index++] = (byte) (ch >> HI_BYTE_SHIFT);
			value[index] = (byte) (ch >> LO_BYTE_SHIFT);
		}
	}
	
	/**
	 * char[] coded strings only
	 */
	public static char[] getCharValue(String string) {
		// Checks the layout flag first so a byte[] value is never cast to char[]; a null string
		// returns null.
		if (CHAR_CODED_STRING && STRING_VALUE_OFFSET >= 0) {
			return (string == null) ? null : (char[]) UnsafeUtils.getObject(string, STRING_VALUE_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	/**
	 * byte[] coded strings only
	 */
	public static byte[] getByteValue(String string) {
		if (!CHAR_CODED_STRING && STRING_VALUE_OFFSET >= 0) {
			return (string == null) ? null : (byte[]) UnsafeUtils.getObject(string, STRING_VALUE_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	/**
	 * A null buffer yields a count of 0 once the count field is known to exist.
	 */
	public static int getCount(StringBuffer string) {
		if (STRING_BUFFER_COUNT_OFFSET >= 0) {
			return (string == null) ? 0 : UnsafeUtils.getInt(string, STRING_BUFFER_COUNT_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	public static char[] getCharValue(StringBuffer string) {
		if (CHAR_CODED_STRING_BUFFER && STRING_BUFFER_VALUE_OFFSET >= 0) {
			return (string == null) ? null : (char[]) UnsafeUtils.getObject(string, STRING_BUFFER_VALUE_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	/**
	 * byte[] coded strings only
	 */
	public static byte[] getByteValue(StringBuffer string) {
		if (!CHAR_CODED_STRING_BUFFER && STRING_BUFFER_VALUE_OFFSET >= 0) {
			return (string == null) ? null : (byte[]) UnsafeUtils.getObject(string, STRING_BUFFER_VALUE_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	public static int getCount(StringBuilder string) {
		if (STRING_BUILDER_COUNT_OFFSET >= 0) {
			return (string == null) ? 0 : UnsafeUtils.getInt(string, STRING_BUILDER_COUNT_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	public static char[] getCharValue(StringBuilder string) {
		if (CHAR_CODED_STRING_BUILDER && STRING_BUILDER_VALUE_OFFSET >= 0) {
			return (string == null) ? null : (char[]) UnsafeUtils.getObject(string, STRING_BUILDER_VALUE_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	/**
	 * byte[] coded strings only
	 */
	public static byte[] getByteValue(StringBuilder string) {
		if (!CHAR_CODED_STRING_BUILDER && STRING_BUILDER_VALUE_OFFSET >= 0) {
			return (string == null) ? null : (byte[]) UnsafeUtils.getObject(string, STRING_BUILDER_VALUE_OFFSET);
		}
		else {
			throw failAccess();
		}
	}
	
	public static boolean isLatin1Coded(String string) {
		// Returns false rather than throwing when the coder field is absent or the string is null,
		// so on char[]-coded layouts no string reports Latin-1.
		return STRING_CODER_OFFSET >= 0 && string != null && UnsafeUtils.getByte(string, STRING_CODER_OFFSET) == LATIN1_CODED;
	}
	
	public static boolean isLatin1Coded(StringBuilder string) {
		return STRING_BUILDER_CODER_OFFSET >= 0 && string != null && UnsafeUtils.getByte(string, STRING_BUILDER_CODER_OFFSET) == LATIN1_CODED;
	}
	
	public static boolean isLatin1Coded(StringBuffer string) {
		return STRING_BUFFER_CODER_OFFSET >= 0 && string != null && UnsafeUtils.getByte(string, STRING_BUFFER_CODER_OFFSET) == LATIN1_CODED;
	}
	
	public static boolean isUtf16Coded(StringBuilder string) {
		return STRING_BUILDER_CODER_OFFSET >= 0 && string != null && UnsafeUtils.getByte(string, STRING_BUILDER_CODER_OFFSET) == UTF16_CODED;
	}
	
	public static boolean isUtf16Coded(StringBuffer string) {
		return STRING_BUFFER_CODER_OFFSET >= 0 && string != null && UnsafeUtils.getByte(string, STRING_BUFFER_CODER_OFFSET) == UTF16_CODED;
	}
	
	private static boolean isLatin1Coded(int c) {
		// Character.SIZE / 2 is 8, so this holds exactly for 0x00 through 0xFF.
		return (c >>> (Character.SIZE / 2)) == 0;
	}
	
	/**
	 * Declared to return InternalError so callers can write throw failAccess(), but it never
	 * returns normally: the self-test hook runs first and then the error is thrown.
	 */
	private static InternalError failAccess() {
		BuiltInSelfTest.ENVIRONMENT.failIfEnabled("string access error");
		throw new InternalError("string access error");
	}
}
