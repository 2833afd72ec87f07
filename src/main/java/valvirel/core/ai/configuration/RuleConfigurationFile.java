package valvirel.core.ai.configuration;

/**
 * Rule configuration file abstraction
 *
 */
public interface RuleConfigurationFile {
	/**
	 * Notifies {@code listener} on file content changes. Other change
	 * such like renaming are not guaranteed to be tracked.
	 * @param listener listener to notify on file content changes
	 */
	void addContentChangeListener(Runnable listener);
}
