package renlera.impl.socket;

import renlera.api.ArmrInteger;
import renlera.api.socket.ArmrIpAddress;
import renlera.impl.core.AbstractArmrObject;
import renlera.java.ArmrPrimitives;

/**
 * An IPv4 address held in one signed int, with the first byte in the highest bits.
 */
public final class ArmrIpAddressImpl extends AbstractArmrObject implements ArmrIpAddress {
    private final ArmrInteger ip;

    /**
     * @param ip the IPv4 address as a signed 32-bit integer, the first byte in the highest bits
     */
    public ArmrIpAddressImpl(ArmrInteger ip) {
        super(ip);
        this.ip = ip;
    }

    @Override
    public ArmrInteger getIp() {
        return ip;
    }

    /**
     * The dotted form, e.g. "10.0.0.1".
     */
    @Override
    public String toString() {
        final int value = ArmrPrimitives.toJavaInt(ip);
        return (value >>> 24) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff);
    }
}
