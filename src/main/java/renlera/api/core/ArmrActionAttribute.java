package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

import java.util.Locale;

/**
 * How an action with attribute acts on its target.
 */
public enum ArmrActionAttribute implements ArmrObject {
    SECURE, UPGRADE_TLS, NEW_RESPONSE;

    /**
     * The keyword of the constant, e.g. {@code SECURE} is written "secure".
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
