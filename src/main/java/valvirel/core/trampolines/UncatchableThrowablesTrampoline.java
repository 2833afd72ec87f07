package valvirel.core.trampolines;

/**
 * Called at the start of catch handlers for Throwable and InvocationTargetException, so that the
 * implementation can rethrow what application code must not swallow.
 */
public abstract class UncatchableThrowablesTrampoline extends BootstrapTrampoline {

	private static UncatchableThrowablesTrampoline impl;

	protected UncatchableThrowablesTrampoline() {
		// Only the first instance constructed becomes the singleton.
		if (impl == null) {
			impl = this;
		}
	}

	protected abstract void evaluateImpl(Throwable t);

	/**
	 * Returns normally when the handler may go on with the caught throwable.
	 */
	public static void evaluate(final Throwable t) {
		// Anything thrown from here leaves the catch handler at its start, so the application code
		// in it never runs.
		impl.evaluateImpl(t);
	}
}
