/*
 * Tokenizes a Sybase query one token at a time for the SQLSyntaxVerifier base class.
 * identifyNextToken looks at the characters at a position and picks a token kind, and
 * verifyNextToken then scans that token and returns the index just past it, or the negated index
 * where the scan failed. Each is-method only peeks, and each verify-method assumes its matching
 * is-method already accepted the same position, so a verify-method reads characters without
 * rechecking them. The quotedIdentifierMode flag, set at construction, decides whether a double
 * quote opens a string literal or a delimited identifier.
 */
package valvirel.core.sql;

import java.util.Arrays;
import java.util.HashSet;

import valvirel.core.tainting.TaintInformationService;

/**
 * The <b>SybaseSyntaxVerifier</b> checks for syntax injection in Sybase Adaptive Server Enterprise and Sybase Anywhere queries.
 */
final class SybaseSyntaxVerifier extends SQLSyntaxVerifier<SybaseSQLToken> {
	/**
	 * When true, a double quote opens a delimited identifier; when false, it opens a string
	 * literal, so each '"' falls into exactly one of the two checks.
	 */
	private final boolean quotedIdentifierMode;
	
	SybaseSyntaxVerifier(boolean quotedIdentifierMode, TaintInformationService taintInfoService) {
		super(taintInfoService);
		
		this.quotedIdentifierMode = quotedIdentifierMode;
	}
	
	/**
	 * Answers whether the text at start opens the given comment kind; any token type other than
	 * the two comment kinds yields false.
	 */
	@Override
	protected boolean isComment(SybaseSQLToken commentType, String query, int start) {
		if (commentType == SybaseSQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(query, start);
		}
		else if (commentType == SybaseSQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(query, start);
		}
		
		return false;
	}
	
	/**
	 * getLongestPrefixLength picks the longest matching entry, so '>=' is read as one
	 * two-character delimiter rather than '>' followed by '='.
	 */
	private static final PrefixTree PREFIX_TREE = new PrefixTree(Arrays.asList(new String[]{
			"+", "-", "*", "/", "%", "&", "|", "^", "~", "=", ">", "<", ">=", "<=",
			"<>", "!<", "!=", "!>", "*=", "=*", "||", "(", ")", ";", ",", ":"
	}));
	@Override
	protected SybaseSQLToken getUnknownToken() {
		return SybaseSQLToken.UNKNOWN_TOKEN;
	}
	
