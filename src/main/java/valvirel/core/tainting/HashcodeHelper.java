package valvirel.core.tainting;

import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * Computes the real hash code of a {@link String} by reading its internal fields directly,
 * without calling {@link String#hashCode()}.
 */
class HashcodeHelper {
	
	/**
	 * Main method in this class: computes the {@link String}'s hash code.
	 *
	 * @param string the string whose hash code to compute
	 * @return hash code computed from the string's characters
	 */
	static int computeHashCode(String string) {
		// char[]-backed strings have no coder field, so this flag alone picks the path.
		if (StringInternals.CHAR_CODED_STRING) {
			return charHashCode(string);
		} else if (StringInternals.isLatin1Coded(string)) {
			return latin1HashCode(string);
		} else {
			return utf16HashCode(string);
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * Computes hash code in char[]-coded strings, the same way {@link String#hashCode()} does
	 * for this case.
	 */
	private static int charHashCode(String string) {
		char value[] = (char[]) UnsafeUtils.getObject(string, StringInternals.STRING_VALUE_OFFSET);
		long offsetOffset = StringInternals.STRING_OFFSET_OFFSET;
		// A negative offset means the field is absent: the string then starts at index 0 and spans
		// the whole array.
		int offset = offsetOffset < 0 ? 0 : UnsafeUtils.getInt(string, offsetOffset);
		long countOffset = StringInternals.STRING_COUNT_OFFSET;
		// count becomes an end index, not a length. With offset 3 and count 4 the loop reads
		// indexes 3 to 6.
		int count = countOffset < 0 ? value.length : offset + UnsafeUtils.getInt(string, countOffset);
		int hash = 0;
		for (int i = offset; i < count ; i++) {
			// (hash << 5) - hash equals 31 * hash, so this matches the other two paths.
			hash = (hash << 5) - hash + value[i];
		}
		return hash;
	}
	
	/**
	 * Computes hash code in byte[] (Latin-1 coded) strings.
	 */
	private static int latin1HashCode(String string) {
		byte value[] = StringInternals.getByteValue(string);
		int hash = 0;
		for (byte aValue : value) {
			// The & 0xff is needed because Java bytes are signed. Without it, byte 0xE9 would add
			// -23 instead of 233.
			hash = 31 * hash + (aValue & 0xff);
		}
		return hash;
	}
	
	/**
	 * Computes hash code in byte[] (UTF16 coded) strings.
	 */
	private static int utf16HashCode(String string) {
		byte value[] = StringInternals.getByteValue(string);
		int hash = 0;
		int byteSize = value.length;
		// Each UTF-16 char takes two bytes. A 10-byte array holds 5 chars.
		int charSize = byteSize >> 1;
		for (int i = 0; i < charSize; i++) {
			char ch = StringInternals.getUtf16Char(value, i);
			hash = 31 * hash + ch;
		}
		return hash;
	}
}
