/*
 * Treats a data inputs rule as tainted only when its data inputs list exists and the rule's
 * ArmrBoolean check reports it as not empty.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrDataInputsRule;

/**
 * Static methods for reading data inputs rules
 */
public class DataInputsArmrRuleReader {

    public static boolean isTainted(ArmrDataInputsRule rule) {
        ArmrList dataInputs = rule.getDataInputs();
        return dataInputs != null && dataInputs.isEmpty() == ArmrBoolean.FALSE;
    }
}
