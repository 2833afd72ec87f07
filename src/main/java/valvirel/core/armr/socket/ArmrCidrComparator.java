/*
 * Orders CIDR blocks so that longer masks come first and, for equal masks, by IP address compared
 * as signed ints; blocks with the same mask and address compare as equal.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrCidr;
import renlera.java.ArmrPrimitives;

import java.util.Comparator;

class ArmrCidrComparator implements Comparator<ArmrCidr> {

    @Override
    public int compare(final ArmrCidr left, final ArmrCidr right) {
        // Example: masks 24 and 16 give 16 - 24 = -8, so the /24 block sorts first.
        final int maskLenghtDiff = ArmrPrimitives.toJavaInt(right.getMaskLength()) - ArmrPrimitives.toJavaInt(left.getMaskLength());
        if (maskLenghtDiff != 0) {
            return maskLenghtDiff;
        }
        // we use bitwise ip address without mask

        final int leftIp = ArmrPrimitives.toJavaInt(left.getIpAddress().getIp());
        final int rightIp = ArmrPrimitives.toJavaInt(right.getIpAddress().getIp());

        if (leftIp == rightIp) {
            return 0;
        }

        return leftIp < rightIp ? -1 : 1;
    }
}
