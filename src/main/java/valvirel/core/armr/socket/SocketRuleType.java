/*
 * Lists the four socket operations a rule can cover, each paired with a socket side (server or
 * client) and an operation key. Each constant decides which event extension names receive its
 * address and port, and whether its rules may name hosts by FQDN or by CIDR range. Accept and
 * connect support both forms; the two bind kinds support neither.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.socket.ArmrSocketType;

import valvirel.core.events.armr.ArmrRuleEvent;

public enum SocketRuleType {

    /**
     * The peer is logged as the remote address, but the port goes under localPort, since it
     * belongs to the listening side.
     */
    SOCKET_ACCEPT(ArmrSocketType.SERVER, ArmrSocketConstants.ACCEPT_KEY) {
        @Override
        void writeSpecializedExtensions(ArmrRuleEvent event, String ipAddressString, int port) {
            event.addSystemExtension("remoteIpAddress", ipAddressString);
            event.addSystemExtension("localPort", Integer.toString(port));
        }
        @Override
        boolean isFqdnConfigurationSupported() {
            return true;
        }
        @Override
        boolean isCidrNotationSupported() {
            return true;
        }
    },
    /**
     * Shares BIND_KEY with SOCKET_SERVERBIND and differs from it only in being on the CLIENT side.
     */
    SOCKET_BIND(ArmrSocketType.CLIENT, ArmrSocketConstants.BIND_KEY) {
        @Override
        void writeSpecializedExtensions(ArmrRuleEvent event, String ipAddressString, int port) {
            event.addSystemExtension("localIpAddress", ipAddressString);
            event.addSystemExtension("localPort", Integer.toString(port));
        }
        @Override
        boolean isFqdnConfigurationSupported() {
            return false;
        }
        @Override
        boolean isCidrNotationSupported() {
            return false;
        }
    },
    /**
     * Both address and port belong to the peer, so both are written under remote names.
     */
    SOCKET_CONNECT(ArmrSocketType.CLIENT, ArmrSocketConstants.CONNECT_KEY) {
        @Override
        void writeSpecializedExtensions(ArmrRuleEvent event, String ipAddressString, int port) {
            event.addSystemExtension("remoteIpAddress", ipAddressString);
            event.addSystemExtension("remotePort", Integer.toString(port));
        }
        @Override
        boolean isFqdnConfigurationSupported() {
            return true;
        }
        @Override
        boolean isCidrNotationSupported() {
            return true;
        }
    },
    SOCKET_SERVERBIND(ArmrSocketType.SERVER, ArmrSocketConstants.BIND_KEY) {
        @Override
        void writeSpecializedExtensions(ArmrRuleEvent event, String ipAddressString, int port) {
            event.addSystemExtension("localIpAddress", ipAddressString);
            event.addSystemExtension("localPort", Integer.toString(port));
        }
        @Override
        boolean isFqdnConfigurationSupported() {
            return false;
        }
        @Override
        boolean isCidrNotationSupported() {
            return false;
        }
    };

    /**
     * Side and operation key together tell apart the two bind constants, which share the same key.
     */
    private final ArmrSocketType armrSocketType;
    private final ArmrConstant operationName;

    SocketRuleType(ArmrSocketType armrSocketType, ArmrConstant operationName) {
        this.armrSocketType = armrSocketType;
        this.operationName = operationName;
    }

    abstract boolean isFqdnConfigurationSupported();

    abstract boolean isCidrNotationSupported();

    /**
     * Receives an address already formatted as a string by SocketRuleEventPayloadHandler.
     */
    abstract void writeSpecializedExtensions(ArmrRuleEvent event, String ipAddressString, int port);

    ArmrSocketType getArmrSocketType() {
        return armrSocketType;
    }

    ArmrConstant getOperationName() {
        return operationName;
    }

}
