package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

import java.util.Locale;

/**
 * What an action with attribute acts on.
 */
public enum ArmrActionTarget implements ArmrObject {
    CONNECTION, HTTP_RESPONSE;

    /**
     * The keyword of the constant, e.g. {@code CONNECTION} is written "connection".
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
