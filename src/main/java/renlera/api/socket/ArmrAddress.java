package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * An IPv4 address, a host name or a CIDR block; exactly one of them is present.
 */
public interface ArmrAddress extends ArmrObject {
    /**
     * Exactly one of the three is TRUE. Only the getter that matches it returns a value.
     */
    ArmrBoolean hasIpAddress();

    ArmrBoolean hasHostname();

    ArmrBoolean hasCidr();

    ArmrIpAddress getIpAddress();

    ArmrString getHostname();

    ArmrCidr getCidr();
}
