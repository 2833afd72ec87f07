/*
 * Filters patches by whether they list occurrence numbers; HAS_OCCURRENCES ignores the key, so
 * PatchOccurrencesController builds this matcher with a null key.
 */
package valvirel.core.armr.patch;

class PatchOccurrencesMatcher extends PatchMatcher<int[]> {
	
	static final MatcherRule<int[]> HAS_OCCURRENCES = new MatcherRule<int[]>() {
		@Override
		public boolean match(Patch patch, int[] key) {
			return patch.getOccurrences().length != 0;
		}
	};
	
	private final int[] occurrences;

	@Override
	protected int[] getKey() {
		return occurrences;
	} 	
	
	PatchOccurrencesMatcher(int[] occurrences) {
		this.occurrences = occurrences;
	}
	
}
