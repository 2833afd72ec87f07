/*
 * Splits a MySQL query into tokens, one token at a time. identifyNextToken picks a token kind for
 * a start position by testing prefixes in a fixed priority order. verifyNextToken then scans from
 * the same start to the end of that kind and returns the index just past it, or a negative value
 * when the token is malformed or never closed. The verify methods rely on the matching check
 * having already passed: verifyIdentifier skips its first character unchecked, and
 * verifyNumericLiteral reads past a sign or dot without a bounds check. Two mode flags, fixed at
 * construction, decide whether a backslash escapes in strings and whether a double quote opens a
 * string or an identifier.
 */
package valvirel.core.sql;

import java.util.Arrays;

import valvirel.core.tainting.TaintInformationService;

final class MySQLSyntaxVerifier extends SQLSyntaxVerifier<MySQLToken> {

    private static final char ESCAPE_CHAR = '\\';
    private static final char[] ESCAPE_SEQ = {'0', '\'', '"', 'b', 'n', 'r', 't', 'Z', '\\', '%', '_'};

    /**
     * When true, a backslash inside a string literal is an ordinary character instead of escaping
     * the next one, so 'a\' closes at its second quote.
     */
    private final boolean noBackslashEscapeMode;
    /**
     * When true, a double quote opens a quoted identifier rather than a string literal; backticks
     * quote identifiers in both modes.
     */
    private final boolean ansiQuotesMode;

    /**
     * Operators and punctuation that form delimiter tokens; shared by all instances and filled
     * once by the static block below.
     */
    private static final PrefixTree PREFIX_TREE = new PrefixTree();
    static {
        PREFIX_TREE.addAll(Arrays.asList("||", "&&", "!", "<=>", "=", ">=", ">", "<=", "<", "<>", "!=", "|", "&", "<<", ">>", "+", "-", "*", "/", "%", "^", "~", "(", ")", "{", "}", ",", ";"));
    }

    /**
     * MySQL numbers take no type suffix here: isSuffix always answers false, so the state machine
     * never moves to SUFFIX, and nextStateForSuffix, which throws, is never reached.
     */
    private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {
        @Override
        protected NumericState nextStateForSuffix() {
            throw new IllegalStateException("SUFFIX is not a valid state for MySQLSyntaxVerifier");
        }

        @Override
        protected boolean isDigit(final char nextChar) {
            return DIGIT_CHECKER.matches(nextChar);
        }

        @Override
        protected boolean isSuffix(final char nextChar) {
            return false;
        }
    };

    private final DatabaseVendor vendor;

    /**
     * Both mode flags are kept unchanged and consulted on every scan; vendor is only handed back
     * by getDatabaseVendor.
     */
    MySQLSyntaxVerifier(final boolean noBackslashEscapeMode, final boolean ansiQuotesMode, final DatabaseVendor vendor,
               final TaintInformationService taintInfoService) {
        super(taintInfoService);
        this.noBackslashEscapeMode = noBackslashEscapeMode;
        this.ansiQuotesMode = ansiQuotesMode;
        this.vendor = vendor;
    }

    @Override
    protected MySQLToken identifyNextToken(final String query, final int start) {
        if (isSingleLineComment(query, start)) {
            return MySQLToken.SINGLE_LINE_COMMENT;
        } else if (isMultiLineComment(query, start)) {
            return MySQLToken.MULTI_LINE_COMMENT;
        } else if (isHexadecimalLiteral(query, start)) {
            return MySQLToken.HEX_LITERAL;
        } else if (isBitLiteral(query, start)) {
            return MySQLToken.BIT_LITERAL;
        } else if (isNumericLiteral(query, start)) {
            return MySQLToken.NUMERIC_LITERAL;
        } else if (isStringLiteral(query, start)) {
            return MySQLToken.STRING_LITERAL;
        } else if (isQuotedIdentifier(query, start)) {
            return MySQLToken.QUOTED_IDENTIFIER;
        } else if (isUserDefinedVariable(query, start)) {
            return MySQLToken.USER_DEFINED_VARIABLE;
        } else if (isIdentifier(query, start)) {
            return MySQLToken.IDENTIFIER;
        } else {
            // Any length other than 1 to 3 yields UNKNOWN_TOKEN.
            switch (getDelimiterLength(query, start)) {
            case 1:
                return MySQLToken.LENGTH_ONE_DELIMITER;
            case 2:
                return MySQLToken.LENGTH_TWO_DELIMITER;
            case 3:
                return MySQLToken.LENGTH_THREE_DELIMITER;
            default:
                return MySQLToken.UNKNOWN_TOKEN;
            }
        }
    }

