/*
 * Holds keywords that several rule kinds share, each built once through ArmrPrimitives.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Keywords shared by several rule kinds.
 */
public final class ArmrGeneralConstants {
    public static final ArmrConstant ANY_KEY = ArmrPrimitives.newArmrConstant("any");
    public static final ArmrConstant JAVA_KEY = ArmrPrimitives.newArmrConstant("java");
    public static final ArmrConstant CODE_KEY = ArmrPrimitives.newArmrConstant("code");

    /**
     * The class holds only constants and is never instantiated.
     */
    private ArmrGeneralConstants() {}
}
