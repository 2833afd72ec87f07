package renlera.impl.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.core.AbstractArmrObject;
import renlera.java.ArmrPrimitives;

/**
 * An operation with a target on the client side, the server side or both; a side without an
 * address is not targeted.
 */
public final class ArmrSocketOperationImpl extends AbstractArmrObject implements ArmrSocketOperation {
    private final ArmrConstant operationName;
    private final ArmrAddress clientAddress;
    private final ArmrInteger clientFromPort;
    private final ArmrInteger clientToPort;
    private final ArmrAddress serverAddress;
    private final ArmrInteger serverFromPort;
    private final ArmrInteger serverToPort;

    /**
     * @param operationName accept, bind or connect
     * @param clientAddress the client side address, or null
     * @param clientFromPort the first client side port, 0 for any
     * @param clientToPort the last client side port
     * @param serverAddress the server side address, or null
     * @param serverFromPort the first server side port, 0 for any
     * @param serverToPort the last server side port
     */
    public ArmrSocketOperationImpl(ArmrConstant operationName,
                                   ArmrAddress clientAddress, ArmrInteger clientFromPort, ArmrInteger clientToPort,
                                   ArmrAddress serverAddress, ArmrInteger serverFromPort, ArmrInteger serverToPort) {
        super(operationName, clientAddress, clientFromPort, clientToPort, serverAddress, serverFromPort, serverToPort);
        this.operationName = operationName;
        this.clientAddress = clientAddress;
        this.clientFromPort = clientFromPort;
        this.clientToPort = clientToPort;
        this.serverAddress = serverAddress;
        this.serverFromPort = serverFromPort;
        this.serverToPort = serverToPort;
    }

    @Override
    public ArmrConstant getOperationName() {
        return operationName;
    }

    /**
     * Depends only on the address. Ports on a side with a null address do not make that side
     * targeted.
     */
    @Override
    public ArmrBoolean onClientSocket() {
        return ArmrPrimitives.toArmrBoolean(clientAddress != null);
    }

    @Override
    public ArmrBoolean onServerSocket() {
        return ArmrPrimitives.toArmrBoolean(serverAddress != null);
    }

    /**
     * Any type other than CLIENT, null included, selects the server side. Callers check
     * onClientSocket or onServerSocket first, because the untargeted side returns null.
     */
    @Override
    public ArmrAddress getTargetAddress(ArmrSocketType type) {
        return (type == ArmrSocketType.CLIENT) ? clientAddress : serverAddress;
    }

    /**
     * 0 means any port, whatever the to-port holds. Otherwise the range includes both ends, e.g.
     * 8000 to 8080 covers 81 ports.
     */
    @Override
    public ArmrInteger getTargetFromPort(ArmrSocketType type) {
        return (type == ArmrSocketType.CLIENT) ? clientFromPort : serverFromPort;
    }

    /**
     * Read together with the from-port of the same side, which has the same side choice.
     */
    @Override
    public ArmrInteger getTargetToPort(ArmrSocketType type) {
        return (type == ArmrSocketType.CLIENT) ? clientToPort : serverToPort;
    }
}
