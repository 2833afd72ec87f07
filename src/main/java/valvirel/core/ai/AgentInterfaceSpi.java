/*
 * Declares the single lookup that returns the implementation for a Capability key, typed by that
 * key.
 */
package valvirel.core.ai;

public interface AgentInterfaceSpi
{
	<T> T getCapability(Capability<T> capability);
}
