package valvirel.core.utils;

/**
 * Matches a text when it contains any of the given substrings (case sensitive).
 */
public class TextMatcherBySubstringCaseSensitive {
	
	public static TextMatcherBySubstringCaseSensitive make(String[] allowedSubstrings) {
		// Null or empty input shares the NO_MATCH instance, which never matches.
		return ArraysUtils.containsElements(allowedSubstrings)
			? new TextMatcherBySubstringCaseSensitive(allowedSubstrings)
			: NO_MATCH;
	}
	
	/**
	 * Created through the no-argument constructor. It overrides matches so that it returns false
	 * for any input, including null.
	 */
	public static final TextMatcherBySubstringCaseSensitive NO_MATCH = new TextMatcherBySubstringCaseSensitive() {
		@Override
		public boolean matches(String methodSignature) {
			return false;
		}
	};
	
	private final String[] allowedSubstrings;
	
	@SuppressWarnings("unused")
	private TextMatcherBySubstringCaseSensitive() {
		allowedSubstrings = new String[0];
	}
	
	/**
	 * Keeps the caller's array without copying, so later changes to that array change the
	 * matching.
	 */
	private TextMatcherBySubstringCaseSensitive(String[] allowedSubstrings) {
		this.allowedSubstrings = allowedSubstrings;
	}
	
	/**
	 * Returns {@code true} when the method signature
	 * contains any of the allowed sequences
	 */
	public boolean matches(String methodSignature) {
		for (String allowedSequence : allowedSubstrings) {
			// The first contained substring returns true. A null signature throws
			// NullPointerException.
			if (methodSignature.contains(allowedSequence)) return true;
		}
		return false;
	}
}
