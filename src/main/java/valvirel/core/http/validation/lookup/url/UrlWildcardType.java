/*
 * Wildcard match tests: PREFIX checks that the input ends with the pattern, SUFFIX that it starts
 * with it, and INFIX that it contains it.
 */
package valvirel.core.http.validation.lookup.url;

enum UrlWildcardType {
	PREFIX {
		@Override
		public boolean matches(String pattern, String input) {
			return input.endsWith(pattern);
		}
	},
	
	SUFFIX {
		@Override
		public boolean matches(String pattern, String input) {
			return input.startsWith(pattern);
		}
	},
	INFIX {
		@Override
		public boolean matches(String pattern, String input) {
			return input.contains(pattern);
		}
	};
	
	public abstract boolean matches(String pattern, String input);
	
}
