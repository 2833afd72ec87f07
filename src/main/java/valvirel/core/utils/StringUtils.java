package valvirel.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility class for the advanced {@code String}'s manipulation
 */
public final class StringUtils {
	
	/**
	 * Passes any char up to 0xFF. A null input throws NullPointerException.
	 */
	public static boolean isAllASCII(String input) {
		for (int i = 0; i < input.length(); i++) {
			int c = input.charAt(i);
			if (c > 0xFF) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Null elements and elements whose toString is empty are skipped, and no separator is added
	 * for them. For example, [a, null, "", b] with "," gives "a,b".
	 */
	public static <T> String joinNoEmptyValues(T[] objs, String separator) {
		StringBuilder builder = new StringBuilder();
		String realSeparator = "";
		for (T o : objs) {
			if (o != null) {
				String str = o.toString();
				if (str.length() != 0) {
					builder
						.append(realSeparator)
						.append(str);
					realSeparator = separator;
				}
			}
		}
		return builder.toString();
	}
	
	public static String join(CharSequence seq1, CharSequence[] seqs) {
		if (seq1 == null) throw new NullPointerException();
		StringBuilder builder = new StringBuilder();
		for (CharSequence next : seqs) {
			// The separator is placed only once the builder is non-empty, so leading sequences
			// that are empty get no separator before them.
			if (builder.length() > 0) builder.append(seq1);
			builder.append(next);
		}
		return builder.toString();
	}
	
	/**
	 * Null elements become empty strings but keep their separators. For example, [a, null, b] with
	 * "," gives "a,,b".
	 */
	public static <T> String join(T[] objs, String separator) {
		StringBuilder builder = new StringBuilder();
		for (T o : objs) {
			builder
				.append(separator)
				.append(o == null ? "" : o.toString());
		}
		// Every element was preceded by a separator, so the first one is removed here. An empty
		// array gives "".
		if (builder.length() > 0) builder.delete(0, separator.length());
		return builder.toString();
	}
	
	public static String join(Collection<?> objs, String separator) {
		return join(objs.toArray(), separator);
	}
	
	/**
	 * Returns {@code true} when provided {@code str} is an unsigned integer number
	 */
	public static boolean isUnsignedInteger(String str) {
		// An empty string counts as an unsigned integer, because the loop has nothing to reject.
		return str != null && containsIntegersFrom(str, 0);
	}
	
	/**
	 * Returns {@code true} when provided {@code str} is a signed or an unsigned integer number
	 */
	public static boolean isSignedInteger(String str) {
		if (str == null || str.length() == 0) return false;		// null or empty
		char firstChar = str.charAt(0);
		if (firstChar == '-' || firstChar == '+') {
			// Negative or positive integer
			if (str.length() == 1) return false;				// Only a '-' or '+' character
			return containsIntegersFrom(str, 1);
		}
		else {
			// Unsigned integer
			return containsIntegersFrom(str, 0);
		}
	}
	
	private static boolean containsIntegersFrom(String str, int offset) {
		for (int i = offset, length = str.length(); i < length; i++) {
			// Character.isDigit also accepts non-ASCII Unicode digits. Length is not limited, so
			// the value may not fit in an int.
			if (!Character.isDigit(str.charAt(i))) return false;
		}
		return true;
	}
	
	public static boolean isNotNullAndNotEmpty(CharSequence text) {
		return !isNullOrEmpty(text);
	}
	
	public static boolean isNullOrEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}
	
	public static boolean isWhitespace(char character) {
		return	character == ' ' || character == '\r' || character == '\f' ||
				character == '\n' || character == '\t' || character == 0x0b;
	}
	
	public static boolean isNewLine(char character) {
		return character == '\r' || character == '\n';
	}
	
	public static String trimCharacter(String string, char c) {
		if (isNullOrEmpty(string)) return string;
		
		int start = 0;
		int last = string.length();
		while (start < last && string.charAt(start) == c) start += 1;
		while (start < last && string.charAt(last - 1) == c) last -= 1;
		
		return string.substring(start, last);
	}
	
	public static String trimSuffixCharacter(String text, char c) {
		if (isNullOrEmpty(text)) return text;
		
		int countChars = 0;
		int length = text.length();
		while (countChars < length && text.charAt(length - 1 - countChars) == c) countChars++;
		
		if (countChars == 0) return text;
		
		return text.substring(0, length - countChars);
	}
	
	public static List<String> surroundEach(Collection<?> objs, String surroundingString) {
		ArrayList<String> objList = new ArrayList<>(objs.size());
		for (Object obj : objs) {
			// String concatenation turns null elements into "null".
			objList.add(surroundingString + obj + surroundingString);
		}
		return objList;
	}
	
	/**
	 * Returns {@code true} when the value provided contains only whitespaces
	 */
	public static boolean isBlank(CharSequence value) {
		if (isNullOrEmpty(value)) return true;				// null or empty string
		for (int i = 0; i < value.length(); i++) {
			if ( ! Character.isWhitespace( value.charAt(i) ) ) return false;
		}
		return true;
	}
	
	/**
	 * Returns an index (&gt;= 0) of the first letter or a digit inside provided {@code text}
	 * searching starting from index {@code i} inclusive. Returns -1 when no such character is found
	 */
	public static int indexOfFirstLetterOrDigit(final String text, int i) {
		// A start index at or past the end returns -1. A negative index makes charAt throw.
		for (int length = text.length(); i < length; i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c)) return i;
		}
		return -1;
	}
	
	public static void toLowerCase(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			// Changes the array in place; a null element throws NullPointerException.
			strings[i] = strings[i].toLowerCase();
		}
	}
	
	public static boolean containsCntrlCharacters(String str) {
		if (str == null) return false;
		
		final int length = str.length();
		for (int i = 0; i < length; i++) {
			final char c = str.charAt(i);
			if (CharacterUtils.isCntrl(c)) return true;
		}
		return false;
	}
	
	public static String replaceCntrlCharacters(String str, char replacement) {
		// Works on a copy from toCharArray, so a new String is always returned for non-null input.
		if (str == null) return str;
		
		char[] content = str.toCharArray();
		
		final int length = content.length;
		for (int i = 0; i < length; i++) {
			if (CharacterUtils.isCntrl(content[i])) {
				content[i] = replacement;
			}
		}
		return new String(content);
	}
	
	/**
	 * Replaces all occurrences of character {@code from} in every of {@code texts} to a character {@code to}
	 */
	public static String[] replaceAllInAll(String[] texts, char from, char to) {
		for (int i = 0; i < texts.length; i++) {
			// Changes the array in place and returns the same array.
			texts[i] = texts[i].replace(from, to);
		}
		return texts;
	}
	
	public static String substringTo(String text, String delimiter) {
		// A null or empty delimiter returns the text unchanged instead of matching at index 0.
		if (isNullOrEmpty(text) || isNullOrEmpty(delimiter)) {
			return text;
		}
		int index = text.indexOf(delimiter);
		if (index > -1) return text.substring(0, index);
		return text;
	}
	
	/**
	 * Cuts off all characters not belonging to the Base64 encoding range
	 */
	public static String trimEverythingExceptBase64encoding(String text) {
		// Padding '=' is kept wherever it appears, not only at the end.
		return text.replaceAll("[^A-Za-z0-9+/=]", "");
	}
	
	/**
	 * Returns the length of the string provided, 0 for null strings
	 */
	public static int length(String text) {
		if (text == null) return 0;
		return text.length();
	}
	
}
