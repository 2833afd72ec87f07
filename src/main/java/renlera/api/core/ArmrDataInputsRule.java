package renlera.api.core;

import renlera.api.ArmrList;

/**
 * A rule that may be restricted to values tainted by some inputs.
 */
public interface ArmrDataInputsRule extends ArmrRule {
    /**
     * The ArmrInput constants of the rule; empty when the rule does not look at taint.
     */
    ArmrList getDataInputs();
}
