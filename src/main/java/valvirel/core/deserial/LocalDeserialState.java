/*
 * Per-thread record of deserialization state: the nesting depth of deserialization boundaries, an
 * attack flag, a hashCode invocation count, and the set of privileges whose de-escalation is
 * paused. Whenever the depth lands on exactly 1, the hashCode count is cleared.
 */
package valvirel.core.deserial;

import java.util.HashSet;

/**
 * Thread-local structure that holds the deserialization-related state of the thread using the deserial backend.
 * 
 *
 */
final class LocalDeserialState {
	
	// ---- Instance Fields ------------------------------------------------------------------------------------------
	
	int boundariesCounter;
	boolean isAttackFound;
	/**
	 * Created lazily on the first pause; null means no privilege is paused.
	 */
	private HashSet<String> pausedPrivileges;
	int hashCodeInvocationsCounter;
	
	// ---- Boundaries Management ------------------------------------------------------------------------------------
	
	private int incrementBoundariesCounter(int delta) {
		boundariesCounter += delta;
		// Also fires on the way down, so a decrement from 2 to 1 clears the hashCode count just as
		// an entry from 0 to 1 would.
		if (boundariesCounter == 1) {
			resetHashCodeInvocationsCounter();
		}
		return boundariesCounter;
	}

	int decrementBoundariesCounter() {
		return incrementBoundariesCounter(-1);
	}

	boolean isOutsideBoundaries() {
		// A depth of zero or below counts as outside, including a negative depth left by extra
		// exits.
		return !isBoundariesCounterPositive();
	}

	boolean isBoundariesCounterPositive() {
		return boundariesCounter > 0;
	}
	
	// ---- VM Events handling ---------------------------------------------------------------------------------------
	
	void pauseDeEscalation(String privilege) {
		if(pausedPrivileges == null) {
			pausedPrivileges = new HashSet<>();
		}
		// Because this is a set, pausing a privilege twice and then resuming it once clears it.
		pausedPrivileges.add(privilege);
	}

	boolean isDeEscalationPaused(String privilege) {
		return pausedPrivileges != null && pausedPrivileges.contains(privilege);
	}

	void resumeDeEscalation(String privilege) {
		if(pausedPrivileges != null) {
			pausedPrivileges.remove(privilege);
		}		
	}
	
	// ---- Private Methods ------------------------------------------------------------------------------------------
	
	private void resetHashCodeInvocationsCounter() {
		hashCodeInvocationsCounter = 0;
	}
	
}