    @Override
    protected int verifyNextToken(final MySQLToken nextToken, final String query, final int start) {
        switch (nextToken) {
        case LENGTH_ONE_DELIMITER:
            return start + 1;
        case LENGTH_TWO_DELIMITER:
            return start + 2;
        case LENGTH_THREE_DELIMITER:
            return start + 3;
        case SINGLE_LINE_COMMENT:
            return verifySingleLineComment(query, start);
        case MULTI_LINE_COMMENT:
            return verifyMultiLineComment(query, start);
        case STRING_LITERAL:
            return verifyStringLiteral(query, start);
        case NUMERIC_LITERAL:
            return verifyNumericLiteral(query, start);
        case IDENTIFIER:
            return verifyIdentifier(query, start);
        case QUOTED_IDENTIFIER:
            return verifyQuotedIdentifier(query, start);
        case HEX_LITERAL:
            return verifyHexadecimalLiteral(query, start);
        case BIT_LITERAL:
            return verifyBitLiteral(query, start);
        case USER_DEFINED_VARIABLE:
            return verifyUserDefinedVariable(query, start);
        default:
            // UNKNOWN_TOKEN is rejected by negating the start position.
            return start * -1;
        }
    }

    private int getDelimiterLength(final String query, final int start) {
        return PREFIX_TREE.getLongestPrefixLength(query, start);
    }

    /**
     * Skips an N, n or _charset prefix first, so N'x' and _latin1'x' count as strings; a prefix
     * that ends the query, such as a trailing N, is not a string. With ansiQuotesMode on, a double
     * quote is left to isQuotedIdentifier.
     */
    private boolean isStringLiteral(final String query, final int start) {
        final int firstCharAfterCharSet = firstCharacterPositionAfterCharSet(query, start);
        if (firstCharAfterCharSet >= query.length()) {
            return false;
        }
        final char c = query.charAt(firstCharAfterCharSet);
        return c == '\'' || (c == '"' && !ansiQuotesMode);
    }

    /**
     * Returns where the opening quote would sit: start + 1 after N or n, the quote's own index
     * after an underscore introducer, and start otherwise. For "_utf8'abc'" at 0 the scan passes
     * _utf8 and returns 5; for "_utf8 x" it stops at the space and returns 0. After N the result
     * is start + 1 whether or not a quote follows, so callers must check that character
     * themselves.
     */
    private int firstCharacterPositionAfterCharSet(final String query, final int start) {
        final char c = query.charAt(start);
        if (c != 'n' && c != 'N') {
            if (c == '_') {
                for (int i = start; i < query.length(); i++) {
                    final char nextChar = query.charAt(i);
                    if (nextChar == '_' || LETTER_OR_DIGIT_CHECKER.matches(nextChar)) {
                        continue;
                    } else if (nextChar == '\'' || (nextChar == '"' && !ansiQuotesMode)) {
                        /*
                        A character set introducer (_name) directly followed by a quote: the literal starts at the quote.
                        */
                        return i;
                    }
                    /*
                    Otherwise, the _ does not introduce a character set and is treated as a separate token.
                     */
                    break;
                }
                return start;
            }
            return start;
        }
        return start + 1;
    }

