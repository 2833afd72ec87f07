/*
 * Lists the token kinds for Sybase SQL and answers the Token queries for comments, unknown input
 * and unquoted tokens.
 */
package valvirel.core.sql;

/**
 * A set of SQL token types for Sybase.
 */
enum SybaseSQLToken implements Token {
  DELIMITED_IDENTIFIER,
  HEX_LITERAL,
  IDENTIFIER,
  LENGTH_ONE_DELIMITER,
  LENGTH_TWO_DELIMITER,
  MONEY,
  MULTI_LINE_COMMENT,
  NUMERIC_LITERAL,
  SINGLE_LINE_COMMENT,
  STRING_LITERAL,
  UNKNOWN_TOKEN;

  @Override
  public boolean isComment() {
    return (this == SINGLE_LINE_COMMENT) || (this == MULTI_LINE_COMMENT);
  }

  @Override
  public boolean isUnknownToken() {
    return this == UNKNOWN_TOKEN;
  }

  @Override
  public boolean isUnquotedTokenType() {
    // Only identifiers and numeric, hex and money literals count; delimited identifiers and string
    // literals do not.
    return (this == IDENTIFIER) ||
            (this == NUMERIC_LITERAL) ||
            (this == HEX_LITERAL) ||
            (this == MONEY);
  }
}
