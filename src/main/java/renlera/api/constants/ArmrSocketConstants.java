/*
 * Holds the keywords for the three socket operations a socket rule can name.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * The socket operations.
 */
public final class ArmrSocketConstants {
    public static final ArmrConstant ACCEPT_KEY = ArmrPrimitives.newArmrConstant("accept");
    public static final ArmrConstant BIND_KEY = ArmrPrimitives.newArmrConstant("bind");
    public static final ArmrConstant CONNECT_KEY = ArmrPrimitives.newArmrConstant("connect");

    /**
     * The class holds only constants and is never instantiated.
     */
    private ArmrSocketConstants() {}
}
