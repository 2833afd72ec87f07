package valvirel.core.trampolines;

/**
 * Receives the throws and catches that exception tracing injects into rewritten classes, with
 * the dotted name of the class in which they happen.
 */
public abstract class TraceExceptionsTrampoline extends BootstrapTrampoline {

	private static TraceExceptionsTrampoline impl;

	protected TraceExceptionsTrampoline() {
		// Only the first instance constructed becomes the singleton.
		if (impl == null) {
			impl = this;
		}
	}

	protected abstract void traceCatchImpl(Throwable thrown, String className);

	protected abstract void traceThrowImpl(Throwable thrown, String className);

	/**
	 * Called at the start of a catch handler with the caught throwable.
	 */
	public static void traceCatch(final Throwable thrown, final String className) {
		// Anything the implementation throws leaves the catch handler that made this call, in
		// place of the handler's own code.
		impl.traceCatchImpl(thrown, className);
	}

	/**
	 * Called just before an athrow with the throwable about to be thrown.
	 */
	public static void traceThrow(final Throwable thrown, final String className) {
		// Anything the implementation throws replaces the throwable that was about to be thrown.
		impl.traceThrowImpl(thrown, className);
	}
}
