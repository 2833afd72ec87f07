package valvirel.core.armr.patch;

import java.util.HashMap;
import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Counts how often each occurrence-limited patch's location is reached and decides which counts
 * may apply it.
 */
class PatchOccurrencesController implements OccurrenceCounter {
	
	private final HashMap<Patch, Counter> occurrenceCounters = new HashMap<Patch, Counter>();
	
	PatchOccurrencesController(ClassPatchAccessor patchTable) {
		// HAS_OCCURRENCES ignores the key, so null is enough here.
		PatchMatcher<int[]> matcher = new PatchOccurrencesMatcher(null);
		// we have a particular number of occurrences
		matcher.withAnyOf(PatchOccurrencesMatcher.HAS_OCCURRENCES);
		patchTable = patchTable.filter(matcher);
		
		for(Patch patch : patchTable.getAllPatches())
			occurrenceCounters.put(patch, new Counter());
	}
	
	@Override
	public void seenPatch(Patch patch) {
		// Patches without occurrence limits are never counted.
		if(patch.getOccurrences().length == 0)
			return;
		
		// which counter?
		Counter counter = occurrenceCounters.get(patch);
		
		// it should be there
		if(counter == null) {
			BuiltInSelfTest.ARMR.failIfEnabled("Should not happen! How come patch " + patch + " is not registered with the counters?");
			return;
		}
		counter.increment();
	}

	@Override
	public boolean matchesOccurrence(Patch patch) {
		// Unlimited patches apply at every occurrence.
		if(patch.getOccurrences().length == 0)
			return true;
		
		Counter counter = occurrenceCounters.get(patch);
		// the case below should never happen because we make these occurrence objects
		if(counter == null) {
			// you should find the patch here!
			BuiltInSelfTest.ARMR.failIfEnabled("Should not happen! How come patch " + patch + " is not registered with the counters?");
			// give the benefit of the doubt
			return true;
		}
		
		// delegate the checking back to the patch
		return patch.containsOccurrence(counter.getCount());
	}
	
	// a mutable integer
	private class Counter {
		private int count = 0;
		
		public void increment() {
			count++;
		}

		public int getCount() {
			return count;
		}
	}

	/**
	 * Reports inactive patches whose smallest occurrence exceeds how many times the location was
	 * reached.
	 */
	void logNonLinkedPatches(Set<Patch> activePatches) {
		for(Patch patch : occurrenceCounters.keySet()) {
			// no prob, this patch was active
			if(activePatches.contains(patch)) 
				continue;
		
			int occurenceCount = occurrenceCounters.get(patch).getCount();
			if(!patch.containsOccurrencesLessThanOrEqualTo(occurenceCount))
				patch.onLinkSkippedDueToOccurences(occurenceCount);
		}
	}

	boolean isPatchOutOfCounterBounds(Patch patch) {
		Counter counter = occurrenceCounters.get(patch);
		// the case below should never happen because we make these occurrence objects
		if(counter == null) {
			// you should find the patch here!
			BuiltInSelfTest.ARMR.failIfEnabled("Shouldn't be here - patch does not have a counter? Who is calling this?");
			// give the benefit of the doubt
			return false;
		}
		
		// True when even the smallest configured occurrence was never reached.
		return !patch.containsOccurrencesLessThanOrEqualTo(counter.getCount());
	}
}
