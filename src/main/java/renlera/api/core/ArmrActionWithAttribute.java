package renlera.api.core;

import renlera.api.ArmrList;

/**
 * An action carrying a target, an attribute and further named settings.
 */
public interface ArmrActionWithAttribute extends ArmrAction {
    /**
     * Null when the action names no target.
     */
    ArmrActionTarget getTarget();

    /**
     * Null when the action names no attribute.
     */
    ArmrActionAttribute getAttribute();

    /**
     * The other settings of the action, as a list of ArmrNamedValue.
     */
    ArmrList getConfigMap();
}
