package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

import java.util.Locale;

/**
 * The action of a rule. Declared from the most to the least restrictive, so that a rule whose action
 * compares lower takes precedence over another rule for the same target.
 */
public enum ArmrActionType implements ArmrObject {
    /**
     * The order is significant, because compareTo decides which rule takes precedence. Moving a
     * constant changes which of two rules for the same target wins.
     */
    PROTECT, DETECT, ALLOW;

    /**
     * The keyword of the constant, e.g. {@code ALLOW} is written "allow".
     */
    private final ArmrConstant keyword = ArmrPrimitives.newArmrConstant(name().toLowerCase(Locale.ROOT).replace('_', '-'));

    /**
     * Returns the same constant on every call. Its text is the lowercased name.
     */
    public ArmrConstant getName() {
        return keyword;
    }

    @Override
    public String toString() {
        return keyword.toString();
    }
}
