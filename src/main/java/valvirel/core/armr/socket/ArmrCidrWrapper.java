/*
 * Pairs a CIDR rule value with a matcher built once from its address and mask length, so address
 * tests need no conversion per lookup; the raw value stays reachable for ordering and equality
 * lookups.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrCidr;
import renlera.java.ArmrPrimitives;

class ArmrCidrWrapper {
    final ArmrCidr armrCidr;

    private final CidrMatcher cidrMatcher;

    ArmrCidrWrapper(final ArmrCidr armrCidr) {
        this.armrCidr = armrCidr;
        this.cidrMatcher = CidrMatcher.fromAddressAndMaskLength(
                ArmrPrimitives.toJavaInt(armrCidr.getIpAddress().getIp()),
                ArmrPrimitives.toJavaInt(armrCidr.getMaskLength())
        );
    }

    boolean contains(final int ipAddress) {
        return this.cidrMatcher.contains(ipAddress);
    }
}
