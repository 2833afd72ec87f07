package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * A rule language version, major.minor. Versions are equal when both numbers are.
 */
public interface ArmrVersion extends ArmrObject {
    /**
     * TRUE when {@code other} is the same as or later than this version: for this 1.0 and other
     * 1.2 it is TRUE, for this 1.2 and other 1.0 it is FALSE.
     */
    ArmrBoolean greaterOrEqualThan(ArmrVersion other);

    /**
     * The version as written, e.g. "1.0".
     */
    ArmrConstant asConstant();
}
