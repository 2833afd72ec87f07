package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * Where in a function a patch runs.
 */
public interface ArmrLocation extends ArmrObject {
    /**
     * The target's type depends on this kind. Entry and exit have no target.
     */
    ArmrPatchType getType();

    /**
     * A string naming a member or throwable class, or an integer line or instruction; null for
     * entry and exit.
     */
    ArmrObject getTarget();

    /**
     * The matching sites to patch, counted from 1; empty means all.
     */
    ArmrList getOccurrences();
}
