/*
 * Names each capability the agent can ask for as a typed Capability constant with a dotted string
 * id and the interface its implementation is cast to. CONSOLE_LOGGING, ARMR_SUPPORTED_VERSIONS and
 * COMMON_EVENTS are made required and the other six optional. ALL_CAPABILITIES gathers all nine,
 * and ReflectiveAgentInterfaceSpi.getSpi walks that list, so a constant left out of it is never
 * copied into the reflective provider.
 */
package valvirel.core.ai;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.logging.Logging;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.ai.privileges.AgentPrivilegedContext;

public final class Capabilities
{
	private Capabilities()
	{
		// Throwing here blocks instances even through reflective calls to the private constructor.
		throw new UnsupportedOperationException();
	}

	public static final Capability<Logging> CONSOLE_LOGGING = Capability.required("console.logging", Logging.class);
	/**
	 * Class.cast works on array classes too, so int[][].class yields a typed two-dimensional
	 * array.
	 */
	public static final Capability<int[][]> ARMR_SUPPORTED_VERSIONS = Capability.required("armr.supportedArmrVersions", int[][].class);
	public static final Capability<CefEventListener> COMMON_EVENTS = Capability.required("events.common", CefEventListener.class);
	public static final Capability<ApiDiscoveryCallback> APIP_API_DISCOVERY_CALLBACK = Capability.optional("apip.discovery.callback", ApiDiscoveryCallback.class);
	public static final Capability<ApiDiscoveryRequestStatus> APIP_API_DISCOVERY_REQUEST_STATUS = Capability.optional("apip.discovery.request", ApiDiscoveryRequestStatus.class);
	public static final Capability<RuleConfigurationFile> RULE_CONFIGURATION_FILE = Capability.optional("configuration.ruleFile", RuleConfigurationFile.class);
	public static final Capability<Long> AGENT_BOOT_TIMESTAMP = Capability.optional("configuration.agentBootTimestamp", Long.class);
	public static final Capability<AgentIdentity> AGENT_IDENTITY = Capability.optional("configuration.agentIdentity", AgentIdentity.class);
	public static final Capability<AgentPrivilegedContext> AGENT_PRIVILEGED_CONTEXT = Capability.optional("privileges.agentPrivilegedContext", AgentPrivilegedContext.class);


	/**
	 * Wrapped as unmodifiable, so callers can iterate but not add or remove entries; a new
	 * capability has to be added here by hand.
	 */
	public static final List<Capability<?>> ALL_CAPABILITIES = Collections.unmodifiableList(Arrays.asList(new Capability<?>[] {
		CONSOLE_LOGGING,
		ARMR_SUPPORTED_VERSIONS,
		COMMON_EVENTS,
		APIP_API_DISCOVERY_CALLBACK,
		APIP_API_DISCOVERY_REQUEST_STATUS,
		RULE_CONFIGURATION_FILE,
		AGENT_BOOT_TIMESTAMP,
		AGENT_IDENTITY,
		AGENT_PRIVILEGED_CONTEXT
	}));
}
