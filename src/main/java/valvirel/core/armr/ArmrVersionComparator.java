package valvirel.core.armr;

import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

import java.util.Comparator;

/**
 * Orders ascending by version; versions that are not equal never compare as 0.
 */
class ArmrVersionComparator implements Comparator<ArmrVersion> {

    @Override
    public int compare(ArmrVersion left, ArmrVersion right) {
        if (left.equals(right)) {
            return 0;
        }
        // right.greaterOrEqualThan(left) is TRUE when left is the same as or later than right,
        // so left sorts after right only when it is strictly greater.
        return ArmrPrimitives.toJavaBoolean(right.greaterOrEqualThan(left)) ? 1 : -1;
    }
}
