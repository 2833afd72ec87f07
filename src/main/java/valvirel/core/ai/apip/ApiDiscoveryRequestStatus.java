package valvirel.core.ai.apip;

/**
 * Specifies whether descovery should be performed,
 * optionally limited to specified node IDs.
 *
 */
public interface ApiDiscoveryRequestStatus {
	/**
	 * Should discovery be performed?
	 * @return should discovery be performed
	 */
	boolean shouldDiscover();
	/**
	 * Gets limitations to node IDs for which discovery should be performed.
	 * @return limitations to node IDs for which discovery should be performed
	 * or {@code null} if this limitation shouldn't be applied
	 */
	String getNodeId();
	/**
	 * Adds a listener to be notified on request status changes.
	 * @param listener listener to be notified on request status changes
	 */
	void addChangeListener(Runnable listener);
}
