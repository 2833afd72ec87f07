/*
 * Splits a Postgres query into tokens and finds where each one ends, supplying the
 * Postgres-specific hooks of SQLSyntaxVerifier. identifyNextToken looks at the text at a position
 * and picks a token kind by testing each kind in a fixed order. verifyNextToken takes such a kind
 * and sends it to a matching verify method, which scans from the same position and returns the
 * index just past the token. The verify methods signal failure with a negative number: the negated
 * position where scanning stopped, or the negated query length for unterminated text. Several
 * share helpers; verifySingleQuotedStringLiteral closes on whatever character opened it, so quoted
 * identifiers and prefixed strings reuse it.
 */
package valvirel.core.sql;

import valvirel.core.tainting.TaintInformationService;

/**
 * Parser for Postgres SQL.
 *
 * It handles the identification (tokenization) of SQL components and the verification of their
 * structure.
 */
final class PostgresSyntaxVerifier extends SQLSyntaxVerifier<PostgresSQLToken> {

	/**
	 * Every character that can appear in an operator or punctuation token; runs of these become
	 * one-character or compound delimiters.
	 */
	private static final char[] DELIMITER_CHARS = new char[] { '~', '!', '@', '#', '%', '^', '&', '|',
	    '`', '?', '+', '-', '*', '/', '<', '>', '=', '(', ')', '[', ']', '{', '}', ',', ':', ';' };
	/**
	 * Characters whose presence in an operator run lets the run end in '+' or '-'; without one, a
	 * trailing sign is left for the next token, so "=-1" lexes as "=" then the number "-1".
	 */
	private static final char[] ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS =
	    new char[] { '~', '!', '@', '#', '%', '^', '&', '|', '`', '?' };

	/**
	 * Digits are checked with the shared DIGIT_CHECKER, and isSuffix is always false, so a
	 * Postgres number never takes a type suffix.
	 */
	private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {
		@Override
		protected NumericStateVerifier.NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state");
		}

		@Override
		protected boolean isDigit(char nextChar) {
			return SQLSyntaxVerifier.DIGIT_CHECKER.matches(nextChar);
		}

