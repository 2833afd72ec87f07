/*
 * Orders wrappers by their wrapped CIDR values through ArmrCidrComparator, so CidrLookupTable can
 * keep them sorted.
 */
package valvirel.core.armr.socket;

import java.util.Comparator;

class ArmrCidrWrapperComparator implements Comparator<ArmrCidrWrapper> {
    private final ArmrCidrComparator armrCidrComparator = new ArmrCidrComparator();

    @Override
    public int compare(final ArmrCidrWrapper left, final ArmrCidrWrapper right) {
        return armrCidrComparator.compare(left.armrCidr, right.armrCidr);
    }
}
