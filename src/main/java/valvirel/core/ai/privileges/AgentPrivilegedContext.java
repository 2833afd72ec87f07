package valvirel.core.ai.privileges;

/**
 * Interface of privileged context listener. Allows to mark
 * processing of AI agent API calls to skip certain checking steps such like
 * user permission validation.
 * <p>
 * Marking is performed by {@link #startPrivilegedContext()} - {@link #endPrivilegedContext()}
 * calls .
 *
 */
public interface AgentPrivilegedContext {
	/**
	 * Starts privileged context.
	 */
	void startPrivilegedContext();
	/**
	 * Ends privileged context.
	 */
	void endPrivilegedContext();
	/**
	 * Checks whether current thread is in a privileged context.
	 * @return whether current thread is in a privileged context
	 */
	boolean isInsidePrivilegedContext();
}
