package valvirel.core.http.validation.lookup.url;

import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;

/**
 * Represents the possible type of rules that can be enclosed in a {@link UrlBasedLookup}.
 * <p>
 * A {@link UrlWildcard} is first parsed using the {@link #forPattern(String)} static method: Depending on the wildcard type of rule contained in the String, multiple values
 * can be returned, which indicate the support for the input rule.
 */
public final class UrlWildcard {
	private final UrlWildcardType wildcardType;
	private final String pattern;
	/**
	 * Cached because instances are immutable and used for equality lookups.
	 */
	private final int hashCode;
	
	private UrlWildcard(UrlWildcardType wildcardType, String pattern) {
		this.wildcardType = wildcardType;
		this.pattern = pattern;
		this.hashCode = ObjectsUtils.hash(wildcardType, pattern);
	}
	
	boolean matches(String input) {
		return wildcardType.matches(pattern, input);
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		UrlWildcard other = (UrlWildcard) obj;
		return wildcardType == other.wildcardType && ObjectsUtils.equals(pattern, other.pattern);
	}
	
	/**
	 * Parses the different valid types of patterns for the input pattern.
	 * <ul>
	 * <li>If pattern is empty or the match-all wildcard, the {@link WildcardResult#MATCH_ALL} instance is returned.</li>
	 * <li>If pattern leads to an invalid URL wildcard, the {@link WildcardResult#ERROR} instance is returned.</li>
	 * <li>If pattern does not contain any wildcard, the {@link WildcardResult#NON_WILDCARD} instance is returned</li>
	 * <li>If pattern contains a valid wildcard, a result holding the created {@link UrlWildcard} is returned</li>
	 * </ul>
	 * 
	 * @param pattern
	 *            to parse
	 * @return The processed pattern
	 */
	public static WildcardResult forPattern(String pattern) {
		// An empty pattern or the match-all wildcard alone means every URL; charAt(0) below relies
		// on this length check.
		if(pattern.length() == 0 || URIUtils.ARMR_WILDCARD.equals(pattern)) {
			return WildcardResult.MATCH_ALL;
		}
		
		StringBuilder textToMatch = new StringBuilder();
		int ptr = 0;
		
		// A leading star marks a wildcard at the start; the star itself is not part of the text to
		// match.
		boolean hasStartWildcard = pattern.charAt(ptr) == '*';
		if(hasStartWildcard) {
			++ptr;
		}
		boolean hasEndwildcard = false;
		
		while(ptr < pattern.length()) {
			switch(pattern.charAt(ptr)) {
				// For example "a\*b*" gives text "a*b" with an end star, and "a\x" keeps "a\x" as
				// written. A trailing lone backslash is kept as a backslash.
				case '\\':
					ptr++;
					// Only a backslash or a star can be escaped; any other backslash is kept literally
					boolean validEscape = ptr < pattern.length() && (pattern.charAt(ptr) == '\\' || pattern.charAt(ptr) == '*');
					if(!validEscape) {
						textToMatch.append('\\');
					}
					if(ptr < pattern.length()) {
						textToMatch.append(pattern.charAt(ptr));
						ptr++;
					}
				break;
				case '*':
					// An unescaped star is allowed only as the last character; any star in the
					// middle makes the pattern an error, for example "a*b".
					if(ptr == pattern.length() - 1) {
						hasEndwildcard = true;
						ptr++;
					} else {
						return WildcardResult.ERROR;
					}
				break;
				default:
					textToMatch.append(pattern.charAt(ptr));
					ptr++;
				break;
			}
		}
		// Leading and trailing stars give INFIX; "*abc" matches URLs ending in "abc", "abc*" ones
		// starting with it.
		if(hasStartWildcard) {
			if(hasEndwildcard) {
				return WildcardResult.success(new UrlWildcard(UrlWildcardType.INFIX, textToMatch.toString()));
			} else {
				return WildcardResult.success(new UrlWildcard(UrlWildcardType.PREFIX, textToMatch.toString()));
			}
		}
		
		if(hasEndwildcard) {
			return WildcardResult.success(new UrlWildcard(UrlWildcardType.SUFFIX, textToMatch.toString()));
		}
		// No unescaped star anywhere: the pattern is a plain URL and the caller should match it
		// exactly. Escaped stars alone also land here.
		return WildcardResult.NON_WILDCARD;
	}
	
	public static class WildcardResult {
		private final UrlWildcard uriWildcard;
		private final boolean isExplicitMatch;
		private final boolean isError;
		private final boolean isMatchAll;
		
		/**
		 * NON_WILDCARD is the only result with isExplicitMatch set; success results carry the
		 * parsed wildcard.
		 */
		static final WildcardResult NON_WILDCARD = new WildcardResult(null, true, false, false);
		static final WildcardResult MATCH_ALL = new WildcardResult(null, false, false, true);
		static final WildcardResult ERROR = new WildcardResult(null, false, true, false);
		
		private WildcardResult(UrlWildcard uriWildcard, boolean isExplicitMatch, boolean isError, boolean isMatchAll) {
			this.uriWildcard = uriWildcard;
			this.isExplicitMatch = isExplicitMatch;
			this.isError = isError;
			this.isMatchAll = isMatchAll;
		}
		
		static WildcardResult success(UrlWildcard wildcard) {
			return new WildcardResult(wildcard, false, false, false);
		}
		
		public boolean isWildcard() {
			return uriWildcard != null;
		}
		
		public UrlWildcard getWildcard() {
			if(!isWildcard()) {
				throw new IllegalStateException("URI provided was not a wildcard");
			}
			return uriWildcard;
		}
		
		public boolean isExplicitMatch() {
			return isExplicitMatch;
		}
		
		public boolean isError() {
			return isError;
		}
		
		public boolean isMatchAll() {
			return isMatchAll;
		}
		
	}
}
