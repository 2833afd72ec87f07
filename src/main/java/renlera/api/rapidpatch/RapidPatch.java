package renlera.api.rapidpatch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;

/**
 * A set of binary class patches.
 */
public interface RapidPatch extends ArmrRule {
    /**
     * The name of the set. Each class carries its own name.
     */
    ArmrString getName();

    /**
     * The RapidPatchClass values of the set.
     */
    ArmrList getClasses();
}
