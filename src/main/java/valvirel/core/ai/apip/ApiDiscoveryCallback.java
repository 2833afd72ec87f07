package valvirel.core.ai.apip;

import java.util.Collection;

/**
 * A callback invoked on specific events related to single
 * API discovery, for example on its start and success or failure.
 *
 */
public interface ApiDiscoveryCallback {
	/**
	 * Invoked when API extraction starts
	 * @param contextId ID of context on which the discovery is performed or 0 for default context
	 */
	void discoveryStarted(long contextId);
	/**
	 * Invoked on discovery completion
	 * @param apis extracted APIs
	 */
	void discoveryCompleted(Collection<String> apis);
	/**
	 * Invoked when discovery cannot be completed
	 * @param cause exception problem cause
	 */
	void discoveryFailed(Throwable cause);
}
