package valvirel.core.sql;

import java.util.Arrays;
import java.util.EnumSet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataIterator;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;

/**
 * Finds injected syntax by lexing the whole statement and checking how each token lines up with
 * each tainted range. Each vendor subclass supplies its own token rules.
 */
public abstract class SQLSyntaxVerifier<T extends Token> {

    protected static interface CharChecker {

        boolean matches(char c);

    }

    protected static final CharChecker WHITESPACE_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return Character.isWhitespace(c);
        }

    };

    protected static final CharChecker DIGIT_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return Character.digit(c, 10) >= 0;
        }

    };

    private static final PrefixTree DELIMITERS_FOR_PREPARED_STATEMENTS = new PrefixTree(Arrays.asList("?"));
    private static final PrefixTree DELIMITERS_FOR_CALLABLE_STATEMENTS = new PrefixTree(Arrays.asList("?", "{", "}"));
    static final boolean TRACE_TAINTED_LEXING = TaintDebugger.traceTainting();
    private final TaintInformationService taintInformationService;

    protected SQLSyntaxVerifier(TaintInformationService taintInformationService) {
        this.taintInformationService = taintInformationService;
    }

    public abstract DatabaseVendor getDatabaseVendor();

    private final SyntaxVerificationFailure abort(SyntaxVerificationResult abortReason, int index, String description) {
        // VALID means no failure occurred, so it can never be a reason to abort.
        if (abortReason == SyntaxVerificationResult.VALID) {
            throw new IllegalArgumentException("Illegal abort reason");
        }
        return new SyntaxVerificationFailure(abortReason, index, description);
    }

    /**
     * <p>
     * Verifies the syntax of the provided SQL statement. Returns null if the syntax is valid. Otherwise returns an info about the first invalid parameter
     * discovered. The syntax verification is done by a simple lexical analysis.
     * </p>
     *
     * @param sqlQuery query to check
     * @param queryType type of the query
     * @param sources taint sources whose tainted ranges are checked
     * @return a {@link TaintedParamInfo} instance, or null
     */
    TaintedParamInfo verifyStatement(String sqlQuery, QueryType queryType, EnumSet<TaintSource> sources) {
        TaintData[] taintData = taintInformationService.getTaintData(sqlQuery);
        TaintDataIterator iterator = TaintDataIterator.iterator(sqlQuery, taintData, sources);
        // Each tainted range from the chosen sources is checked on its own, and the first failing
        // range is returned.
        while (iterator.hasNext()) {
            iterator.next();
            TaintedParamInfo info = verifyParam(sqlQuery, queryType, iterator.getStartIndex(), iterator.getEndIndex(), taintData);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    private TaintedParamInfo verifyParam(String sqlQuery, QueryType queryType, int taintedParamStartIndex, int taintedParamEnd, TaintData[] dataArray) {
        SyntaxVerificationFailure aborted = verifyChars(sqlQuery, queryType, taintedParamStartIndex, taintedParamEnd);
        SyntaxVerificationResult result = aborted == null ? SyntaxVerificationResult.VALID : aborted.reason;
        // The reported parameter is the tainted substring, with the end index exclusive.
        return result.isSafe() ? null : new TaintedParamInfo(sqlQuery.substring(taintedParamStartIndex, taintedParamEnd), dataArray);
    }

    /**
     * @return whitespace checkers, defaults to the common checker for all SQL servers, {@link SQLSyntaxVerifier#WHITESPACE_CHECKER}
     */
    protected CharChecker getWhiteSpaceChecker() {
        return WHITESPACE_CHECKER;
    }

    /**
     * Skips whitespace into a position without whitespace.
     *
     * @return index of the first non-whitespace char in [index, length]
     */
    protected final int skipWhitespace(String sqlstatement, int index, int length) {
        return skip(sqlstatement, index, length, getWhiteSpaceChecker());
    }

    /**
     * Skips digits.
     *
     * @return index of the first non-digit char in [index, length]
     */
    protected final int skipDigits(String sqlstatement, int index, int length) {
        return skip(sqlstatement, index, length, DIGIT_CHECKER);
    }

    private final int skip(String sqlstatement, int i, int length, CharChecker checker) {
        while (i < length && checker.matches(sqlstatement.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Verifies the given token at the given index of the given sql statement.
     *
     * @return the index after the token, or the negated index of a lexical error
     */
    protected abstract int verifyNextToken(T unknownToken, String sqlstatement, int index);

    /**
     * Identifies whether the given index of the statement starts a comment of the given token's kind.
     */
    protected abstract boolean isComment(T unknownToken, String sqlstatement, int index);

    protected abstract T getUnknownToken();

    protected abstract T getLengthOneDelimiterToken();

    /**
     * Iterates over the tokens of the given sql statement and checks for syntax overflows or underflows relative to the range [taintedStart,
     * taintedEndExclusive].
     *
     * @return the detected failure, or null
     */
    final SyntaxVerificationFailure verifyChars(String sqlstatement, QueryType queryType, int taintedStart, int taintedEndExclusive) {
        // Tokens are lexed from index 0, not from the tainted start, so quoting and comment
        // context before the payload is known correctly.
        SyntaxVerificationFailure failure = null;
        T first_tainted_token = null;
        int i = 0;
        int length = sqlstatement.length();
        while (i < length) {
            i = skipWhitespace(sqlstatement, i, length);
            if (i == length) {
                break;
            }
            T unknowntoken = identifyNextToken(sqlstatement, i);
            // JDBC placeholders such as "?" and, for callable statements, "{" and "}" are only
            // tried after the vendor lexer fails. They count as length-one delimiters.
            if (unknowntoken.isUnknownToken()) {
                unknowntoken = identifyNextJdbcToken(sqlstatement, queryType, i);
                if (unknowntoken.isUnknownToken()) {
                    failure = abort(SyntaxVerificationResult.LEXICAL_ERROR, i, unknowntoken, sqlstatement, i, taintedEndExclusive);
                    return failure;
                }
            }
            int next_index = verifyNextToken(unknowntoken, sqlstatement, i);
            // A negative return encodes the error position. For example, -12 means a lexical error
            // at index 12.
            if (next_index < 0) {
                next_index = -next_index;
                failure = abort(SyntaxVerificationResult.LEXICAL_ERROR, next_index, unknowntoken, sqlstatement, i, next_index);
                break;
            }
            if (isNextTokenTaintedSyntax(unknowntoken, i, next_index, taintedStart, taintedEndExclusive)) {
                failure = checkForSyntaxUnderflow(unknowntoken, sqlstatement, i, next_index, taintedStart, taintedEndExclusive);
                if (failure != null) {
                    return failure;
                }
                // A second tainted syntax token within one tainted run is an overflow. A single
                // tainted token, such as one literal, is allowed.
                if (first_tainted_token != null) {
                    failure = checkForSyntaxOverflow(first_tainted_token, unknowntoken, sqlstatement, i, next_index);
                    if (failure != null) {
                        return failure;
                    }
                } else {
                    first_tainted_token = unknowntoken;
                }
            } else if (first_tainted_token != null) {
                // Untainted non-comment tokens end the run. Comments do not, so a comment cannot
                // be used to split two injected tokens.
                if (!unknowntoken.isComment()) {
                    first_tainted_token = null;
                }
            }
            i = next_index;
        }
        return failure;
    }

    private T identifyNextJdbcToken(String sqlstatement, QueryType queryType, int i) {
        switch (queryType) {
            case PREPARED_STATEMENT: {
                return identifyPreparedStatementToken(sqlstatement, i);
            }
            case CALLABLE_STATEMENT: {
                return identifyCallableStatementToken(sqlstatement, i);
            }
            default:
                return getUnknownToken();
        }
    }

    private T identifyPreparedStatementToken(String sqlstatement, int i) {
        // Only an exact one-character match counts as a placeholder delimiter.
        return DELIMITERS_FOR_PREPARED_STATEMENTS.getLongestPrefixLength(sqlstatement, i) == 1 ? getLengthOneDelimiterToken() : getUnknownToken();
    }

    private T identifyCallableStatementToken(String sqlstatement, int i) {
        return DELIMITERS_FOR_CALLABLE_STATEMENTS.getLongestPrefixLength(sqlstatement, i) == 1 ? getLengthOneDelimiterToken() : getUnknownToken();
    }

    /**
     * Identifies the token at the given index of the given statement or returns an unknown token otherwise.
     */
    protected abstract T identifyNextToken(String sqlstatement, int i);

    /**
     * Checks against a 'tainted' {@code token} occurrence to detect injected syntax overflows.
     *
     * If an earlier tainted token {@code other} exists, a {@code SYNTAX_OVERFLOW} is returned.
     *
     * @return a syntax overflow or else null
     */
    private final SyntaxVerificationFailure checkForSyntaxOverflow(Token other, Token token, String sqlstatement, int tokenstartindex, int next_index) {
        if (other != null) {
            return abort(SyntaxVerificationResult.SYNTAX_OVERFLOW, tokenstartindex, token, sqlstatement, tokenstartindex, next_index);
        } else {
            return null;
        }
    }

    /**
     * Checks against a 'tainted' {@code token} occurrence to detect injected syntax underflows.
     *
     * If the given tainted token is a comment that starts before the tainted range, or that is followed by further non-whitespace content after the
     * tainted range which is not a comment, then a {@code SYNTAX_UNDERFLOW} is returned.
     *
     * @return a syntax underflow or else null
     */
    private SyntaxVerificationFailure checkForSyntaxUnderflow(T taintedToken, String sqlstatement, int begin, int end, int taintedStart, int taintedEnd) {
        if (taintedToken.isComment()) {
            // Comment start is before tainted range
            if (begin < taintedStart) {
                return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW, end - 1, taintedToken, sqlstatement, begin, end);
            } else {
                /*
                 * The comment starts inside the tainted range; anything other than whitespace or a comment after the tainted range is an underflow.
                 */
                int length = sqlstatement.length();
                int index = skipWhitespace(sqlstatement, taintedEnd, length);
                // The comment check runs at taintedEnd, not at index, so a comment separated by
                // whitespace still counts as following content.
                if (index < length && !isComment(taintedToken, sqlstatement, taintedEnd)) {
                    return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW, index, taintedToken, sqlstatement, begin, end);
                }
            }
        }
        return null;
    }

    /**
     * Determines whether a token is tainted syntax by comparing the token's range with the tainted range.
     *
     * <p>
     * Tokens outside or around the tainted range are not tainted syntax. Tokens fully inside it are tainted syntax unless they are comments. Tokens
     * partially overlapping the tainted range are tainted syntax.
     * </p>
     */
    private final boolean isNextTokenTaintedSyntax(Token unknowntoken, int start, int end, int taintedStart, int taintedEndExclusive) {
        if (isTokenOutsideTaintedRange(unknowntoken, start, end, taintedStart, taintedEndExclusive)) {
            return false;
        }
        // [... token ...] - we already know that they overlap
        if (isTokenAroundTaintedRange(unknowntoken, start, end, taintedStart, taintedEndExclusive)) {
            return false;
        }
        // [ ... token ...] - we already know that they overlap
        if (isTokenInsideTaintedRange(unknowntoken, start, end, taintedStart, taintedEndExclusive)) {
            return !unknowntoken.isComment();
        }
        // Partial overlaps count as tainted syntax.
        return true;
    }

    /**
     * True if the token does not touch the tainted range, or only touches its boundary and is not an unquoted token type.
     */
    private final boolean isTokenOutsideTaintedRange(Token unknowntoken, int start, int end, int taintedStart, int taintedEndExclusive) {
        // at least one range ends before the other starts.
        if (end < taintedStart || start > taintedEndExclusive) {
            return true;
        } else if (end == taintedStart || start == taintedEndExclusive) {
            // the token only touches the boundary
            return !unknowntoken.isUnquotedTokenType();
        }
        return false;
    }

    /**
     * True if the token encloses the tainted range; comments must enclose it with at least one extra char on each side.
     */
    private final boolean isTokenAroundTaintedRange(Token unknowntoken, int start, int end, int taintedStart, int taintedEndExclusive) {
        if (start < taintedStart && end > taintedEndExclusive) {
            if (!unknowntoken.isComment()) {
                return true;
            } else if (start < taintedStart - 1 && end > taintedEndExclusive + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the token lies completely within the tainted range.
     */
    private final boolean isTokenInsideTaintedRange(Token unknowntoken, int start, int end, int taintedStart, int taintedEndExclusive) {
        return start >= taintedStart && end <= taintedEndExclusive;
    }

    private final SyntaxVerificationFailure abort(SyntaxVerificationResult reason, int abortIndex, Token tokentype, String sqlstatement, int start, int end) {
        String desc = null;
        // The description is built only when tracing is on, so abort costs nothing in normal runs.
        if (TRACE_TAINTED_LEXING) {
            if (tokentype != null) {
                String tokentypedesc = tokentype.toString();
                if (sqlstatement != null && start >= 0 && end >= start && end <= sqlstatement.length()) {
                    StringBuilder buffer = new StringBuilder(end - start + tokentypedesc.length() + 3);
                    buffer.append(tokentypedesc).append(" \"");
                    buffer.append(sqlstatement, start, end);
                    buffer.append('"');
                    desc = buffer.toString();
                } else {
                    desc = tokentypedesc;
                }
            } else {
                desc = sqlstatement.substring(start, end);
            }
        }
        return abort(reason, abortIndex, desc);
    }

    protected static final CharChecker HEX_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return Character.digit(c, 16) >= 0;
        }

    };

    protected static final CharChecker BINARY_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return Character.digit(c, 2) >= 0;
        }

    };

    protected static final CharChecker LETTER_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            // Only ASCII letters match. DIGIT_CHECKER accepts any Unicode decimal digit, so
            // LETTER_OR_DIGIT_CHECKER is not ASCII-only.
            return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
        }

    };

    protected static final CharChecker LETTER_OR_DIGIT_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return LETTER_CHECKER.matches(c) || DIGIT_CHECKER.matches(c);
        }

    };

}
