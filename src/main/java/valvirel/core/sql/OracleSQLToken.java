/*
 * Lists the token kinds that OracleSQLSyntaxVerifier's identifyNextToken can return, and tells for
 * each kind whether it is a comment, the unknown fallback, or an unquoted type.
 */
package valvirel.core.sql;

enum OracleSQLToken implements Token
{
	COMPOUND_DELIMITER, IDENTIFIER, MULTI_LINE_COMMENT,
	NUMERIC_LITERAL, QUOTED_IDENTIFIER,
	SIMPLE_DELIMITER, SINGLE_LINE_COMMENT,
	STRING_LITERAL, UNKNOWN_TOKEN;
	
	@Override
	public boolean isComment() {
		return this == SINGLE_LINE_COMMENT ||
			   this == MULTI_LINE_COMMENT;
	}
	
	@Override
	public boolean isUnknownToken() {
		return this == UNKNOWN_TOKEN;
	}
	
	@Override
	public boolean isUnquotedTokenType() {
		return this == NUMERIC_LITERAL ||
			   this == IDENTIFIER;
	}
}