    private boolean isQuotedIdentifier(final String query, final int start) {
        char c = query.charAt(start);
        // A quoted identifier may follow a dot as part of a qualified name, e.g. .`col`.
        if (c == '.' && start + 1 < query.length()) {
            c = query.charAt(start + 1);
        }
        return c == '`' || (c == '"' && ansiQuotesMode);
    }

    /**
     * Through identifyNextToken a leading digit never gets here, since isNumericLiteral takes it
     * first; after a dot in a qualified name it can. Every char of 128 and above counts as a name
     * character.
     */
    private boolean isIdentifier(final String query, final int start) {
        final int c = query.charAt(start);
        final boolean isValidAscii = c == '.' || c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches((char) c);
        final boolean isValidUnicode = c >= 128 && c <= 65535;
        return isValidAscii || isValidUnicode;
    }

    /**
     * Accepts an optional sign, then an optional dot, then a required digit, as in "-.5", "+3" or
     * ".5". A sign that begins "-- " is a comment, and a sign or dot that ends the query is not a
     * number.
     */
    private boolean isNumericLiteral(final String query, int start) {
        char c = query.charAt(start);
        final int queryLength = query.length();
        if (c == '-' || c == '+') {
            if (isSingleLineComment(query, start) || start + 1 >= queryLength) {
                return false;
            }
            c = query.charAt(++start);
        }
        if (c == '.') {
            if (start + 1 >= queryLength) {
                return false;
            }
            c = query.charAt(++start);
        }

        return DIGIT_CHECKER.matches(c);
    }

    /**
     * Tests whether a comment of the given kind starts at start; any other kind answers false.
     */
    @Override
    protected boolean isComment(final MySQLToken commentType, final String query, final int start) {
        if (commentType == MySQLToken.SINGLE_LINE_COMMENT) {
            return isSingleLineComment(query, start);
        } else if (commentType == MySQLToken.MULTI_LINE_COMMENT) {
            return isMultiLineComment(query, start);
        }
        return false;
    }

    private boolean isSingleLineComment(final String query, final int start) {
        // The double dash needs a following space, so "--1" lexes as the minus delimiter followed
        // by the number -1.
        return query.charAt(start) == '#' || query.startsWith("-- ", start);
    }

    private boolean isMultiLineComment(final String query, final int start) {
        return query.startsWith("/*", start);
    }

    /**
     * Runs to just past the next newline, so the newline belongs to the comment; a comment with no
     * newline ends at the query's end and is still valid. Starting one past the first character
     * also works for "-- ", since a dash is not a newline.
     */
    private int verifySingleLineComment(final String query, int tokenStartPos) {
        final int queryLength = query.length();
        for (tokenStartPos++; tokenStartPos < queryLength; tokenStartPos++) {
            final char c = query.charAt(tokenStartPos);
            if (c == '\n') {
                return tokenStartPos + 1;
            }
        }
        return queryLength;
    }

    /**
     * Verify the end of the multi line comment.
     *
     * @param query          The query whose comment end to verify
     * @param tokenStartPos  The start of the multi line comment
     *
     * @return The position after the end of the comment, or a negative value if the comment is not terminated.
     */
    private int verifyMultiLineComment(final String query, final int tokenStartPos) {
        final int foundIndex = query.indexOf("*/", tokenStartPos + 2);
        return foundIndex >= 0 ? foundIndex + 2 : foundIndex;
    }

