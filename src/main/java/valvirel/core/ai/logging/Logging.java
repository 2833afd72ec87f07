package valvirel.core.ai.logging;

/**
 * Logging holder passed to a user reporting or exception handling context.
 * 
 */
public interface Logging {
	/**
	 * Logs a severe event
	 * @param message severe event message
	 */
	void severe(String message);
	/**
	 * Logs a warning
	 * @param message warning message
	 */
	void warning(String message);
	/**
	 * Logs an informational event
	 * @param message informational event message
	 */
	void info(String message);

	/**
	 * Logger that drops every message, for contexts that need a Logging instance but must produce
	 * no output.
	 */
	public static final Logging NOOP = new Logging() {
		@Override
		public void severe(final String message) {

		}

		@Override
		public void warning(final String message) {

		}

		@Override
		public void info(final String message) {

		}
	};
}
