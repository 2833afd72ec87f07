package renlera.impl.socket;

import renlera.api.ArmrInteger;
import renlera.api.socket.ArmrCidr;
import renlera.api.socket.ArmrIpAddress;
import renlera.impl.core.AbstractArmrObject;

/**
 * An IPv4 block.
 */
public final class ArmrCidrImpl extends AbstractArmrObject implements ArmrCidr {
    private final ArmrIpAddress ipAddress;
    private final ArmrInteger maskLength;

    /**
     * @param ipAddress the address of the block
     * @param maskLength the number of leading bits that must match, 0 to 32
     */
    public ArmrCidrImpl(ArmrIpAddress ipAddress, ArmrInteger maskLength) {
        super(ipAddress, maskLength);
        this.ipAddress = ipAddress;
        this.maskLength = maskLength;
    }

    @Override
    public ArmrIpAddress getIpAddress() {
        return ipAddress;
    }

    @Override
    public ArmrInteger getMaskLength() {
        return maskLength;
    }
}
