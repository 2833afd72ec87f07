/*
 * Holds the keywords for the two deserialization attacks a marshal rule can target.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * The deserialization attacks.
 */
public final class ArmrMarshalConstants {
    public static final ArmrConstant DOS_KEY = ArmrPrimitives.newArmrConstant("dos");
    public static final ArmrConstant RCE_KEY = ArmrPrimitives.newArmrConstant("rce");

    /**
     * The class is never instantiated.
     */
    private ArmrMarshalConstants() {}
}
