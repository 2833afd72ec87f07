/*
 * Enumerates the token kinds for Postgres SQL, with the same three classifications as the Oracle
 * kinds, plus extra string and literal kinds.
 */
package valvirel.core.sql;

enum PostgresSQLToken implements Token
{
	BITSTRING_LITERAL, COMPOUND_DELIMITER, DOLLAR_QUOTED_STRING_LITERAL,
	ESCAPED_STRING_LITERAL, HEX_LITERAL, IDENTIFIER, LENGTH_ONE_DELIMITER,
	MULTI_LINE_COMMENT, NUMERIC_LITERAL, QUOTED_IDENTIFIER, SINGLE_LINE_COMMENT,
	SINGLE_QUOTED_STRING_LITERAL, UNICODE_LITERAL, UNKNOWN_TOKEN;
	
	@Override
	public boolean isComment() {
		return this == SINGLE_LINE_COMMENT ||
			   this == MULTI_LINE_COMMENT;
	}
	
	@Override
	public boolean isUnknownToken() {
		return this == UNKNOWN_TOKEN;
	}
	
	/**
	 * Quoted identifiers and every string, bit-string, hex, unicode and dollar-quoted literal kind
	 * answer false here.
	 */
	@Override
	public boolean isUnquotedTokenType() {
		return this == NUMERIC_LITERAL ||
			   this == IDENTIFIER;
	}
}
