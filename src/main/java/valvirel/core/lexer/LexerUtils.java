/*
 * Static lexer helpers: skipWhitespace returns the first non-whitespace index from offset, or end
 * when none is found; isAsciiLetter tests A to Z in either case.
 */
package valvirel.core.lexer;

import valvirel.core.utils.StringUtils;

public final class LexerUtils {

    public static int skipWhitespace(DataWrapper data, int offset) {
        final int end = data.end;

        int i = offset;
        for (; i < end; i++) {
            if (!isWhitespace(data, i)) {
                return i;
            }
        }

        return i;
    }

    public static boolean isWhitespace(DataWrapper data, int position) {
        return StringUtils.isWhitespace(data.charAt(position));
    }


    public static boolean isAsciiLetter(char character) {
        // Char subtraction wraps below zero, so one unsigned compare checks the range.
        char c = (char)(character - 'a');
        if (c < 26) {
            return true;
        }

        c = (char)(character - 'A');
        return c < 26;
    }
}