    /**
     * For a plain string the prefix helper returns the opening quote itself, and that quote
     * character becomes the terminator.
     */
    private int verifyStringLiteral(final String query, final int initialPosition) {
        final int queryLength = query.length();
        int position = firstCharacterPositionAfterCharSet(query, initialPosition);
        final char terminalChar = query.charAt(position++);
        // Just go through every result until we meet the end character.
        for (; position < queryLength; position++) {
            final char c = query.charAt(position);
            // Outside noBackslashEscapeMode a backslash swallows the next character whatever it
            // is, so \' stays inside the literal; a backslash as the last character leaves the
            // literal unterminated.
            if ((!noBackslashEscapeMode) && c == ESCAPE_CHAR) {
                position++;
                if (position == queryLength) {
                    return queryLength * -1;
                }
                for (final char escapedChar : ESCAPE_SEQ) {
                    if (query.charAt(position) == escapedChar) {
                        break;
                    }
                }
            } else if ((c == '\'' && terminalChar == '\'') || (c == '"' && terminalChar == '"' && !ansiQuotesMode)) {
                // This Could indicate the end OR escaped character
                if (++position == queryLength) {
                    return queryLength;
                }
                // In 'it''s' the quote at 3 is followed by the one at 4, so the loop resumes at 5,
                // and the closing quote at 6 sits at the query's end, returning 7.
                position = skipWhitespace(query, position, queryLength);

                // If the character at this position is also a terminal char, this is an escaped character and our literal
                // continues
                if (position >= queryLength || query.charAt(position) != terminalChar) {
                    // The end returned lies past whatever skipWhitespace passed over, so those
                    // characters belong to this token.
                    return position;
                }
            }
        }

        return queryLength * -1;
    }

    /**
     * A quoted identifier closes on the same quote it opens with, a doubled quote stands for one
     * literal quote, and a dot right after the close chains into the next part of a qualified
     * name. For "`a``b`" the pair at 2 and 3 is passed over, and the close at 5 returns 6.
     */
    private int verifyQuotedIdentifier(final String query, int tokenStartPos) {
        // A leading dot accepted by isQuotedIdentifier is part of the token.
        if (query.charAt(tokenStartPos) == '.') {
            ++tokenStartPos;
        }
        final char terminalChar = query.charAt(tokenStartPos);
        final int queryLength = query.length();

        for (++tokenStartPos; tokenStartPos < queryLength; tokenStartPos++) {
            int c = query.charAt(tokenStartPos);
            // A NUL character inside the quotes makes the identifier invalid.
            final boolean isOutsideValidRange = c < 0x01 || c > 0xFFFF;
            if (isOutsideValidRange) {
                return queryLength * -1;
            } else if ((c == '`' && terminalChar == '`') || (c == '"' && terminalChar == '"' && ansiQuotesMode)) {
                // A closing quote at the very end of the query ends the token there.
                if (++tokenStartPos >= queryLength) {
                    return tokenStartPos;
                }
                c = query.charAt(tokenStartPos);
                if ((c == '`' && terminalChar == '`') || (c == '"' && terminalChar == '"' && ansiQuotesMode)) {
                    continue;
                } else if (isMultiPartIdentifier(query, tokenStartPos)) {
                    // For "`db`.`t`" the dot at 4 hands the scan to the part starting at 5, and
                    // the whole qualified name becomes one token ending at 8.
                    return verifyMultiPartIdentifier(query, tokenStartPos + 1);
                }
                return tokenStartPos;
            }
        }

        return queryLength * -1;
    }

    private boolean isMultiPartIdentifier(final String query, final int tokenStartPos) {
        if (tokenStartPos < query.length()) {
            final char nextChar = query.charAt(tokenStartPos);
            return nextChar == '.';
        }
        return false;
    }

    /**
     * Checks the part after a dot: a dot that ends the query, or one followed by anything that
     * cannot start a name such as a space, makes the whole name invalid.
     */
    private int verifyMultiPartIdentifier(final String query, final int tokenStartPos) {
        if (tokenStartPos >= query.length()) {
            return tokenStartPos * -1;
        }
        // Verify the string.
        if (isQuotedIdentifier(query, tokenStartPos)) {
            return verifyQuotedIdentifier(query, tokenStartPos);
        } else if (isIdentifier(query, tokenStartPos)) {
            return verifyIdentifier(query, tokenStartPos);
        } else {
            return tokenStartPos * -1;
        }

    }

