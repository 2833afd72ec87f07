package renlera.api.socket;

import renlera.api.ArmrInteger;
import renlera.api.ArmrObject;

/**
 * An IPv4 address. toString() gives it in dotted form.
 */
public interface ArmrIpAddress extends ArmrObject {
    /**
     * The address as a signed 32-bit integer, the first byte in the highest bits.
     */
    ArmrInteger getIp();
}
