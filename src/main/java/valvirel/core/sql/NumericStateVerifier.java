package valvirel.core.sql;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * State machine for numeric literals; subclasses decide what counts as a digit or a type suffix.
 * Callers feed the character after each digit run, not every character.
 */
abstract class NumericStateVerifier {

    /**
     * Try to resolve the next character as a valid part of the numeric value given the previous {@link NumericState}.
     *
     * @param prevState The state of the last valid numeric characters, which a reference to the next character might be part of
     * @param nextChar  The character to add to the numeric literal to try to resolve
     *
     * @return The next state for the previous state and new character
     */
    final NumericState verify(final NumericState prevState, final char nextChar) {
        switch (prevState) {
        case FIRST_DIGIT:
            return nextStateForFirstDigit(nextChar);
        case DECIMAL:
            return nextStateForDecimal(nextChar);
        case EXPONENT:
            return nextStateForExponent(nextChar);
        case EXPONENT_SIGN:
            return nextStateForExponentSign(nextChar);
        case LAST_DIGIT:
            return nextStateForLastDigit(nextChar);
        case SUFFIX:
            return nextStateForSuffix();
        case VALID_END:
            return nextStateForValidEnd();
        case INVALID_END:
            return nextStateForInvalidEnd();
        default:
            // Reached only if a new state is added without a branch here; the null return must
            // then be handled by the caller.
            BuiltInSelfTest.SQL.fail("Unknown numeric state " + prevState);
            return null;
        }
    }

    abstract NumericState nextStateForSuffix();

    abstract boolean isDigit(char nextChar);

    abstract boolean isSuffix(char nextChar);

    private NumericState nextStateForInvalidEnd() {
        return NumericState.INVALID_END;
    }

    private NumericState nextStateForValidEnd() {
        return NumericState.VALID_END;
    }

    private NumericState nextStateForLastDigit(final char nextChar) {
        if (isSuffix(nextChar)) {
            return NumericState.SUFFIX;
        }
        return NumericState.VALID_END;
    }

    private NumericState nextStateForExponentSign(final char nextChar) {
        if (isDigit(nextChar)) {
            return NumericState.LAST_DIGIT;
        }
        return NumericState.INVALID_END;
    }

    private NumericState nextStateForExponent(final char nextChar) {
        // A sign is accepted only directly after e or E, as in 1e-3.
        if (nextChar == '-' || nextChar == '+') {
            return NumericState.EXPONENT_SIGN;
        } else if (isDigit(nextChar)) {
            return NumericState.LAST_DIGIT;
        }

        return NumericState.INVALID_END;
    }

    private NumericState nextStateForDecimal(final char nextChar) {
        if (nextChar == 'e' || nextChar == 'E') {
            return NumericState.EXPONENT;
        } else if (isSuffix(nextChar)) {
            return NumericState.SUFFIX;
        }
        // Any other character after a decimal point's digits, including a second dot, ends the
        // number validly at that point.
        return NumericState.VALID_END;
    }

    private NumericState nextStateForFirstDigit(final char nextChar) {
        if (nextChar == '.') {
            return NumericState.DECIMAL;
        } else if (nextChar == 'e' || nextChar == 'E') {
            return NumericState.EXPONENT;

        } else if (isSuffix(nextChar)) {
            return NumericState.SUFFIX;
        }
        return NumericState.VALID_END;
    }

    public enum NumericState {
        FIRST_DIGIT, DECIMAL, EXPONENT, EXPONENT_SIGN, LAST_DIGIT, SUFFIX,
        VALID_END, INVALID_END;

        public boolean isComplete() {
            // An exponent marker or its sign with no digit after it is not a finished number, e.g.
            // "1e" or "1e+".
            return this != EXPONENT && this != EXPONENT_SIGN;
        }

        public boolean isEnd() {
            return this == VALID_END || this == INVALID_END;
        }

        public boolean isValid() {
            return this != INVALID_END && isComplete();
        }
    }
}
