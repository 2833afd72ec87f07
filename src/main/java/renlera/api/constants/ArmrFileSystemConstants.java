/*
 * Holds the two path traversal keywords as shared constants.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * The kinds of path traversal.
 */
public final class ArmrFileSystemConstants {
    public static final ArmrConstant ABSOLUTE_KEY = ArmrPrimitives.newArmrConstant("absolute");
    public static final ArmrConstant RELATIVE_KEY = ArmrPrimitives.newArmrConstant("relative");

    /**
     * The class holds only constants and is never instantiated.
     */
    private ArmrFileSystemConstants() {}
}