    /**
     * Consumes dollars, underscores, letters, digits and chars from 0x80 up. A dot is not consumed
     * here but starts the next qualified part: for "db.t x" the dot at 2 leads to verifying "t"
     * from 3, which stops at the space and returns 4.
     */
    private int verifyIdentifier(final String query, int tokenStartPos) {
        final int queryLength = query.length();
        tokenStartPos++; // Already know first character starts the identifier
        for (; tokenStartPos < queryLength; tokenStartPos++) {
            final char c = query.charAt(tokenStartPos);

            final boolean isValidAscii = c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c);
            final boolean isValidUnicode = c >= 0x80 && c <= 0xFFFF;
            if (!isValidAscii && !isValidUnicode) {
                if (isMultiPartIdentifier(query, tokenStartPos)) {
                    return verifyMultiPartIdentifier(query, tokenStartPos + 1);
                }
                return tokenStartPos;
            }
        }
        return queryLength;
    }

    /**
     * Runs the shared numeric state machine over the non-digit characters between digit runs, with
     * skipDigits choosing where each check resumes. A leading sign is part of the token, and a
     * leading dot starts in DECIMAL, so ".5.1" cannot take a second dot. The end returned is the
     * index of the character that finished the number.
     */
    private int verifyNumericLiteral(final String query, final int initialPosition) {

        int lastIndex = initialPosition;
        char lastChar = query.charAt(lastIndex);
        if (lastChar == '+' || lastChar == '-') {
            lastChar = query.charAt(++lastIndex);
        }

        NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
        if (lastChar == '.') {
            state = NumericStateVerifier.NumericState.DECIMAL;
            lastChar = query.charAt(++lastIndex);
        }

        if (numericStateVerifier.isDigit(lastChar)) {
            int nextIndex = lastIndex;
            // For "1.5e-3 " the dot yields DECIMAL and the e yields EXPONENT; the minus and the 3
            // are read at once to reach LAST_DIGIT, and the space at 6 yields VALID_END, so 6 is
            // returned.
            for (final int queryLength = query.length(); (nextIndex = skipDigits(query, lastIndex, queryLength)) < queryLength; lastIndex =
                    nextIndex + 1) {

                state = numericStateVerifier.verify(state, query.charAt(nextIndex));
                // The sign and first exponent digit are read straight after the e. So "1ex" ends
                // in INVALID_END, and "1e" at the query's end stays EXPONENT, which isValid
                // rejects, returning -2.
                if (state == NumericStateVerifier.NumericState.EXPONENT) {
                    if (nextIndex + 1 < queryLength) {
                        state = numericStateVerifier.verify(state, query.charAt(++nextIndex));
                    }
                }
                if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN) {
                    if (nextIndex + 1 < queryLength) {
                        state = numericStateVerifier.verify(state, query.charAt(++nextIndex));
                    }
                }
                if (state.isEnd()) {
                    break;
                }
            }
            if ((!state.isComplete()) && lastIndex < query.length()) {
                state = numericStateVerifier.verify(state, query.charAt(lastIndex));
            }

            return state.isValid() ? nextIndex : nextIndex * -1;

        }
        return lastIndex * -1;
    }

    private boolean isHexadecimalLiteral(final String query, final int tokenStartPos) {
        // Hex can be of the following form:
        // 0x01fa
        // X'0112455'
        // x'0112455'
        if (tokenStartPos + 1 >= query.length()) {
            return false;
        }

        return query.startsWith("X'", tokenStartPos) || query.startsWith("x'", tokenStartPos)
                || query.startsWith("0x", tokenStartPos);
    }

    private int verifyHexadecimalLiteral(final String query, final int tokenStartPos) {
        return verifySingleQuotedOrUnquotedLiteralUsingChecker(query, tokenStartPos, HEX_CHECKER);
    }

    private boolean isBitLiteral(final String query, final int tokenStartPos) {
        // Bit can be of the following form:
        // 0b0101
        // b'0101'
        if (tokenStartPos + 1 >= query.length()) {
            return false;
        }

        return query.startsWith("b'", tokenStartPos) || query.startsWith("0b", tokenStartPos);
    }

    private int verifyBitLiteral(final String query, final int tokenStartPos) {
        return verifySingleQuotedOrUnquotedLiteralUsingChecker(query, tokenStartPos, BINARY_CHECKER);
    }

    /**
     * Both prefixes are two characters long, so the body starts at tokenStartPos + 2, and a quote
     * as the second character selects the quoted form. A quoted literal must end on a quote or it
     * comes back negative; an unquoted one ends at the first character the checker rejects. For
     * X'ab', with a and b accepted, the quote at 4 returns 5.
     */
    private int verifySingleQuotedOrUnquotedLiteralUsingChecker(String query, int tokenStartPos,
                                                                CharChecker checker) {
        int position = tokenStartPos + 2;
        final boolean isQuoted = query.charAt(tokenStartPos + 1) == '\'';
        while (position < query.length()) {
            final char c = query.charAt(position);
            if (checker.matches(c)) {
                position += 1;
            } else {
                if (c == '\'' && isQuoted) {
                    return position + 1;
                }
                break;
            }
        }
        return isQuoted ? position * -1 : position;
    }

    /**
     * Needs a character after the @; the name may be quoted with any of the three quote characters
     * or start with a dollar, underscore, dot, letter or digit.
     */
    private boolean isUserDefinedVariable(final String query, final int tokenStartPos) {
        if (tokenStartPos + 1 < query.length() && query.charAt(tokenStartPos) == '@') {
            final char c = query.charAt(tokenStartPos + 1);

            return (isUserDefinedQuotedIdentifier(query, tokenStartPos + 1) || c == '$' || c == '_' || c == '.'
                    || LETTER_OR_DIGIT_CHECKER.matches(c));
        }
        return false;
    }

    private boolean isUserDefinedQuotedIdentifier(final String query, final int tokenStartPos) {
        final char c = query.charAt(tokenStartPos);
        return c == '\'' || c == '`' || c == '"';
    }

    private int verifyUserDefinedVariable(final String query, int tokenStartPos) {
        // Possible formats:
        // @var
        // @[[ db ].[ tbl ].]col
        // SELECT @var := expr
        //
        // Find the next character that is not the @ character.
        final int len = query.length();
        ++tokenStartPos;
        // A quoted variable name such as @'x' ends at its closing quote.
        if (isUserDefinedQuotedIdentifier(query, tokenStartPos)) {
            final char quote = query.charAt(tokenStartPos);
            // The quote decides the scanner: backticks, and double quotes under ansiQuotesMode, go
            // to the identifier scan, and the rest go to the string scan. For @'x' the string scan
            // starts at the quote at 1 and returns 4.
            if (quote == '`' || (quote == '"' && ansiQuotesMode)) {
                return verifyQuotedIdentifier(query, tokenStartPos);
            }
            return verifyStringLiteral(query, tokenStartPos);
        }
        // Unquoted names run over dollars, underscores, dots, letters and digits, so @a.b is one
        // token; unlike plain identifiers, chars from 0x80 up end the name.
        for (; tokenStartPos < len; tokenStartPos++) {
            final char c = query.charAt(tokenStartPos);
            if (c != '$' && c != '_' && c != '.' && !LETTER_OR_DIGIT_CHECKER.matches(c)) {
                break;
            }
        }

        return tokenStartPos;
    }

    /**
     * These hooks report which MySQLToken constants play the unknown and single-character
     * delimiter roles.
     */
    @Override
    protected MySQLToken getUnknownToken() {
        return MySQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected MySQLToken getLengthOneDelimiterToken() {
        return MySQLToken.LENGTH_ONE_DELIMITER;
    }

    @Override
    public DatabaseVendor getDatabaseVendor() {
        return vendor;
    }
}