	@Override
	protected SybaseSQLToken getLengthOneDelimiterToken() {
		return SybaseSQLToken.LENGTH_ONE_DELIMITER;
	}
	
	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.SYBASE;
	}

	private int getDelimiterLength(String query, int start) {
		// use the Prefix Tree from above 
		return PREFIX_TREE.getLongestPrefixLength(query, start);
	}

	/**
	 * The order of checks resolves overlaps: '--' is a comment before '-' can start a number, '0x'
	 * is hex before '0' can start a number, and a sign followed by a digit is numeric before it
	 * can be a delimiter. '-$' reaches the money check only after the numeric check fails. Only
	 * prefix lengths one and two map to delimiter tokens; any other length falls through to
	 * UNKNOWN_TOKEN.
	 */
	@Override
	protected SybaseSQLToken identifyNextToken(String query, int start) {
		if (isSingleLineComment(query, start)) return SybaseSQLToken.SINGLE_LINE_COMMENT;
		if (isMultiLineComment(query, start)) return SybaseSQLToken.MULTI_LINE_COMMENT;
		if (isHexadecimalLiteral(query, start)) return SybaseSQLToken.HEX_LITERAL;
		if (isNumericLiteral(query, start)) return SybaseSQLToken.NUMERIC_LITERAL;
		if (isStringLiteral(query, start)) return SybaseSQLToken.STRING_LITERAL;
		// double quotes delimit identifiers only in quoted identifier mode; brackets always do
		if (isDelimitedIdentifier(query, start)) return SybaseSQLToken.DELIMITED_IDENTIFIER;
		if (isIdentifier(query, start)) return SybaseSQLToken.IDENTIFIER;
		if (isMoneyLiteral(query, start)) return SybaseSQLToken.MONEY;
		final int delimLen = getDelimiterLength(query, start);
		switch (delimLen) {
		case 1: return SybaseSQLToken.LENGTH_ONE_DELIMITER;
		case 2: return SybaseSQLToken.LENGTH_TWO_DELIMITER;
		}
		return SybaseSQLToken.UNKNOWN_TOKEN;
	}
	
	/**
	 * Returns the index just past the verified token, or the negated abort index; a token kind
	 * without a case, such as UNKNOWN_TOKEN, returns -start.
	 */
	@Override
	protected int verifyNextToken(SybaseSQLToken token, String query, int start) {
		switch(token) {
		case LENGTH_ONE_DELIMITER : return start+1;
		case LENGTH_TWO_DELIMITER : return start+2;
		case SINGLE_LINE_COMMENT : return verifySingleLineComment(query, start);
		case MULTI_LINE_COMMENT : return verifyMultiLineComment(query, start);
		case STRING_LITERAL : return verifyStringLiteral(query, start);
		case NUMERIC_LITERAL : return verifyNumericLiteral(query, start);
		case IDENTIFIER : return verifyIdentifier(query, start);
		case DELIMITED_IDENTIFIER : return verifyDelimitedIdentifier(query, start);
		case HEX_LITERAL : return verifyHexadecimalLiteral(query, start);
		case MONEY : return verifyMoneyLiteral(query, start);
		}
		return -1 * start;
	}
	
	/**
	 * Also used through REGULAR_IDENTIFIER_CHECKER as a non-leading identifier character, so 'a$b'
	 * is one identifier while '$5' is money.
	 */
	private static final CharChecker CURRENCY_SYMBOL_CHECKER = new CharChecker() {
		private HashSet<Character> ALLOWED_CHARS = new HashSet<Character>(Arrays.asList(new Character[]{
				'$',			// dollar
				'\u00A2',		// cent
				'\u00A3',		// pound
				'\u00A4',		// generic currency sign
				'\u00A5',		// yen
				'\u09F2',		// bengali
				'\u09F3',		// bengali
				'\u0E3F',		// thailand
				'\u17DB',		// khmer
				'\u20A0',		// unicode currency symbols block
				'\u20A1',
				'\u20A2',
				'\u20A3',
				'\u20A4',
				'\u20A5',
				'\u20A6',
				'\u20A7',
				'\u20A8',
				'\u20A9',
				'\u20AA',
				'\u20AB',
				'\u20AC',
				'\u20AD',
				'\u20AE',
				'\u20AF',
				'\u20B0',
				'\u20B1',
				'\uFDFC',		// currency symbol for "rial"
				'\uFE69',		// small dollar sign
				'\uFF04',		// fullwidth dollar sign
				'\uFFE0',		// fullwidth cent sign
				'\uFFE1',		// fullwidth pound sign
				'\uFFE5',		// fullwidth yen sign
				'\uFFE6'		// fullwidth won
		}));
		@Override
		public boolean matches(char c) {
			return ALLOWED_CHARS.contains(c);
		}
	};
	
	/**
	 * Peeks for an optional sign followed by a currency symbol; a sign at the very end of the
	 * query is not money.
	 */
	private boolean isMoneyLiteral(String query, int start) {
		char c = query.charAt(start);
		
		// check for optional sign
		if (c == '-' || c == '+') {
			start++;
			if (start >= query.length()) return false;
			
			c = query.charAt(start);
		}
		
		// matching a currency symbol is all we need to do here
		return CURRENCY_SYMBOL_CHECKER.matches(c);
	}
	/**
	 * Trace for '-$-12.5.3': the leading '-' and '$' are skipped to index 2, and the second '-' is
	 * accepted because '1' follows. Digits and the first dot then run to index 7, where the second
	 * dot ends the literal and 7 is returned. A sign after the symbol with no digit or dot behind
	 * it gives the negated index, while a bare '$' is valid.
	 */
	private int verifyMoneyLiteral(String query, int start) {
		char c;
		
		// skip any leading +/- character
		c = query.charAt(start);
		if (c == '-' || c == '+') start++;
		// skip the currency symbol
		start++;
		// check for end
		if (start >= query.length()) return start;
		// check for additional sign
		c = query.charAt(start);
		if (c == '+' || c == '-') {
			start++;
			if (start >= query.length() || (!DIGIT_CHECKER.matches(query.charAt(start)) && (query.charAt(start) != '.')))
				return start * -1; // signal abort
		}
		// start verifying the rest of the digit run (possibly a single decimal point allowed)
		boolean haveSeenDot = false;
		for (; start < query.length(); start++) {
			c = query.charAt(start);
			if (c == '.') {
				if (haveSeenDot) return start; // second dot ends the literal
				haveSeenDot = true;
				continue; // valid dot
			}
			if (!DIGIT_CHECKER.matches(c)) return start;
		}
		return start;
	}
	
	/**
	 * Accepts an optional sign, then an optional '.', then requires a digit, so '.5' and '-.5'
	 * qualify while '-.' or a trailing '+' do not. This also guarantees that the characters
	 * verifyNumericLiteral reads with charAt exist.
	 */
	private boolean isNumericLiteral(String query, int start) {
		char c = query.charAt(start);
		if (c == '-' || c == '+') {
			start++;
			if (start >= query.length()) return false;
			c = query.charAt(start);
		}
		
		// a leading "." must be followed by a digit
		if (c == '.') {
			start++;
			if (start >= query.length()) return false;
			c = query.charAt(start);
		}
		
		return DIGIT_CHECKER.matches(c);
	}
	
	/**
	 * isSuffix always returns false, so numbers here take no type suffix, and reaching the suffix
	 * transition throws IllegalStateException.
	 */
	private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {
		@Override
		protected NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state");
		}
		@Override
		protected boolean isDigit(char nextChar) {
			return DIGIT_CHECKER.matches(nextChar);
		}
		@Override
		protected boolean isSuffix(char nextChar) {
			return false;
		}
	};
	/**
	 * Starts in DECIMAL after a leading '.', otherwise in FIRST_DIGIT, then alternates between
	 * skipping a digit run and feeding the next non-digit to the state verifier. After a character
	 * moves the state to EXPONENT, the following character is fed at once, and likewise after
	 * EXPONENT_SIGN. The stop index is returned, negated if the final state is invalid.
	 */
	private int verifyNumericLiteral(String query, int start) {
		char lastChar = query.charAt(start);
		if (lastChar == '+' || lastChar == '-') {
			start++;
			lastChar = query.charAt(start);
		}
		NumericStateVerifier.NumericState state;
		if (lastChar == '.') {
			state = NumericStateVerifier.NumericState.DECIMAL;
			start++;
			lastChar = query.charAt(start);
		}
		else state = NumericStateVerifier.NumericState.FIRST_DIGIT;
		
		// use verifier to determine validity
		int nextIndex = start, queryLength = query.length();
		// nextIndex is reassigned in the condition, so when the loop ends this way it holds the
		// value that failed the test, and that value becomes the result.
		while ((nextIndex = skipDigits(query, start, queryLength)) < queryLength) {
			state = numericStateVerifier.verify(state, query.charAt(nextIndex));
			
			if (state == NumericStateVerifier.NumericState.EXPONENT && nextIndex+1 < queryLength) {
				state = numericStateVerifier.verify(state, query.charAt(++nextIndex));
			}
			
			if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN && nextIndex+1 < queryLength) {
				state = numericStateVerifier.verify(state, query.charAt(++nextIndex));
			}
			
			if (state.isEnd()) break;
			start = nextIndex + 1;
		}
		
		return state.isValid() ? nextIndex : nextIndex * -1;
	}
	
	/**
	 * Only the lowercase '0x' prefix is recognised here.
	 */
	private boolean isHexadecimalLiteral(String query, int start) {
		return query.startsWith("0x", start);
	}
	/**
	 * Consumes hex digits after '0x' and stops at the first other character; '0x' with no digits
	 * is accepted and ends two characters in.
	 */
	private int verifyHexadecimalLiteral(String query, int start) {
		// 0x is guaranteed here, so move past it
		start += 2;
		
		for (; start < query.length(); start++) {
			char c = query.charAt(start);
			
			if (!HEX_CHECKER.matches(c)) return start;
		}
		
		return start;
	}
	
	/**
	 * A U& or u& prefix is skipped before looking for the quote, and a prefix at the end of the
	 * query is not a string. Because this runs before the identifier check, "U&'x'" is not read as
	 * identifier U.
	 */
	private boolean isStringLiteral(String query, int start) {
		// exclude optional U& prefix
		if(query.startsWith("U&", start) || query.startsWith("u&", start)) {
			start += 2;
			if (start >= query.length()) {
				return false;
			}
		}
		
		char c = query.charAt(start);
		
		return c == '\'' || (c == '"' && !quotedIdentifierMode);
	}
	/**
	 * The opening quote is also the closer, and a doubled quote is an escape. For 'a''b', the
	 * quote at index 2 is followed by another at 3, so scanning continues, and the quote at 5 ends
	 * the literal, returning 6. An unterminated literal returns the negated query length.
	 */
	private int verifyStringLiteral(String query, int position) {
		// exclude optional U& prefix
		if(query.startsWith("U&", position) || query.startsWith("u&", position)) {
			position += 2;
		}
		
		int queryLength = query.length();
		
		// figure out which terminal character to use
		char terminalChar = query.charAt(position++);
		
		for (; position < queryLength; position++) {
			char c = query.charAt(position);
			if (c == terminalChar) {
				if (++position >= queryLength || query.charAt(position) != terminalChar) {
					return position;
				}
			}
		}
		
		return queryLength * -1;
	}
	
	private boolean isSingleLineComment(String query, int start) {
		return query.startsWith("--", start);
	}
	/**
	 * Ends after \n, after \r, or after \r\n taken as one terminator; a comment that runs to the
	 * end of the query is valid and returns the query length.
	 */
	private int verifySingleLineComment(String query, int start) {
		final int queryLength = query.length();
		start += 2;		// skip opening "--"
		
		// the comment ends at \n, \r or \r\n
		while (start < queryLength) {
			char c = query.charAt(start);
			
			switch (c) {
			case '\n' : return start + 1;
			case '\r' : {
				start++;
				if (start < queryLength && query.charAt(start) == '\n') start++;
				return start;
			}
			}
			
			start++;
		}
		
		return queryLength;
	}
	
	private boolean isMultiLineComment(String query, int start) {
		return query.startsWith("/*", start);
	}
	private int verifyMultiLineComment(String query, int start) {
		start += 2;
		
		int foundIndex = query.indexOf("*/", start);
		if (foundIndex < 0) return query.length() * -1;
		
		return foundIndex + 2; 
	}
	
	/**
	 * Digits and currency symbols may follow but cannot lead, which is why '$' and digits reach
	 * the money and number checks instead.
	 */
	private static final CharChecker REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER = new CharChecker() {
		@Override public boolean matches(char c) {
			return 	c == '@' ||		// local-only identifier
					c == '_' ||
					c == '#' ||
					LETTER_CHECKER.matches(c);
		}
	};
	
	private static final CharChecker REGULAR_IDENTIFIER_CHECKER = new CharChecker() {
		@Override public boolean matches(char c) {
			return 	LETTER_OR_DIGIT_CHECKER.matches(c) ||
					REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(c) ||
					CURRENCY_SYMBOL_CHECKER.matches(c);
		}
	};
	
	private boolean isIdentifier(String query, int start) {
		return REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(query.charAt(start));
	}
	/**
	 * Skips the first character, already accepted by isIdentifier, then consumes identifier
	 * characters. A '.' hands the rest to verifyMultiPartIdentifier, and a dot at the end of the
	 * query is rejected.
	 */
	private int verifyIdentifier(String query, int start) {
		int queryLength = query.length();
		// already verified start
		start++;
		
		while (start < queryLength) {
			char c = query.charAt(start);
			
			if (REGULAR_IDENTIFIER_CHECKER.matches(c)) {
				start++;
				continue;
			}
			if (c == '.') {
				// begin multi-part verification
				
				start++;
				if (start >= queryLength) return start * -1;
				
				return verifyMultiPartIdentifier(query, start, 1);
			}
			
			return start;
		}
		
		return queryLength;
	}
	
	/**
	 * Accepts what follows a dot: a delimited or regular identifier, which may continue with
	 * further dots, or another dot. timesSeenDot counts consecutive dots only, so 'db..t' passes
	 * while 'db...t' reaches three and is rejected. 'a.b.c.d' passes because each new part
	 * restarts the count at one. Anything else after a dot, or a dot at the end, returns the
	 * negated index.
	 */
	private int verifyMultiPartIdentifier(String query, int start, int timesSeenDot) {
		// check for delimited identifier first
		if (isDelimitedIdentifier(query, start)) return verifyDelimitedIdentifier(query, start);
		// check for an identifier
		if (isIdentifier(query, start)) return verifyIdentifier(query, start);
		// check for another dot
		if (query.charAt(start) == '.') {
			start++;
			if (start < query.length()) {
				// at most two dots in a row are accepted
				if (++timesSeenDot > 2) {
					return start * -1;
				}
				
				return verifyMultiPartIdentifier(query, start, timesSeenDot);
			}
		}
		
		return start * -1;	
	}
	
	private boolean isDelimitedIdentifier(String query, int start) {
		char c = query.charAt(start);
		return (c == '"' && quotedIdentifierMode) || c == '[';
	}
	/**
	 * '[' closes with ']' and a double quote with another double quote. Only the double-quote form
	 * treats a doubled closer as an escape, so for '[a]]' the first ']' ends the identifier and 3
	 * is returned. A dot right after the closer continues as a multi-part name, and an
	 * unterminated identifier yields the negated query length.
	 */
	private int verifyDelimitedIdentifier(String query, int start) {
		char terminalChar = query.charAt(start);
		terminalChar = (terminalChar == '[') ? ']' : terminalChar;
		final int queryLength = query.length();
		
		// skip begin/terminal character
		start++;
		
		for (; start < queryLength; start++) {
			char c = query.charAt(start);
			if (c == terminalChar) {
				if (++start >= queryLength) return start;
				
				c = query.charAt(start);
				if (c == '.') {
					// a multi-part identifier cannot end on a dot
					if (++start >= queryLength) return start * -1;
					
					return verifyMultiPartIdentifier(query, start, 1);
				}
				else if (terminalChar == '"' && c == terminalChar) {
					// the double-quote may be escaped by another double-quote to allow inclusion within the identifier
					continue;
				}
				else {
					return start;
				}
			}
		}
		
		return -1 * queryLength;
	}
}
