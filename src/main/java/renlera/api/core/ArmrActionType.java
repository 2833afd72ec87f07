package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

import java.util.Locale;

/**
 * The action of a rule. Declared from the least to the most restrictive, so compareTo ranks them.
 */
public enum ArmrActionType implements ArmrObject {
    ALLOW, DETECT, PROTECT;

    /**
     * The keyword of the constant, e.g. {@code ALLOW} is written "allow".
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