		@Override
		protected boolean isSuffix(char nextChar) {
			return false;
		}
	};

	public PostgresSyntaxVerifier(TaintInformationService taintInfoService) {
		super(taintInfoService);
	}

	@Override
	protected boolean isComment(PostgresSQLToken taintedToken, String query, int taintedEndExclusive) {
		if (taintedToken == PostgresSQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(query, taintedEndExclusive);
		} else if (taintedToken == PostgresSQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(query, taintedEndExclusive);
		} else {
			return false;
		}
	}

	@Override
	protected PostgresSQLToken getUnknownToken() {
		return PostgresSQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected PostgresSQLToken identifyNextToken(String query, int start) {
		if (isSingleLineComment(query, start)) {
			return PostgresSQLToken.SINGLE_LINE_COMMENT;
		} else if (isMultiLineComment(query, start)) {
			return PostgresSQLToken.MULTI_LINE_COMMENT;
		} else if (isNumericLiteral(query, start)) {
			return PostgresSQLToken.NUMERIC_LITERAL;
		} else if (isDollarQuotedStringLiteral(query, start)) {
			return PostgresSQLToken.DOLLAR_QUOTED_STRING_LITERAL;
		} else if (isSingleQuotedStringLiteral(query, start)) {
			return PostgresSQLToken.SINGLE_QUOTED_STRING_LITERAL;
		} else if (isEscapedStringLiteral(query, start)) {
			return PostgresSQLToken.ESCAPED_STRING_LITERAL;
		} else if (isUnicodeLiteral(query, start)) {
			return PostgresSQLToken.UNICODE_LITERAL;
		} else if (isHexadecimalLiteral(query, start)) {
			return PostgresSQLToken.HEX_LITERAL;
		} else if (isBitStringLiteral(query, start)) {
			return PostgresSQLToken.BITSTRING_LITERAL;
		} else if (isQuotedIdentifier(query, start)) {
			return PostgresSQLToken.QUOTED_IDENTIFIER;
		} else if (isIdentifier(query, start)) {
			return PostgresSQLToken.IDENTIFIER;
		} else if (containsDelimiterFromRange(query, start, DELIMITER_CHARS)) {
			if (isCompoundDelimiter(query, start)) {
				return PostgresSQLToken.COMPOUND_DELIMITER;
			} else {
				return PostgresSQLToken.LENGTH_ONE_DELIMITER;
			}
		} else {
			return PostgresSQLToken.UNKNOWN_TOKEN;
		}
	}

	/**
	 * Determines whether the delimiter at index is a compound delimiter.
	 *
	 * A delimiter is considered "compound" if it contains two or more characters.
	 * A two-character sequence ending in '+' or '-' is only compound if it contains one of
	 * ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS, so these are handled specially.
	 *
	 * @param query query to check within
	 * @param index start of the delimiter sequence
	 * @return whether the delimiter is compound
	 */
	private static boolean isCompoundDelimiter(String query, int index) {
		boolean allowedEndingPlusMinus = false;
		final int maxIndex = 3; // don't check beyond 3 chars
		int delimiterCount;
		// Counts leading delimiter characters, stopping at the first non-delimiter, the query end
		// or three; "<=1" gives 2 and a lone "<" at the end gives 1.
		for (delimiterCount = 0; delimiterCount < maxIndex && index + delimiterCount < query.length(); delimiterCount++) {
			if (containsDelimiterFromRange(query, index + delimiterCount, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
				// this character allows the delimiter to end in + or -
				allowedEndingPlusMinus = true;
			} else if (!containsDelimiterFromRange(query, index + delimiterCount, DELIMITER_CHARS)) {
				break;
			}
		}
		char lastDelimiter = query.charAt(Math.min(index + delimiterCount - 1, query.length()));
		// Worked cases: "<>" is compound; "*-" is not, so "*-1" yields "*" then "-1"; "@-" is
		// compound because '@' permits the trailing sign; any run of three is compound.
		return
		    delimiterCount > 2 ||
		    (delimiterCount == 2 && (allowedEndingPlusMinus || lastDelimiter != '+' && lastDelimiter != '-'));
	}

	/**
	 * Tests the single character at index against the given set, so index must lie inside the
	 * query.
	 */
	private static boolean containsDelimiterFromRange(String query, int index, char[] matchingChars) {
		for (char delimiterChar : matchingChars) {
			if (query.charAt(index) == delimiterChar) {
				return true;
			}
		}
		return false;
	}

	private static int verifyCompoundDelimiter(String query, int index) {
		final int start = index;
		boolean allowedEndingPlusMinus = false;
		while (index < query.length()) {
			if (containsDelimiterFromRange(query, index, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
				allowedEndingPlusMinus = true;
			} else if (!containsDelimiterFromRange(query, index, DELIMITER_CHARS)
			    || isSingleLineComment(query, index) || isMultiLineComment(query, index)) {
				// index is above the start because the first character was already accepted as a
				// delimiter. A trailing '+' or '-' is given back unless an allowing character
				// appeared or it is the only character, matching isCompoundDelimiter.
				boolean isTerminatingPlusMinus = query.charAt(index - 1) == '+' || query.charAt(index - 1) == '-';
				return !allowedEndingPlusMinus && isTerminatingPlusMinus && index - 1 > start ? index - 1 : index;
			}
			index++;
		}
		return query.length();
	}

	@Override
	protected int verifyNextToken(PostgresSQLToken nextToken, String query, int start) {
		switch (nextToken) {
			case LENGTH_ONE_DELIMITER:
				return start + 1;
			case COMPOUND_DELIMITER:
				return verifyCompoundDelimiter(query, start);
			case SINGLE_LINE_COMMENT:
				return verifySingleLineComment(query, start);
			case MULTI_LINE_COMMENT:
				return verifyMultiLineComment(query, start);
			case DOLLAR_QUOTED_STRING_LITERAL:
				return verifyDollarQuotedStringLiteral(query, start);
			case SINGLE_QUOTED_STRING_LITERAL:
				return verifySingleQuotedStringLiteral(query, start);
			case ESCAPED_STRING_LITERAL:
				return verifyEscapedStringLiteral(query, start);
			case UNICODE_LITERAL:
				return verifyUnicodeLiteral(query, start);
			case HEX_LITERAL:
				return verifyHexadecimalLiteral(query, start);
			case BITSTRING_LITERAL:
				return verifyBitStringLiteral(query, start);
			case NUMERIC_LITERAL:
				return verifyNumericLiteral(query, start);
			case IDENTIFIER:
				return verifyIdentifier(query, start);
			case QUOTED_IDENTIFIER:
				return verifyQuotedIdentifier(query, start);
			default:
				return start * -1;
		}
	}

	private static boolean isSingleLineComment(String query, int start) {
		// regionMatches gives false rather than throwing when fewer than two characters remain.
		return query.regionMatches(start, "--", 0, 2);
	}

	private static boolean isMultiLineComment(String query, int start) {
		return query.regionMatches(start, "/*", 0, 2);
	}

	/**
	 * Returns the index after the end of the comment (immediately after any line terminator).
	 * If the comment does not end in a line terminating sequence, the query length will be
	 * returned.
	 */
	private static int verifySingleLineComment(String query, int start) {
		int queryLength = query.length();
		start += 2;
		while (start < queryLength) {
			// A result different from start means a line terminator sits here; "\r\n" counts as
			// one terminator and is included in the comment.
			int commentTerminus = skipLineTerminatingSequence(query, start);
			if (commentTerminus != start) {
				return commentTerminus;
			}
			start++;
		}
		return queryLength;
	}

	/**
	 * Returns index unchanged when no terminator is there, else the index just past "\n", "\r" or
	 * "\r\n"; callers detect a terminator by comparing with the index they passed. index must be
	 * inside the query.
	 */
	private static int skipLineTerminatingSequence(String query, int index) {
		char c = query.charAt(index);
		if (c == '\n') {
			return index + 1;
		} else if (c == '\r') {
			index++;
			if (index < query.length() && query.charAt(index) == '\n') {
				index++;
			}
			return index;
		} else {
			return index;
		}
	}

	/**
	 * Returns the index after the end of the comment. If the comment is not terminated
	 * with "*&#47;", the query length will be returned.
	 */
	private static int verifyMultiLineComment(String query, int start) {
		int foundIndex = query.indexOf("*/", start + 2);
		if (foundIndex >= 0) {
			return foundIndex + 2;
		} else {
			return query.length();
		}
	}

	/**
	 * Accepts an optional sign, then an optional '.', then requires a digit, so "-.5", "+3" and
	 * ".5" start numbers while "-x", "." and a lone "-" do not; each step checks the query end
	 * first.
	 */
	private static boolean isNumericLiteral(String query, int start) {
		char c = query.charAt(start);
		final int queryLength = query.length();
		if (c == '-' || c == '+') {
			if (++start >= queryLength) {
				return false;
			}
			c = query.charAt(start);
		}
		if (c == '.') {
			if (++start >= queryLength) {
				return false;
			}
			c = query.charAt(start);
		}
		return Character.isDigit(c);
	}

	/**
	 * Walks digit runs, feeding each character that ends a run to numericStateVerifier; after an
	 * exponent marker the following character is fed too. The loop stops on an end state or at the
	 * query end, and the result is where the last run stopped, negated when the final state is not
	 * valid.
	 */
	private int verifyNumericLiteral(String query, int start) {
		char lastChar = query.charAt(start);
		// Sign and dot are consumed without bounds checks because isNumericLiteral already
		// confirmed a character follows each.
		if (lastChar == '+' || lastChar == '-') {
			lastChar = query.charAt(++start);
		}
		NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if (lastChar == '.') {
			state = NumericStateVerifier.NumericState.DECIMAL;
			lastChar = query.charAt(++start);
		}
		if (!numericStateVerifier.isDigit(lastChar)) {
			return start * -1;
		}
		final int queryLength = query.length();
		int firstEnd;
		while ((firstEnd = skipDigits(query, start, queryLength)) < queryLength) {
			state = numericStateVerifier.verify(state, query.charAt(firstEnd));
			if (state == NumericStateVerifier.NumericState.EXPONENT && firstEnd + 1 < queryLength) {
				state = numericStateVerifier.verify(state, query.charAt(++firstEnd));
			}
			if (state.isEnd()) {
				break;
			}
			start = firstEnd + 1;
		}
		if (!state.isComplete() && start < queryLength) {
			state = numericStateVerifier.verify(state, query.charAt(start));
		}
		return state.isValid() ? firstEnd : firstEnd * -1;
	}

	private static boolean isSingleQuotedStringLiteral(String query, int start) {
		return query.charAt(start) == '\'';
	}

	/**
	 * A doubled closer inside counts as an escaped closer, so "'it''s'" is read whole and returns
	 * 7. Unterminated text returns the negated query length.
	 */
	private static int verifySingleQuotedStringLiteral(String query, int start) {
		final int queryLength = query.length();
		final char terminalChar = query.charAt(start++);
		while (start < queryLength) {
			char c = query.charAt(start);
			if (c == terminalChar) {
				if (++start >= queryLength) {
					return start;
				} else if (query.charAt(start) == terminalChar) {
					start++;
				} else {
					return start;
				}
			} else {
				start++;
			}
		}
		return queryLength * -1;
	}

	/**
	 * Needs '$', then tag characters ('_', letters or digits, or any char at or above 0x80), then
	 * another '$'; "$tag$" and "$$" qualify, while "$1 " stops at the space and does not.
	 */
	private static boolean isDollarQuotedStringLiteral(String query, int start) {
		if (query.charAt(start) != '$') {
			return false;
		}
		start++;
		while (start < query.length()) {
			char c = query.charAt(start);
			if (c == '$') {
				return start != query.length();
			} else if (!(c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c) || c >= 0x80)) {
				return false;
			}
			start++;
		}
		return start != query.length();
	}

	/**
	 * tagSize counts the characters between the two opening dollars, and each later '$' is tested
	 * as the start of an identical closing tag. Example: "$a$x$a$" has tagSize 1, finds '$' at 4,
	 * matches "$a$" there and returns 7. No closing tag gives the negated query length.
	 */
	private static int verifyDollarQuotedStringLiteral(String query, int start) {
		final int startDollarTagIndex = start;
		int endDollarTagIndex = query.indexOf('$', start + 1);
		final int tagSize = endDollarTagIndex - 1 - startDollarTagIndex;
		start = endDollarTagIndex + 1;
		while (start < query.length()) {
			start = query.indexOf('$', start);
			if (start == -1) {
				break;
			}
			// An empty tag closes at the first "$$", so "$$x$$" returns 5.
			if (tagSize == 0) {
				int endDollarIndex = start + 1;
				if (endDollarIndex < query.length() && query.charAt(endDollarIndex) == '$') {
					return endDollarIndex + 1;
				}
			} else {
				int endDollarIndex = (start + tagSize + 1);
				if (query.regionMatches(startDollarTagIndex, query, start, endDollarIndex + 1 - start)) {
					return endDollarIndex + 1;
				}
			}
			start++;
		}
		return query.length() * -1;
	}

	private static boolean isEscapedStringLiteral(String query, int start) {
		return query.startsWith("E'", start) || query.startsWith("e'", start);
	}

	private static int verifyEscapedStringLiteral(String query, int start) {
		start = verifySingleQuotedStringLiteral(query, start + 1);
		// handles the corner-case of backslash-escaped characters. If there are an odd number of
		// successive (non-literal) backslashes, then the SingleQuote will not terminate
		if (start >= 2 &&
		    start < query.length() &&
		    query.charAt(start - 2) == '\\' &&
		    countSuccessiveBackslashes(query, start - 2) % 2 != 0) {
			// Restarts at the escaped quote, which then acts as the opener, so scanning resumes to
			// the next quote; for E'a\'b' the first scan stops at 5, the restart begins at 3 and
			// the result is 7.
			return verifyEscapedStringLiteral(query, start - 2);
		}
		return start;
	}

	/**
	 * Counts backslashes backward from start, stopping at the first other character or before
	 * index 0.
	 */
	private static int countSuccessiveBackslashes(String query, int start) {
		int count = 0;
		while (start >= 0 && query.charAt(start) == '\\') {
			count++;
			start--;
		}
		return count;
	}

	private static boolean isUnicodeLiteral(String query, int start) {
		return query.startsWith("U&'", start) || query.startsWith("u&'", start);
	}

	/**
	 * Skips "U&" so the scan opens on the quote.
	 */
	private static int verifyUnicodeLiteral(String query, int start) {
		return verifySingleQuotedStringLiteral(query, start + 2);
	}

	private static boolean isHexadecimalLiteral(String query, int start) {
		return query.startsWith("X'", start) || query.startsWith("x'", start);
	}

	private static int verifyHexadecimalLiteral(String query, int start) {
		return verifyPrefixedStringLiteral(query, start, HEX_CHECKER);
	}

	private static boolean isBitStringLiteral(String query, int start) {
		return query.startsWith("B'", start) || query.startsWith("b'", start);
	}

	private static int verifyBitStringLiteral(String query, int start) {
		return verifyPrefixedStringLiteral(query, start, BINARY_CHECKER);
	}

	/**
	 * Line terminators inside are skipped unchecked; every other character up to the closing quote
	 * must satisfy checker, else the negated position of the first bad one is returned. X'1F'
	 * returns 5; an unterminated literal returns the negated query length.
	 */
	private static int verifyPrefixedStringLiteral(String query, int start, CharChecker checker) {
		start += 2; // skip the "X'" or "B'"
		while (start < query.length() && query.charAt(start) != '\'') {
			start = skipLineTerminatingSequence(query, start);
			if (start >= query.length() || query.charAt(start) == '\'') {
				// continue re-tests the loop condition, so a terminator just before the closing
				// quote or the query end is settled there.
				continue;
			}
			char c = query.charAt(start);
			if (!checker.matches(c)) {
				return start * -1;
			}
			start++;
		}
		return start < query.length() ? start + 1 : start * -1;
	}

	private static boolean isQuotedIdentifier(String query, int start) {
		return query.charAt(start) == '"';
	}

	/**
	 * A letter, '_', '$' or a U&" prefix starts an identifier; a digit cannot.
	 */
	private static boolean isIdentifier(String query, int start) {
		char c = query.charAt(start);
		return (
		    isUnicodeIdentifier(query, start)
		    || Character.isLetter(c)
		    || c == '_'
		    || c == '$'
		);
	}

	private static boolean isUnicodeIdentifier(String query, int start) {
		return query.startsWith("U&\"", start) || query.startsWith("u&\"", start);
	}

	private static boolean isMultiPartIdentifier(String query, int start) {
		return start < query.length() && query.charAt(start) == '.';
	}

	/**
	 * From the second character, accepts '$', '_', characters LETTER_OR_DIGIT_CHECKER matches and
	 * any char at or above 0x80; for U&"name" the quoted part is scanned with '"' as closer. At
	 * the first other character, a following '.' continues with the next part.
	 */
	private static int verifyIdentifier(String query, int start) {
		final int queryLength = query.length();
		start += 1;
		while (start < queryLength) {
			if (isUnicodeIdentifier(query, start - 1)) {
				start = verifySingleQuotedStringLiteral(query, start + 1);
				if (start < 0) {
					return start;
				}
			} else {
				char c = query.charAt(start);
				boolean asciiChar = (
				    c == '$' ||
				    c == '_' ||
				    LETTER_OR_DIGIT_CHECKER.matches(c));
				boolean nonAsciiChar = c >= 0x80;
				if (asciiChar || nonAsciiChar) {
					start += 1;
					continue;
				}
			}
			if (isMultiPartIdentifier(query, start)) {
				// Parts chain recursively: "s.t.*" ends at 5.
				return verifyMultiPartIdentifier(query, start + 1);
			} else {
				return start;
			}
		}
		return queryLength;
	}

	/**
	 * A '.' must be followed by '*', a quoted identifier or an identifier; anything else,
	 * including the query end, gives the negated position after the dot.
	 */
	private static int verifyMultiPartIdentifier(String query, int start) {
		if (start < query.length()) {
			if (query.charAt(start) == '*') {
				return start + 1;
			} else if (isQuotedIdentifier(query, start)) {
				return verifyQuotedIdentifier(query, start);
			} else if (isIdentifier(query, start)) {
				return verifyIdentifier(query, start);
			}
		}
		return start * -1;
	}

	/**
	 * Unterminated quotes give the negated query length; a '.' right after the closing quote
	 * chains into the next part, as in "s".t.
	 */
	private static int verifyQuotedIdentifier(String query, int start) {
		start = verifySingleQuotedStringLiteral(query, start);
		if (start < 0) {
			return query.length() * -1;
		} if (start < query.length() && isMultiPartIdentifier(query, start)) {
			return verifyMultiPartIdentifier(query, start + 1);
		} else {
			return start;
		}
	}

	@Override
	protected PostgresSQLToken getLengthOneDelimiterToken() {
		return PostgresSQLToken.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.POSTGRES;
	}
}
