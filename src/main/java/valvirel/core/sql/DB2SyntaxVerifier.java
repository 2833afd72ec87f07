/*
 * Tokenizes DB2 SQL for the SQLSyntaxVerifier base class. identifyNextToken classifies the token
 * that starts at an index, and verifyNextToken scans it and returns the index just past it, or a
 * negated index when it is malformed or unterminated. Dotted names are checked part by part
 * through mutual recursion between the identifier methods. Numbers run through the
 * numericStateVerifier state machine.
 */
package valvirel.core.sql;

import java.util.Arrays;

import valvirel.core.tainting.TaintInformationService;

final class DB2SyntaxVerifier extends SQLSyntaxVerifier<DB2Token> {

	private static final String SINGLE_LINE_COMMENT_IDENTIFIER = "--";
	private static final String MULTILINE_COMMENT_OPEN_IDENTIFIER = "/*";
	private static final String MULTILINE_COMMENT_CLOSE_IDENTIFIER = "*/";
	private static final String HEX_LITERAL_IDENTIFIER = "X'";
	private static final String UNICODE_LITERAL_IDENTIFIER = "U&'";
	private static final String GSTRING_N_LITERAL_IDENTIFIER = "N'";
	private static final String GSTRING_G_LITERAL_IDENTIFIER = "G'";
	private static final String GSTRING_UNICODE_LITERAL_IDENTIFIER = "GX'";
	private static final String UCS2_STRING_LITERAL_IDENTIFIER = "UX'";

	/**
	 * Shared by all instances and filled once by the static block. getDelimiterLength takes its
	 * longest match, so "<>" becomes one two-character delimiter rather than "<" followed by ">".
	 */
	private static final PrefixTree PREFIX_TREE = new PrefixTree();

	static {
		PREFIX_TREE.addAll(Arrays.asList("+", "-", "/", "*", "=", "<", ">", "<>", "<=", ">=", "^=", "^<", "^>", "!=",
				"!<", "!>", "\u00AC=", "\u00AC<", "\u00AC>", ";", "(", ")", "{", "}", ",", ".", "!", "\"", "&", "'", "|",
				"||", "%", "[", "]", "^", "_", "\\"));
	}

