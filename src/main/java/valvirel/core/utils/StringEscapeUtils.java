package valvirel.core.utils;

/**
 * Utilities for escaping Strings.
 *
 */
public class StringEscapeUtils {

	static final char ESCAPE_CHARACTER = '\\';

	static final String ESCAPE_CHARACTER_STRING = String.valueOf(ESCAPE_CHARACTER);

	static final String ESCAPED_ESCAPE_CHARACTER = ESCAPE_CHARACTER_STRING.repeat(2);

	/**
	 * Checks if the character at the given index is escaped, i.e. preceded by an odd number
	 * of consecutive ESCAPE_CHARACTERs.
	 *
	 * @param word a word
	 * @param index the index
	 * @return {@code true} if the char is escaped otherwise {@code false}
	 */
	public static boolean isCharEscapedAtIndex(final String word, final int index) {
		// Escapes pair up: in "a\\\\x" the two backslashes cancel out, so x is not escaped, while
		// a single backslash would escape it.
		return countEscapeCharactersFromIndexBackwards(word, index) % 2 == 1;
	}

	private static int countEscapeCharactersFromIndexBackwards(final String word, int index) {
		var count = 0;
		// The count starts at the character before index and stops at the first non-escape
		// character or the string start. Index 0 therefore always gives 0.
		while (--index >= 0 && word.charAt(index) == ESCAPE_CHARACTER) {
			count += 1;
		}
		return count;
	}

}
