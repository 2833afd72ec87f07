/*
 * Token kinds of the DB2 verifier. Comment kinds, UNKNOWN_TOKEN, and the unquoted numeric-literal
 * and identifier kinds each answer one of the three Token predicates.
 */
package valvirel.core.sql;

enum DB2Token implements Token {

	GSTRING_LITERAL,
	HEX_LITERAL,
	HOST_VARIABLE,
	IDENTIFIER,
	LENGTH_ONE_DELIMITER,
	LENGTH_TWO_DELIMITER,
	MULTI_LINE_COMMENT,
	NUMERIC_LITERAL,
	QUOTED_IDENTIFIER,
	SINGLE_LINE_COMMENT,
	STRING_LITERAL,
	UCS2STRING_LITERAL,
	UGSTRING_LITERAL,
	UNICODE_LITERAL,

	UNKNOWN_TOKEN;

	@Override
	public boolean isComment() {
		return this == SINGLE_LINE_COMMENT || this == MULTI_LINE_COMMENT;
	}

	@Override
	public boolean isUnknownToken() {
		return this == UNKNOWN_TOKEN;
	}

	@Override
	public boolean isUnquotedTokenType() {
		return this == NUMERIC_LITERAL || this == IDENTIFIER;
	}

}
