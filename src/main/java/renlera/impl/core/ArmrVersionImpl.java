/*
 * A major.minor version that compares on the major number first and uses the minor number only
 * when the majors tie.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

public final class ArmrVersionImpl extends AbstractArmrObject implements ArmrVersion {
    private final int major;
    private final int minor;

    /**
     * @param major the major number
     * @param minor the minor number
     */
    public ArmrVersionImpl(int major, int minor) {
        // Both numbers go into the equality values, so 1.2 equals any other 1.2.
        super(major, minor);
        this.major = major;
        this.minor = minor;
    }

    @Override
    public ArmrBoolean greaterOrEqualThan(ArmrVersion other) {
        // The cast requires the other version to be an ArmrVersionImpl.
        final ArmrVersionImpl that = (ArmrVersionImpl) other;
        return ArmrPrimitives.toArmrBoolean((that.major > major) || ((that.major == major) && (that.minor >= minor)));
    }

    @Override
    public ArmrConstant asConstant() {
        // The numbers are compared as integers, so 2.10 ranks above 2.9 even though its text sorts
        // lower.
        return ArmrPrimitives.newArmrConstant(toString());
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
