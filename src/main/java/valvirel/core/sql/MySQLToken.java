/*
 * Token kinds the MySQL verifier produces. Only the two comment kinds report isComment, only
 * UNKNOWN_TOKEN reports isUnknownToken, and only NUMERIC_LITERAL and IDENTIFIER count as unquoted.
 */
package valvirel.core.sql;

enum MySQLToken implements Token {
    BIT_LITERAL, HEX_LITERAL, IDENTIFIER, LENGTH_ONE_DELIMITER, LENGTH_THREE_DELIMITER, LENGTH_TWO_DELIMITER,
      MULTI_LINE_COMMENT, NUMERIC_LITERAL, QUOTED_IDENTIFIER, SINGLE_LINE_COMMENT, STRING_LITERAL, UNKNOWN_TOKEN,
      USER_DEFINED_VARIABLE;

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
