/*
 * Lists the built-in input validation patterns. Each constant carries a keyword derived from its
 * name, so the enum and the rule text use matching names.
 */
package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

import java.util.Locale;

/**
 * The built-in patterns of input validation.
 */
public enum ArmrPatternMatcher implements ArmrObject {
    ALPHANUMERIC,
    INTEGER,
    INTEGER_POSITIVE,
    INTEGER_UNSIGNED,
    HTML_ATTRIBUTE_UNQUOTED,
    HTML_TEXT,
    HTML_NO_SINGLE_QUOTES,
    HTML_NO_DOUBLE_QUOTES,
    SQL_NO_SINGLE_QUOTES,
    SQL_NO_DOUBLE_QUOTES;

    /**
     * The keyword of the pattern, e.g. "integer-unsigned" for INTEGER_UNSIGNED.
     */
    private final ArmrConstant keyword = ArmrPrimitives.newArmrConstant(name().toLowerCase(Locale.ROOT).replace('_', '-'));

    /**
     * Returns the keyword built when the enum was initialised, for example "sql-no-single-quotes"
     * for SQL_NO_SINGLE_QUOTES.
     */
    public ArmrConstant getName() {
        return keyword;
    }

    @Override
    public String toString() {
        // Gives the same text as getName, with no separate formatting.
        return keyword.toString();
    }
}
