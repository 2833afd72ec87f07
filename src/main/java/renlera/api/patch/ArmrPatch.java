package renlera.api.patch;

import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrRule;

/**
 * Runs a block of code at a location inside a function.
 */
public interface ArmrPatch extends ArmrRule {
    /**
     * Runs getCode at getLocation inside getFunction.
     */
    ArmrFunction getFunction();

    ArmrLocation getLocation();

    ArmrCode getCode();
}
