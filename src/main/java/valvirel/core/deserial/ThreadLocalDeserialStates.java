/*
 * Gives each thread its own LocalDeserialState through a ThreadLocal. Every accessor goes through
 * summonState, which creates the state on a thread's first use, so callers never see null. reset
 * replaces the calling thread's state with a fresh one, which zeroes both counters, clears the
 * attack flag and drops any paused privileges.
 */
package valvirel.core.deserial;

/**
 * Contains the deserial-related state of the threads using the deserial backend.
 * 
 *
 */
class ThreadLocalDeserialStates {
	
	// ---- Instance Fields ------------------------------------------------------------------------------------------
	
	private final ThreadLocal<LocalDeserialState> stateHolder;

	// ---- Constructors ---------------------------------------------------------------------------------------------
	
	ThreadLocalDeserialStates() {
		stateHolder = new ThreadLocal<LocalDeserialState>();
	}

	// ---- Public Methods -------------------------------------------------------------------------------------------
	
	void reset() {
		stateHolder.set(new LocalDeserialState());
	}
	
	int incrementBoundariesCounter() {
		return incrementBoundariesCounter(+1);
	}

	private int incrementBoundariesCounter(int delta) {
		LocalDeserialState state = summonState();
		// Adds to the field directly, so unlike LocalDeserialState's own increment it does not
		// clear the hashCode count when the depth reaches 1.
		state.boundariesCounter += delta;
		return state.boundariesCounter;
	}

	int getBoundariesCounter() {
		return summonState().boundariesCounter;
	}

	boolean isBoundariesCounterPositive() {
		return summonState().boundariesCounter > 0;
	}
	
	boolean isBoundariesCounterNegative() {
		// Negative means this thread has recorded more exits than entries.
		return summonState().boundariesCounter < 0;
	}

	int incrementHashCodeInvocationsCounter() {
		return incrementHashCodeInvocationsCounter(+1);
	}
	
	int incrementHashCodeInvocationsCounter(int delta) {
		LocalDeserialState state = summonState();
		// Adds any delta, including a negative one, and returns the new total.
		state.hashCodeInvocationsCounter += delta;
		return state.hashCodeInvocationsCounter;
	}
	
	int getHashCodeIncocationsCounter() {
		return summonState().hashCodeInvocationsCounter;
	}
	
	void attackFound() {
		summonState().isAttackFound = true;
	}

	boolean hasAttackBeenFound() {
		return summonState().isAttackFound;
	}

	LocalDeserialState summonState() {
		LocalDeserialState storedState = stateHolder.get();
		if (storedState == null) {
			// reset stores a new state for this thread, which is then read back and returned.
			reset();
			return stateHolder.get();
		}
		return storedState;
	}
	
}
