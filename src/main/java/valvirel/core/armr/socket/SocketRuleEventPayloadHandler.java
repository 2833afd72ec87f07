/*
 * Turns a SocketDescriptor into text for rule events: a default host and port message, and
 * per-operation extension fields chosen by the SocketRuleType given at construction.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;

import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.utils.NetworkUtils;

final class SocketRuleEventPayloadHandler implements EventPayloadHandler<ArmrSocket, SocketDescriptor> {

    private final SocketRuleType ruleType;

    SocketRuleEventPayloadHandler(SocketRuleType ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public String getDefaultMessage(ArmrSocket rule, SocketDescriptor payload) {
        String ipAddressString = NetworkUtils.ip4AddressToString(payload.address);
        String hostname = ((payload.hostName == null) ? ipAddressString : payload.hostName + '/' + ipAddressString);
        return NetworkUtils.hostPortToString(hostname, payload.port);
    }

    @Override
    public void addPayloadExtensions(ArmrRuleEvent event, SocketDescriptor payload) {
        // Delegating to the rule type lets accept and connect record a remote address while the
        // bind kinds record a local one.
        ruleType.writeSpecializedExtensions(event, NetworkUtils.ip4AddressToString(payload.address), payload.port);
    }

}