	/**
	 * Number state machine with no float or double suffixes: isSuffix rejects every character.
	 */
	private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {

		@Override
		protected boolean isSuffix(char nextChar) {
			// DB2 does not support DOUBLE or FLOAT suffixes
			return false;
		}

		@Override
		protected boolean isDigit(char nextChar) {
			return SQLSyntaxVerifier.DIGIT_CHECKER.matches(nextChar);
		}

		@Override
		protected NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state for " + DB2SyntaxVerifier.class.getSimpleName());
		}

	};

	public DB2SyntaxVerifier(TaintInformationService taintInfoService) {
		super(taintInfoService);
	}

	/**
	 * Order matters: comments are tested before numbers so "--" is not read as a signed number.
	 * Every prefixed literal (X', U&', G', N', GX', UX') is tested before isIdentifier, which
	 * would otherwise claim its leading letter. index must lie inside query, because several
	 * checks read charAt(index) without a guard.
	 */
	@Override
	protected DB2Token identifyNextToken(String query, int index) {
		if (isSingleLineComment(query, index))
			return DB2Token.SINGLE_LINE_COMMENT;

		if (isMultiLineComment(query, index))
			return DB2Token.MULTI_LINE_COMMENT;

		if (isNumericLiteral(query, index))
			return DB2Token.NUMERIC_LITERAL;

		if (isStringLiteral(query, index))
			return DB2Token.STRING_LITERAL;

		if (isUnicodeLiteral(query, index))
			return DB2Token.UNICODE_LITERAL;

		if (isHexadecimalLiteral(query, index))
			return DB2Token.HEX_LITERAL;

		if (isGStringListeral(query, index))
			return DB2Token.GSTRING_LITERAL;

		if (isUGStringListeral(query, index))
			return DB2Token.UGSTRING_LITERAL;

		if (isUCS2StringLiteral(query, index))
			return DB2Token.UCS2STRING_LITERAL;

		if (isQuotedIdentifier(query, index))
			return DB2Token.QUOTED_IDENTIFIER;

		if (isHostVariable(query, index))
			return DB2Token.HOST_VARIABLE;

		if (isIdentifier(query, index))
			return DB2Token.IDENTIFIER;

		// Fallback: a longest delimiter match of 1 or 2 characters gives a delimiter token, and
		// any other length gives UNKNOWN_TOKEN.
		switch (getDelimiterLength(query, index)) {
			case 1:
				return DB2Token.LENGTH_ONE_DELIMITER;
			case 2:
				return DB2Token.LENGTH_TWO_DELIMITER;
			default:
				return DB2Token.UNKNOWN_TOKEN;
		}
	}

	/**
	 * Returns the exclusive end of the token. A negative value marks failure, so UNKNOWN_TOKEN
	 * fails at the current position. Example: "'ab' x" from 0 returns 4.
	 */
	@Override
	protected int verifyNextToken(DB2Token nextToken, String query, int index) {
		switch (nextToken) {
			case LENGTH_ONE_DELIMITER:
				return index + 1;
			case LENGTH_TWO_DELIMITER:
				return index + 2;

			case SINGLE_LINE_COMMENT:
				return verifySingleLineComment(query, index);
			case MULTI_LINE_COMMENT:
				return verifyMultiLineComment(query, index);

			case STRING_LITERAL:
				return verifyStringLiteral(query, index);
			case UNICODE_LITERAL:
				return verifyUnicodeLiteral(query, index);

			case NUMERIC_LITERAL:
				return verifyNumericLiteral(query, index);

			case IDENTIFIER:
				return verifyIdentifier(query, index);
			case QUOTED_IDENTIFIER:
				return verifyQuotedIdentifier(query, index);

			case HEX_LITERAL:
				return verifyHexadecimalLiteral(query, index);
			case GSTRING_LITERAL:
				return verifyGStringlLiteral(query, index);
			case UGSTRING_LITERAL:
				return verifyUGStringLiteral(query, index);
			case UCS2STRING_LITERAL:
				return verifyUCS2StringLiteral(query, index);

			case HOST_VARIABLE:
				return verifyHostVariable(query, index);

			default:
				return index * -1;
		}
	}

	/**
	 * True only when a comment of the same kind as taintedToken opens exactly at
	 * taintedEndExclusive.
	 */
	@Override
	protected boolean isComment(DB2Token taintedToken, String query, int taintedEndExclusive) {
		if (taintedToken == DB2Token.SINGLE_LINE_COMMENT)
			return isSingleLineComment(query, taintedEndExclusive);

		if (taintedToken == DB2Token.MULTI_LINE_COMMENT)
			return isMultiLineComment(query, taintedEndExclusive);

		return false;
	}

	private boolean isSingleLineComment(String query, int index) {
		return query.startsWith(SINGLE_LINE_COMMENT_IDENTIFIER, index);
	}

	private boolean isMultiLineComment(String query, int index) {
		return query.startsWith(MULTILINE_COMMENT_OPEN_IDENTIFIER, index);
	}

	/**
	 * Accepts an optional sign, then an optional '.', then requires a digit, so "-5" and "-.5"
	 * qualify but "-x" does not. Each step first checks that another character exists.
	 */
	private boolean isNumericLiteral(String query, int index) {
		char c = query.charAt(index);
		int queryLength = query.length();

		if (c == '-' || c == '+') {
			if (isSingleLineComment(query, index) || index + 1 >= queryLength)
				return false;
			c = query.charAt(++index);
		}
		if (c == '.') {
			if (index + 1 >= queryLength)
				return false;
			c = query.charAt(++index);
		}

		return DIGIT_CHECKER.matches(c);
	}

	private boolean isStringLiteral(String query, int index) {
		char c = query.charAt(index);
		return c == '\'';
	}

	private boolean isHexadecimalLiteral(String query, int index) {
		return isPrefixedLiteral(query, index, HEX_LITERAL_IDENTIFIER);
	}

	private boolean isUnicodeLiteral(String query, int index) {
		return isPrefixedLiteral(query, index, UNICODE_LITERAL_IDENTIFIER);
	}

	private boolean isGStringListeral(String query, int index) {
		return isPrefixedLiteral(query, index, GSTRING_G_LITERAL_IDENTIFIER)
				|| isPrefixedLiteral(query, index, GSTRING_N_LITERAL_IDENTIFIER);
	}

	private boolean isUGStringListeral(String query, int index) {
		return isPrefixedLiteral(query, index, GSTRING_UNICODE_LITERAL_IDENTIFIER);
	}

	private boolean isUCS2StringLiteral(String query, int index) {
		return isPrefixedLiteral(query, index, UCS2_STRING_LITERAL_IDENTIFIER);
	}

	private boolean isPrefixedLiteral(String query, int index, String prefixIdentifier) {
		if (index + (prefixIdentifier.length() - 1) >= query.length())
			return false;
		return query.startsWith(prefixIdentifier, index);
	}

	private boolean isQuotedIdentifier(String query, int index) {
		char c = query.charAt(index);
		return c == '"';
	}

	/**
	 * A trailing ':' with nothing after it falls through to the delimiter lookup.
	 */
	private boolean isHostVariable(String query, int index) {
		if (index + 1 >= query.length())
			return false;
		return query.startsWith(":", index);
	}

	private boolean isIdentifier(String query, int index) {
		int c = query.charAt(index);
		boolean isValidAscii = LETTER_OR_DIGIT_CHECKER.matches((char)c);
		return isValidAscii;
	}

	private int getDelimiterLength(String query, int index) {
		return PREFIX_TREE.getLongestPrefixLength(query, index);
	}

	/**
	 * Ends after '\n', '\r' or "\r\n", so the result is the start of the next line. Example:
	 * "--a\r\nX" returns 5. A comment that runs to the end of the query returns the positive
	 * queryLength.
	 */
	private int verifySingleLineComment(String query, int index) {
		int queryLength = query.length();
		index++;
		for (; index < queryLength; index++) {
			final char c = query.charAt(index);
			if (c == '\n')
				return index + 1;
			if (c == '\r') {
				index++;
				if (index < queryLength && query.charAt(index) == '\n')
					index++;
				return index;
			}
		}
		return queryLength;
	}

	private int verifyMultiLineComment(String query, int start) {
		int foundIndex = query.indexOf(MULTILINE_COMMENT_CLOSE_IDENTIFIER, start + MULTILINE_COMMENT_OPEN_IDENTIFIER.length());
		if (foundIndex >= 0)
			foundIndex += MULTILINE_COMMENT_CLOSE_IDENTIFIER.length();
		return foundIndex;
	}

	private int verifyStringLiteral(String query, int index) {
		int queryLength = query.length();

		index++;// '
		return verifyString(query, index, queryLength);
	}

	private int verifyUnicodeLiteral(String query, int index) {
		return verifyPrefixedStringLiteral(query, index, UNICODE_LITERAL_IDENTIFIER);
	}

	private int verifyHexadecimalLiteral(String query, int index) {
		return verifyPrefixedStringLiteral(query, index, HEX_LITERAL_IDENTIFIER);
	}

	private int verifyUGStringLiteral(String query, int index) {
		return verifyPrefixedStringLiteral(query, index, GSTRING_UNICODE_LITERAL_IDENTIFIER);
	}

	private int verifyGStringlLiteral(String query, int index) {
		return verifyPrefixedStringLiteral(query, index, GSTRING_G_LITERAL_IDENTIFIER);
	}

	private int verifyUCS2StringLiteral(String query, int index) {
		return verifyPrefixedStringLiteral(query, index, UCS2_STRING_LITERAL_IDENTIFIER);
	}

	/**
	 * Each prefix ends with its opening quote, so skipping its length lands on the first content
	 * character. G'… and N'… both skip two characters, and the content is scanned like a plain
	 * string.
	 */
	private int verifyPrefixedStringLiteral(String query, int index, String prefixIdentifier) {
		int queryLength = query.length();

		// the prefix already includes the opening quote
		index += prefixIdentifier.length();
		return verifyString(query, index, queryLength);
	}

	/**
	 * A doubled quote '' is an escaped quote and the scan goes on, while a single quote ends the
	 * literal. Example: "'a''b' x" returns 6. An unterminated literal returns the negated query
	 * length.
	 */
	private int verifyString(String query, int index, int queryLength) {
		for (; index < queryLength; index++) {
			final char c = query.charAt(index);
			if (c == '\'') {
				index++;
				if (index >= queryLength)
					return index;
				final char next = query.charAt(index);
				if (next != '\'')
					return index;
			}
		}
		return queryLength * -1;
	}

	/**
	 * Example: ":a1 x" returns 3, the first index that is not a letter, digit, '$' or '_'.
	 */
	private int verifyHostVariable(String query, int index) {
		int queryLength = query.length();
		index++;

		for (; index < queryLength; index++) {
			final char c = query.charAt(index);
			if (c == '$' || c == '_')
				continue;
			if (!LETTER_OR_DIGIT_CHECKER.matches(c))
				return index;
		}
		return index;
	}

	/**
	 * The first '"' closes the identifier. If a '.' follows, the end of the next name part is
	 * returned. A NUL character or a missing closing quote fails with the negated query length.
	 */
	private int verifyQuotedIdentifier(String query, int index) {
		final char terminalChar = query.charAt(index);
		int queryLength = query.length();
		index++;

		for (; index < queryLength; index++) {
			final int c = query.charAt(index);
			boolean isOutsideValidRange = c < 1 || c > 65535;
			if (isOutsideValidRange)
				return queryLength * -1;
			if (c == '"') {
				if (terminalChar == '"') {
					index++;
					if (index >= queryLength)
						return index;
					if (isMultiPartIdentifier(query, index)) {
						return verifyMultiPartIdentifier(query, index + 1);
					} else {
						return index;
					}
				}
			}
		}
		return queryLength * -1;
	}

	/**
	 * Example: "a.b c" stops at the '.', then verifies "b" from 2 and returns 3.
	 */
	private int verifyIdentifier(String query, int index) {
		int queryLength = query.length();
		index++;

		for (; index < queryLength; index++) {
			final char c = query.charAt(index);
			boolean isValidAscii = c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c);
			boolean isValidUnicode = c >= 0x80 && c <= 0xFFFF;
			if (!(isValidAscii || isValidUnicode))
				break;
		}
		if (isMultiPartIdentifier(query, index)) {
			return verifyMultiPartIdentifier(query, index + 1);
		} else {
			return index;
		}
	}

	private boolean isMultiPartIdentifier(String query, int index) {
		if (index < query.length()) {
			final char nextChar = query.charAt(index);
			return nextChar == '.';
		}
		return false;
	}

	/**
	 * A dot at the end of the query, or one followed by something other than a name start, fails.
	 */
	private int verifyMultiPartIdentifier(String query, int index) {
		if (index >= query.length())
			return index * -1;
		if (isQuotedIdentifier(query, index)) {
			return verifyQuotedIdentifier(query, index);
		}
		if (isIdentifier(query, index)) {
			return verifyIdentifier(query, index);
		}
		return index * -1;
	}

	/**
	 * Relies on isNumericLiteral having matched, which guarantees a character after any sign or
	 * dot. Each pass skips a digit run and feeds the character that stopped it to the state
	 * machine.
	 */
	private int verifyNumericLiteral(String query, int index) {
		int nextIndex;
		int lastIndex = index;
		char lastChar = query.charAt(lastIndex);

		if (lastChar == '+' || lastChar == '-') {
			lastIndex++;//+ |-
			lastChar = query.charAt(lastIndex);
		}
		NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if (lastChar == '.') {
			state = NumericStateVerifier.NumericState.DECIMAL;
			lastIndex++;//.
			lastChar = query.charAt(lastIndex);
		}
		if (!numericStateVerifier.isDigit(lastChar))
			return lastIndex * -1;

		nextIndex = lastIndex;
		final int queryLength = query.length();
		while ((nextIndex = skipDigits(query, lastIndex, queryLength)) < queryLength) {
			state = numericStateVerifier.verify(state, query.charAt(nextIndex));

			// After an exponent marker, the sign and then the digit are fed directly rather than
			// left to skipDigits.
			if (state == NumericStateVerifier.NumericState.EXPONENT) {
				if (nextIndex + 1 < queryLength) {
					nextIndex++;// +|-
					state = numericStateVerifier.verify(state, query.charAt(nextIndex));
				}
			}
			if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN) {
				if (nextIndex + 1 < queryLength) {
					nextIndex++;// 0-9+
					state = numericStateVerifier.verify(state, query.charAt(nextIndex));
				}
			}

			if (state.isEnd())
				break;
			lastIndex = nextIndex + 1;
		}
		if (!state.isComplete()) {
			// give an incomplete number one more character to reach a complete state
			if (lastIndex < queryLength)
				state = numericStateVerifier.verify(state, query.charAt(lastIndex));
		}

		// If the digits run to the end of the query, nextIndex equals queryLength.
		return state.isValid() ? nextIndex : nextIndex * -1;
	}

	@Override
	protected DB2Token getUnknownToken() {
		return DB2Token.UNKNOWN_TOKEN;
	}

	@Override
	protected DB2Token getLengthOneDelimiterToken() {
		return DB2Token.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.DB2;
	}

}
