package valvirel.core.ai.configuration;

/**
 * Agent identity holder passed to a user reporting or exception handling context.
 * May provide agent present name and ID.
 *
 */
public interface AgentIdentity {
	/**
	 * Returns a human readable agent name
	 * @return agent name
	 */
	String getName();
	/**
	 * Returns agent ID
	 * @return agent ID
	 */
	String getId();

	/**
	 * Identity to use when no agent is known; both its name and its ID are null, so callers must
	 * handle null values.
	 */
	AgentIdentity ANONYMOUS = new AgentIdentity() {
		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getId() {
			return null;
		}
	};
}
