package valvirel.core.sql;

import valvirel.core.tainting.TaintInformationService;

/**
 * SQL parser/basic syntax verifier for Oracle SQL. All SQL here refers either
 * to (ANSI) SQL or to the Oracle SQL syntax unless otherwise qualified.
 */
final class OracleSQLSyntaxVerifier extends SQLSyntaxVerifier<OracleSQLToken> 
{
	private static final char[] SIMPLE_DELIMITER_SYMBOLS = {'+', '%', '\'', '.', '/', '(', ')', ':', ',', 
	'*', '"', '=', '<', '>', '@', ';', '-'};
	
	private static final String[] COMPOUND_DELIMITER_SYMBOLS = {":=", "=>", "||", "**", "<<", ">>",
	"/*", "*/", "..", "<>", "!=", "~=", "^=", "<=", ">=", "--"};
	
	/**
	 * Whitespace cannot open a q-quoted literal. These characters cause a negative return.
	 */
	private static final char[] INVALID_ALTERNATE_QUOTE_DELIMITERS = {' ', '\t', '\r'};
	private static final String[] ALTERNATE_QUOTE_DELIMITER_PAIRS = {"[]", "{}", "<>", "()"};
	
	private static final WhiteSpaceChecker WHITESPACE_CHECKER = new WhiteSpaceChecker();
	
	private static class WhiteSpaceChecker implements CharChecker 
	{
		@Override
		public boolean matches(char c) 
		{
			/**
			 * The end-of-string char '\0' is technically whitespace
			 */
			return c == '\0' || Character.isWhitespace(c);
		}
	}
	
	@Override
	protected CharChecker getWhiteSpaceChecker() {
		return WHITESPACE_CHECKER;
	}
	
