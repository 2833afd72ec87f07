package renlera.api.socket;

import renlera.api.ArmrInteger;
import renlera.api.ArmrObject;

/**
 * A CIDR block, given as its base IPv4 address and mask length.
 */
public interface ArmrCidr extends ArmrObject {
    ArmrIpAddress getIpAddress();

    ArmrInteger getMaskLength();
}
