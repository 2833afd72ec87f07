/*
 * Decorates another CEF event service: before forwarding each event, it stamps it with host,
 * process, node and agent-name extensions. Those values are taken from the fields set at
 * construction. It then passes the event to the peer with the same high-frequency flag.
 */
package valvirel.core.events.cef;

import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.utils.StringUtils;

public final class MandatoryExtensionsCefEventService implements CefEventService {
    private final CefEventService peer;

    private final AgentIdentity agentIdentity;
    private final String processId;
    private final String hostname;

    public MandatoryExtensionsCefEventService(CefEventService peer, AgentIdentity agentIdentity, String processId, String hostname) {
        this.peer = peer;

        this.agentIdentity = agentIdentity;
        this.processId = processId;
        this.hostname = hostname;
    }

    @Override
    public void processEvent(CefEvent event, boolean isHighFrequency) {
        if (hostname != null) {
            event.addExtension("dvchost", hostname);
        }
        // Only procid is added with no check; host and node id are skipped when null, and the
        // agent name when blank.
        event.addExtension("procid", processId);
        String mcNodeId = agentIdentity.getId();
        String agentName = agentIdentity.getName();
        if (mcNodeId != null) {
            event.addExtension("nodeid", mcNodeId);
        }
        if (!StringUtils.isBlank(agentName)) {
            event.addExtension("agentName", agentName);
        }
        peer.processEvent(event, isHighFrequency);
    }
}
