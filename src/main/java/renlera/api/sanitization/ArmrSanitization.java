package renlera.api.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

public interface ArmrSanitization extends ArmrActionableRule {
    /**
     * The flags give TRUE or FALSE, so they are tested by identity.
     */
    ArmrBoolean hasIgnore();

    ArmrIgnore getIgnore();

    ArmrBoolean areUndeterminedValuesSafe();

    ArmrBoolean isUndeterminedValuesLoggingOn();

    /**
     * The URI patterns the rule applies to; empty means every URI.
     */
    ArmrList getUriPaths();
}
