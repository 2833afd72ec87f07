package valvirel.core.privileges;

/**
 * A context controller keeping a per-thread count of entered
 * privileged contexts; it is initially set to a non privileged
 * status, and can be changed through privileged context invocation.
 */
public final class StandaloneContextController implements PrivilegedContextController {

	private final ThreadLocal<Counter> entryCounter = new ThreadLocal<Counter>();


	@Override
	public boolean isInsidePrivilegedContext() {
		final Counter currentCounter = this.entryCounter.get();
		// A thread that never started a context has no counter and counts as not privileged.
		return currentCounter != null && currentCounter.value > 0;
	}

	@Override
	public void startPrivilegedContext() {
		// Calls nest per thread: two starts need two ends before the thread leaves the privileged
		// state.
		this.summonCounter().value++;
	}

	@Override
	public void endPrivilegedContext() {
		// There is no lower bound, so an unmatched end makes the count negative, and later starts
		// then only bring it back toward zero.
		this.summonCounter().value--;
	}


	private Counter summonCounter() {
		Counter storedCounter = this.entryCounter.get();
		if(storedCounter != null) {
			return storedCounter;
		}

		Counter newCounter = new Counter();
		this.entryCounter.set(newCounter);
		return newCounter;
	}


	private static final class Counter {
		int value;
	}
}
