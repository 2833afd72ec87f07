package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrObject;

/**
 * A socket operation with the address and port range it targets on the client side, the server
 * side or both.
 */
public interface ArmrSocketOperation extends ArmrObject {
    /**
     * accept, bind or connect.
     */
    ArmrConstant getOperationName();

    /**
     * The side flags tell which ArmrSocketType has a target.
     */
    ArmrBoolean onClientSocket();

    ArmrBoolean onServerSocket();

    /**
     * Null when the operation has no target on that side.
     */
    ArmrAddress getTargetAddress(ArmrSocketType type);

    /**
     * 0 when any port matches.
     */
    ArmrInteger getTargetFromPort(ArmrSocketType type);

    ArmrInteger getTargetToPort(ArmrSocketType type);
}
