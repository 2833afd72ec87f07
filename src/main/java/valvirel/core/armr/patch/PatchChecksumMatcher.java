/*
 * Supplies the checksum filter used when choosing patches for a class: the key is the computed
 * class checksum, and the two rules test whether a patch lists no checksums or whether the key
 * begins with one it lists.
 */
package valvirel.core.armr.patch;

class PatchChecksumMatcher extends PatchMatcher<String> {
	
	static final MatcherRule<String> NO_CHECKSUMS = new MatcherRule<String>() {
		@Override
		public boolean match(Patch patch, String key) {
			return patch.getChecksums().isEmpty();
		}
	};
	
	static final MatcherRule<String> ANY_CHECKSUM_STARTS_WITH = new MatcherRule<String>() {
		@Override
		public boolean match(Patch patch, String key) {
			// A null key matches nothing, so when no checksum could be computed, only the
			// no-checksum rule can select a patch.
			if(key == null)
				return false;
			
			for(String checksum : patch.getChecksums())
				if(key.startsWith(checksum))
					return true;
				
			return false;
		}
	};
	
	private final String checksum;
	
	PatchChecksumMatcher(String checksum) {
		this.checksum = checksum;
	}
	
	@Override
	public String getKey() {
		return checksum;
	}
}
