/*
 * Holds one current rule that withAnyOf or withNoneOf replaces on each call; matches applies that
 * rule to a patch with the subclass key, and returns false until a rule has been set.
 */
package valvirel.core.armr.patch;

abstract class PatchMatcher<KEY> {
	private MatcherRule<KEY> type;
	
	@SuppressWarnings("unchecked")
	final PatchMatcher<KEY> withAnyOf(final MatcherRule<KEY>... matcherRules) {
		type = new MatcherRule<KEY>() {
			@Override
			public boolean match(Patch patch, KEY key) {
				// nothing to match
				if(matcherRules == null)
					return false;
				
				for(MatcherRule<KEY> rule : matcherRules)
					if(rule.match(patch, key))
						return true;
				// No rules, or none that accept the patch, give false.
				return false;
			}
		};
		return this;
	}
	
	@SuppressWarnings("unchecked")
	final PatchMatcher<KEY> withNoneOf(final MatcherRule<KEY>... matcherRules) {
		type = new MatcherRule<KEY>() {
			// Built by calling withAnyOf, which briefly sets type; the outer assignment then
			// overwrites type with this negation. An empty rule list therefore matches every
			// patch.
			private MatcherRule<KEY> withAnyOfExpression = withAnyOf(matcherRules).type;
			@Override
			public boolean match(Patch patch, KEY key) {
				return !withAnyOfExpression.match(patch, key);
			}
		};
		return this;
	}
	
	boolean matches(Patch patch) {
		if(type == null)
			return false;
		return type.match(patch, getKey());
	}
	
	protected abstract KEY getKey();
}