	private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier()
	{
		@Override
		protected NumericState nextStateForSuffix() {
			return NumericState.VALID_END;
		}
		
		@Override
		protected boolean isSuffix(char nextChar) {
			// A trailing f/F/d/D ends the number immediately, as in 1.5f.
			return nextChar == 'f' || nextChar == 'F' || nextChar == 'd' || nextChar == 'D';
		}
		
		@Override
		protected boolean isDigit(char nextChar) {
			return SQLSyntaxVerifier.DIGIT_CHECKER.matches(nextChar);
		}
	};
	
	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.ORACLE;
	}
	
	@Override
	protected OracleSQLToken getUnknownToken() {
		return OracleSQLToken.UNKNOWN_TOKEN;
	}
	
	@Override
	protected OracleSQLToken getLengthOneDelimiterToken() {
		return OracleSQLToken.SIMPLE_DELIMITER;
	}
	
	public OracleSQLSyntaxVerifier(TaintInformationService taintInfoService) {
		super(taintInfoService);
	}
	
	@Override
	protected OracleSQLToken identifyNextToken(String query, int start) {
		/**
		 * Order is important in the following 'occurs' checks as some checks are a more
		 * general set of another Token type. For example, a string that begins with 'N'
		 * followed by a single quote is identified as an unicode String literal. However,
		 * that same string may match an identifier as defined by the syntax. However, since
		 * the unicode String literal check comes before the identifier check (because in
		 * const strings we want to match the most specific token type possible), we must 
		 * ensure that for compound Tokens (e.g., unicode string literals, numeric literals,
		 * quoted identifiers) we apply these checks in the correct order to identify them.
		 */
		final OracleSQLToken token;
		if(isSingleLineComment(query, start)) {
			token = OracleSQLToken.SINGLE_LINE_COMMENT;
		} else if(isMultiLineComment(query, start)) {
			token = OracleSQLToken.MULTI_LINE_COMMENT;
		} else if(isNumericLiteral(query, start)) {
			token = OracleSQLToken.NUMERIC_LITERAL;
		} else if(isStringLiteral(query, start)) {
			token = OracleSQLToken.STRING_LITERAL;
		} else if(isQuotedIdentifier(query, start)) {
			token = OracleSQLToken.QUOTED_IDENTIFIER;
		} else if(isIdentifier(query, start)) {
			token = OracleSQLToken.IDENTIFIER;
		} else if(isCompoundDelimiter(query, start)) {
			token = OracleSQLToken.COMPOUND_DELIMITER;
		} else if(isSimpleDelimiter(query, start)) {
			token = OracleSQLToken.SIMPLE_DELIMITER;
		} else {
			token = OracleSQLToken.UNKNOWN_TOKEN;
		}
		return token;
	}
	
	@Override
	protected int verifyNextToken(OracleSQLToken nextToken, String query, int start)
	{
		int nextStart;
		final OracleSQLToken thisToken = nextToken;
		switch(thisToken) {
		case SIMPLE_DELIMITER:
			nextStart = start + 1;
			break;
		case COMPOUND_DELIMITER:
			nextStart = start + 2;
			break;
		case SINGLE_LINE_COMMENT:
			nextStart = verifySingleLineComment(query, start);
			break;
		case MULTI_LINE_COMMENT:
			nextStart = verifyMultiLineComment(query, start);
			break;
		case STRING_LITERAL:
			nextStart = verifyStringLiteral(query, start);
			break;
		case NUMERIC_LITERAL:
			nextStart = verifyNumericLiteral(query, start);
			break;
		case IDENTIFIER:
			nextStart = verifyIdentifier(query, start);
			break;
		case QUOTED_IDENTIFIER:
			nextStart = verifyQuotedIdentifier(query, start);
			break;
		default:
			// A negative offset signals failure to the caller. A failure at index 0 still comes
			// out as 0, which cannot be told apart from a valid index.
			nextStart = start * -1;
			break;
		}
		return nextStart;
	}

	private boolean isCompoundDelimiter(String query, int start) 
	{
		final char firstChar;
		final char secondChar;
		final int nextIndex;
		boolean isCompound;
		nextIndex = start + 1;
		if(nextIndex < query.length()) {
			firstChar = query.charAt(start);
			secondChar = query.charAt(nextIndex);
			isCompound = false;
			for(String delim : COMPOUND_DELIMITER_SYMBOLS) {
				if(firstChar == delim.charAt(0) && secondChar == delim.charAt(1)) {
					isCompound = true;
					break;
				}
			}
		} else {
			isCompound = false;
		}
		return isCompound;
	}
	
	private boolean isSimpleDelimiter(String query, int start) 
	{
		boolean isSimple = false;
		final char c;
		c = query.charAt(start);
		for(char delim : SIMPLE_DELIMITER_SYMBOLS) {
			if(c == delim) {
				isSimple = true;
				break;
			}
		}
		return isSimple;
	}

	private boolean isStringLiteral(String query, int start) 
	{
		final int queryLength;
		char c;
		boolean startsWithStringLiteral;
		queryLength = query.length();
		c = query.charAt(start);
		if(c == 'N' || c == 'n') {
			start++;
			if(start >= queryLength) {
				return false;
			}
			c = query.charAt(start);
		}
		if(c == 'Q' || c == 'q') { /* 'alternative quoting' */
			start++;
			if(start >= queryLength) {
				return false;
			}
			c = query.charAt(start);
		}
		if(c == '\'') {
			startsWithStringLiteral = true;
		} else {
			startsWithStringLiteral = false;
		}
		return startsWithStringLiteral;
	}
	
	private boolean isQuotedIdentifier(String query, int start) {
		return query.charAt(start) == '"';
	}
	
	private boolean isIdentifier(String query, int start)
	{
		char c;
		c = query.charAt(start);
		// Letters that start N', Q' or NQ' prefixes belong to string literals. They are excluded
		// here so that this check is not affected by the order of tests.
		return Character.isLetter(c) &&
			   !isStringLiteral(query, start); 
	}
	
	private boolean isNumericLiteral(String query, int start)
	{
		boolean theCharIsDigit;
		final int queryLength;
		char c;
		/**
		 * A leading sign and/or decimal point is treated as part of the numeric
		 * literal, unless the sign starts a single-line comment (--).
		 */
		c = query.charAt(start);
		queryLength = query.length();
		if(c == '-' || c == '+') {
			// "--" is left to the comment check, and a sign at the very end of the query is not
			// treated as a number.
			if(isSingleLineComment(query, start) || start + 1 >= queryLength) {
				theCharIsDigit = false;
			} else {
				c = query.charAt(++start);
				theCharIsDigit = true;
			}
		} else {
			theCharIsDigit = true;
		}
		if(theCharIsDigit && c == '.') {
			if(start + 1 >= queryLength) {
				theCharIsDigit = false;
			} else {
				c = query.charAt(++start);
				theCharIsDigit = true;
			}
		}
		if(theCharIsDigit && Character.isDigit(c)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean isComment(OracleSQLToken commentType, String query, int start)
	{
		if(commentType == OracleSQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(query, start);
		} else if(commentType == OracleSQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(query, start);
		} else {
			return false;
		}
	}

	private boolean isSingleLineComment(String query, int start)
	{
		return query.regionMatches(start, "--", 0, 2);
	}
	
	private boolean isMultiLineComment(String query, int start)
	{
		return query.regionMatches(start, "/*", 0, 2);
	}
	
	private int verifySingleLineComment(String query, int start)
	{
		final int queryLength;
		char c;
		queryLength = query.length();
		for(start = start + 2; start < queryLength; start++) {
			c = query.charAt(start);
			if(c == '\n') {
				return start + 1;
			} else if(c == '\r') {
				// A CR followed by LF is consumed as one line break. A lone CR also ends the
				// comment.
				if((++start) < queryLength &&
					query.charAt(start) == '\n')
				{
					start++;
				}
				return start;
			}
		}
		/**
		 * No line break found, the comment runs to the end of the query
		 */
		return queryLength;
	}
	
	private int verifyMultiLineComment(String query, int start)
	{
		int foundIndex;
		foundIndex = query.indexOf("*/", start + 2);
		if(foundIndex >= 0) {
			foundIndex = foundIndex + 2;
		}
		return foundIndex;
	}
	
	private int verifyStringLiteral(String query, int start)
	{
		final int queryLength;
		char c;
		queryLength = query.length();
		c = query.charAt(start);
		// No bounds check is needed here because isStringLiteral already found a quote after the N
		// and Q prefixes.
		if(c == 'N' || c == 'n') {
			start++;
			c = query.charAt(start);
		}
		if(c == 'Q' || c == 'q') {
			start++;
			return verifyAlternateQuotedStringLiteral(query, start);
		} else {
			start++;
			while(true) {
				while(start < queryLength && query.charAt(start) != '\'') {
					start++;
				}
				if(start >= queryLength) {
					// An unterminated literal fails at the query length, negated.
					return queryLength * -1;
				}
				/**
				 * Parse an escaped quote, otherwise return after
				 * the identified ending quote
				 */
				if(++start >= queryLength || query.charAt(start) != '\'') {
					break;
				}
				start++;
			}
			return start;
		}
	}

	private final int verifyAlternateQuotedStringLiteral(String query, int start)
	{
		final int queryLength;
		char delimiter;
		queryLength = query.length();
		if(start + 1 < queryLength && query.charAt(start) == '\'') {
			delimiter = query.charAt(++start);
			for(char invalidDelimiter : INVALID_ALTERNATE_QUOTE_DELIMITERS) {
				if(invalidDelimiter == delimiter) {
					return start * -1;
				}
			}
			// An opening bracket is mapped to its closing partner, so q'[abc]' closes on ']'. Any
			// other delimiter, such as '!', closes on itself.
			for(String quotePair : ALTERNATE_QUOTE_DELIMITER_PAIRS) {
				if(delimiter == quotePair.charAt(0)) {
					delimiter = quotePair.charAt(1);
				}
			}
		} else {
			return start * -1;
		}
		start++;
		while(true) {
			while(start < queryLength && query.charAt(start) != delimiter) {
				start++;
			}
			if(start < queryLength) { /* Found the closing delimiter, it must be followed by a quote */
				// The closing delimiter only counts when a quote comes right after it. Otherwise
				// scanning resumes after the delimiter, so q'!a!b!' ends at the last "!'".
				if(++start >= queryLength) {
					return start * -1;
				}
				if(query.charAt(start) == '\'') {
					return start + 1;
				} else {
					continue;
				}
			} else {
				return queryLength * -1;
			}
		}
	}

	private int verifyQuotedIdentifier(String query, int start)
	{
		/**
		 * Just grab whatever is quoted.
		 */
		int nextQuoteIndex;
		nextQuoteIndex = query.indexOf('"', start + 1);
		if(nextQuoteIndex == -1) {
			return query.length() * -1;
		} else if((++nextQuoteIndex) < query.length() &&
				   isMultiPartIdentifier(query, nextQuoteIndex))
		{
			return verifyMultiPartIdentifier(query, nextQuoteIndex + 1);
		} else {
			return nextQuoteIndex;
		}
	}
	
	/**
	 * Only the character directly after the closing quote is looked at, so "a" . "b" with spaces
	 * around the dot is read as separate tokens.
	 */
	private boolean isMultiPartIdentifier(String query, int start)
	{
		final char nextChar;
		nextChar = query.charAt(start);
		return nextChar == '.' || 
			   nextChar == '@';
	}
	
	private int verifyMultiPartIdentifier(String query, int start)
	{
		if(start < query.length()) {
			// A '*' after a dot ends the name, as in t.* or "s".*.
			if(query.charAt(start) == '*') {
				return start + 1;
			}
			if(isQuotedIdentifier(query, start)) {
				return verifyQuotedIdentifier(query, start);
			}
			if(isIdentifier(query, start)) {
				return verifyIdentifier(query, start);
			}
		}
		return start * -1;
	}

	private int verifyIdentifier(String query, int start)
	{
		int queryLength;
		char c;
		queryLength = query.length();
		while(start < queryLength) {
			c = query.charAt(start);
			if(!Character.isLetterOrDigit(c)) {
				// '$', '_' and '#' are allowed inside an identifier but cannot start one, because
				// isIdentifier requires a letter.
				if(c == '$' ||
					   c == '_' ||
					   c == '#');
				else {
					if(isMultiPartIdentifier(query, start)) {
						return verifyMultiPartIdentifier(query, start + 1);
					} else {
						return start; /* We are at the next non-identifier character, it may not be valid SQL at this point or it may be, doesn't matter */
					}
				}
			}
			start++;
		}
		return queryLength;
	}
	
	/**
	 * @param query
	 * @param start
	 * @return The index after the numeric literal, negated if it is
	 *         not a valid number
	 */
	private int verifyNumericLiteral(String query, int start)
	{
		char c;
		c = query.charAt(start);
		NumericStateVerifier.NumericState autoState;
		// A sign or dot is only stepped over here because isNumericLiteral already confirmed a
		// character follows it. This method must not be called on its own.
		if(c == '+' || c == '-') {
			c = query.charAt(++start);
		}
		autoState = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if(c == '.') {
			autoState = NumericStateVerifier.NumericState.DECIMAL;
			c = query.charAt(++start);
		}
		if(!numericStateVerifier.isDigit(c)) {
			return start * -1;
		}
		int nextIndex = start;
		int queryLength = query.length();
		// skipDigits returns the first non-digit index from start. Only the characters after each
		// run of digits are passed to the state machine.
		while((nextIndex = skipDigits(query, start, queryLength)) < queryLength) {
			autoState = numericStateVerifier.verify(autoState, query.charAt(nextIndex));
			/**
			 * Catch n'e and n'e+ and n'e-
			 */
			if(autoState == NumericStateVerifier.NumericState.EXPONENT && nextIndex + 1 < queryLength) {
				autoState = numericStateVerifier.verify(autoState, query.charAt(++nextIndex));
			}
			if(autoState == NumericStateVerifier.NumericState.EXPONENT_SIGN && nextIndex + 1 < queryLength) {
				autoState = numericStateVerifier.verify(autoState, query.charAt(++nextIndex));
			}
			if(autoState.isEnd()) {
				break;
			}
			start = nextIndex + 1;
		}
		// Handles a number that runs to the end of the query, or one whose last digit run was
		// followed by a single character. For example "1e" ends in the exponent state, which is
		// not valid.
		if(!autoState.isComplete() && start < queryLength) {
			autoState = numericStateVerifier.verify(autoState, query.charAt(start));
		}
		// The end index is negated when the state machine stops in a state that is not valid, so
		// callers can spot a malformed number by its sign.
		return autoState.isValid() ? nextIndex : nextIndex * -1;
	}
}
