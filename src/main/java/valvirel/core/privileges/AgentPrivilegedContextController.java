/*
 * Forwards each PrivilegedContextController call unchanged to the wrapped AgentPrivilegedContext,
 * which holds all privileged-context state.
 */
package valvirel.core.privileges;

import valvirel.core.ai.privileges.AgentPrivilegedContext;

public final class AgentPrivilegedContextController implements PrivilegedContextController {

	private final AgentPrivilegedContext peer;


	public AgentPrivilegedContextController(AgentPrivilegedContext peer) {
		this.peer = peer;
	}


	@Override
	public boolean isInsidePrivilegedContext() {
		return peer.isInsidePrivilegedContext();
	}

	@Override
	public void startPrivilegedContext() {
		peer.startPrivilegedContext();
	}

	@Override
	public void endPrivilegedContext() {
		peer.endPrivilegedContext();
	}
}
