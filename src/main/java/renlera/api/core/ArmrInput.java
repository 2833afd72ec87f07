package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

import java.util.Locale;

/**
 * The inputs whose taint a rule may require. The constants are the only instances, so they may be compared by identity.
 */
public enum ArmrInput implements ArmrObject {
    HTTP, DATABASE, DESERIALIZATION;

    /**
     * The keyword of the constant, e.g. {@code HTTP} is written "http".
     */
    private final ArmrConstant keyword = ArmrPrimitives.newArmrConstant(name().toLowerCase(Locale.ROOT).replace('_', '-'));

    public ArmrConstant getName() {
        return keyword;
    }

    @Override
    public String toString() {
        return keyword.toString();
    }
}
