/*
 * Adapts an agent's discovery-request status to DiscoveryRequest and NodeIdProvider by forwarding
 * each call to the wrapped status object.
 */
package valvirel.core.apip.integration;

import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;

public final class AgentDiscoveryRequestAdapter implements DiscoveryRequest, NodeIdProvider {

    private final ApiDiscoveryRequestStatus peer;

    public AgentDiscoveryRequestAdapter(ApiDiscoveryRequestStatus peer) {
        this.peer = peer;
    }

    @Override
    public boolean shouldDiscover() {
        // Both conditions must hold: a null node id holds discovery back even when the peer asks
        // for it.
        return peer.shouldDiscover() && peer.getNodeId() != null;
    }

    @Override
    public String getNodeId() {
        return peer.getNodeId();
    }

    @Override
    public void addChangeListener(Runnable callback) {
        peer.addChangeListener(callback);
    }

}
