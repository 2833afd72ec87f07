/*
 * Holds a socket address made of an IPv4 address, a host name and a CIDR block, each of which may
 * be null, and the constructor accepts any mix of them. The has methods report which parts were
 * set, and the getters return each part or null.
 */
package renlera.impl.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrCidr;
import renlera.api.socket.ArmrIpAddress;
import renlera.impl.core.AbstractArmrObject;
import renlera.java.ArmrPrimitives;

public final class ArmrAddressImpl extends AbstractArmrObject implements ArmrAddress {
    private final ArmrIpAddress ipAddress;
    private final ArmrString hostname;
    private final ArmrCidr cidr;

    /**
     * @param ipAddress the IPv4 address, or null
     * @param hostname the host name, or null
     * @param cidr the CIDR block, or null
     */
    public ArmrAddressImpl(ArmrIpAddress ipAddress, ArmrString hostname, ArmrCidr cidr) {
        super(ipAddress, hostname, cidr);
        this.ipAddress = ipAddress;
        this.hostname = hostname;
        this.cidr = cidr;
    }

    @Override
    public ArmrBoolean hasIpAddress() {
        // Each has check is only a null test on its field, so callers should ask it before using
        // the matching getter.
        return ArmrPrimitives.toArmrBoolean(ipAddress != null);
    }

    @Override
    public ArmrBoolean hasHostname() {
        return ArmrPrimitives.toArmrBoolean(hostname != null);
    }

    @Override
    public ArmrBoolean hasCidr() {
        return ArmrPrimitives.toArmrBoolean(cidr != null);
    }

    @Override
    public ArmrIpAddress getIpAddress() {
        // Null exactly when hasIpAddress reports false.
        return ipAddress;
    }

    @Override
    public ArmrString getHostname() {
        return hostname;
    }

    @Override
    public ArmrCidr getCidr() {
        return cidr;
    }
}
