package valvirel.core.armr.patch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Instances of this class are used to track patches that we have done so far and then determine
 * which patches have been skipped/ignored.
 *
 */
class PatchController {
	
	/**
	 * Both sets stay null until first needed; the getters map null to an empty set.
	 */
	private HashSet<Patch> activePatches, suppressedPatches;
	private final PatchOccurrencesController occurrencesController;
	
	PatchController(PatchOccurrencesController occurrencesController) {
		this.occurrencesController = occurrencesController;
	}
	
	/**
	 * A patch is recorded as suppressed only once some patch is already active and this one is
	 * not.
	 */
	void markSuppressedPatch(Patch patch, boolean isConsumed) {
		// not consumed
		if(!isConsumed)
			return;
		
		// if we already have this patch active
		// then we don't need to ignore it.
		if(activePatches != null && !activePatches.contains(patch)) {
			if(suppressedPatches == null)
				suppressedPatches = new HashSet<Patch>();
			
			suppressedPatches.add(patch);
		}
	}
	
	void markApplied(Patch patch) {
		// first patch
		if(activePatches == null)
			activePatches = new HashSet<Patch>();
		
		// don't log same patch again
		if(!activePatches.contains(patch))
			patch.onApplied();
		
		// remember that this patch has made it to this method call
		// and forced other patches to be skipped.
		// OR remember that this patch has been transformed in the current transformation!
		activePatches.add(patch);
		
		// if it was ignored before, don't ignore!
		if(suppressedPatches != null)
			suppressedPatches.remove(patch);
	}
		
	/**
	 * Patches the occurrence counter will report are skipped here so each gets one message.
	 */
	void logNonLinkedPatches() {
		// nothing happened!
		if(suppressedPatches == null)
			return;
		
		for(Patch patch : suppressedPatches) {
			// give priority to occurrencesController's error messages.
			if(occurrencesController != null && occurrencesController.isPatchOutOfCounterBounds(patch))
				continue;
			
			patch.onSuppressedByOtherPatchAtTheSameLocation();
		}
		
		if(occurrencesController != null)
			occurrencesController.logNonLinkedPatches(activePatches == null ? Collections.<Patch>emptySet() : activePatches);
	}
	
	boolean isPatchActive(Patch patch) {
		// Null means nothing was applied yet, so no patch is active.
		return activePatches == null ? false : activePatches.contains(patch);
	}
	
	public Set<Patch> getSuppressedPatches() {
		if(suppressedPatches == null)
			return Collections.emptySet();
		return Collections.unmodifiableSet(suppressedPatches);
	}
	
	public Set<Patch> getActivePatches() {
		if(activePatches == null)
			return Collections.emptySet();
		return Collections.unmodifiableSet(activePatches);
	}	
}
