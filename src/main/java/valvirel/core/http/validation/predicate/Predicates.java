/*
 * Ready-made string predicates for request validation, each labelled with the name of an
 * ArmrPatternMatcher entry, or with generated text for the oneOf and regex factories. The
 * character-exclusion checks share one private factory that fails any string containing a given
 * character. Null fails the character checks and regex, but oneOf accepts it.
 */
package valvirel.core.http.validation.predicate;

import renlera.api.http.matchers.ArmrPatternMatcher;

import java.util.Arrays;
import java.util.regex.Pattern;

import valvirel.core.utils.StringUtils;

public final class Predicates {
	private Predicates() {
		// Prevents instantiation
		throw new UnsupportedOperationException();
	}


	/**
	 * Uses Character.isLetterOrDigit, so letters and digits outside ASCII also pass; null and the
	 * empty string fail.
	 */
	public static final Predicate<String> IS_ALPHANUMERIC = new Predicate<String>(ArmrPatternMatcher.ALPHANUMERIC.getName().toString()) {
		@Override
		public boolean accepts(final String input) {
			if (input == null) {
				return false; // don't allow null
			}
			final int length = input.length();
			if (length == 0) {
				return false; // don't allow empty
			}
			for (int i = 0; i < length; i++) {
				if (!Character.isLetterOrDigit(input.charAt(i))) {
					return false;
				}
			}
			return true;
		}
	};

	public static final Predicate<String> IS_INTEGER = new Predicate<String>(ArmrPatternMatcher.INTEGER.getName().toString()) {
		@Override
		public boolean accepts(final String input) {
			return StringUtils.isSignedInteger(input);
		}
	};

	public static final Predicate<String> IS_POSITIVE_INTEGER = new Predicate<String>(ArmrPatternMatcher.INTEGER_POSITIVE.getName().toString()) {
		@Override
		public boolean accepts(final String value) {
			// The && short-circuit means charAt(0) runs only on input the signed check accepted;
			// of that input, anything with a leading '-' fails.
			return StringUtils.isSignedInteger(value) && value.charAt(0) != '-';
		}
	};

	public static final Predicate<String> IS_UNSIGNED_INTEGER = new Predicate<String>(ArmrPatternMatcher.INTEGER_UNSIGNED.getName().toString()) {
		@Override
		public boolean accepts(final String value) {
			return StringUtils.isUnsignedInteger(value);
		}
	};

	/**
	 * Builds a check that fails on null and on any string holding the given character anywhere;
	 * the name becomes the description.
	 */
	private static final Predicate<String> doesNotContainChar(final String name, final char character) {
		return new Predicate<String>(name) {
			@Override
			public boolean accepts(final String value) {
				return value != null && value.indexOf(character) < 0;
			}
		};
	}

	public static final Predicate<String> ANY_HTML_BUT_DOUBLE_QUOTES = doesNotContainChar(ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES.getName().toString(), '"');
	public static final Predicate<String> ANY_HTML_BUT_SINGLE_QUOTES = doesNotContainChar(ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES.getName().toString(), '\'');
	public static final Predicate<String> IS_NOT_HTML = doesNotContainChar(ArmrPatternMatcher.HTML_TEXT.getName().toString(), '<');

	public static final Predicate<String> IS_UNQUOTED_HTML_ATTRIBUTE = new Predicate<String>(ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED.getName().toString()) {
		@Override
		public boolean accepts(final String value) {
			// Null or empty fails, as does any value containing tab, newline, form feed, carriage
			// return, space, either quote, backtick, '=', '<' or '>'.
			if (StringUtils.isNullOrEmpty(value)) {
				return false;
			}

			for (int i = 0; i < value.length(); i++) {
				switch (value.charAt(i)) {
					case '\t':
					case '\n':
					case '\f':
					case '\r':
					case ' ':
					case '"':
					case '\'':
					case '`':
					case '=':
					case '<':
					case '>':
						return false;
				}
			}
			return true;
		}
	};

	/**
	 * The array is referenced, not copied: the description is fixed at creation, but later edits
	 * to the array change what is accepted. Comparison is exact and case-sensitive.
	 */
	public static final Predicate<String> oneOf(final String[] allowedValues) {
		return new Predicate<String>("OneOf:" + Arrays.toString(allowedValues)) {
			@Override
			public boolean accepts(final String input) {
				// A missing value counts as allowed here, unlike in the other predicates.
				if (input == null) {
					return true;
				}
				for (final String allowed : allowedValues) {
					if (allowed.equals(input)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	public static final Predicate<String> regex(final String expression) {
		// Compiled once when the predicate is built, so a bad expression throws here rather than
		// on first use; matches() later requires the whole input to fit.
		final Pattern pattern = Pattern.compile(expression);
		return new Predicate<String>("Regex:" + pattern.pattern()) {
			@Override
			public boolean accepts(final String input) {
				return input != null && pattern.matcher(input).matches();
			}
		};
	}

	public static final Predicate<String> SQL_NO_DOUBLE_QUOTES = doesNotContainChar(ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES.getName().toString(), '"');
	public static final Predicate<String> SQL_NO_SINGLE_QUOTES = doesNotContainChar(ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES.getName().toString(), '\'');
}
