/*
 * Token kinds of the MSSQL verifier, with the same three Token predicates as DB2Token: comments,
 * UNKNOWN_TOKEN, and unquoted numeric literals and identifiers.
 */
package valvirel.core.sql;

enum MSSQLToken implements Token {

	HEX_LITERAL,
	IDENTIFIER,
	LENGTH_ONE_DELIMITER, LENGTH_TWO_DELIMITER, MONEY,
	MULTI_LINE_COMMENT, NUMERIC_LITERAL, SINGLE_LINE_COMMENT, SPECIAL_IDENTIFIER,
	STRING_LITERAL,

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
