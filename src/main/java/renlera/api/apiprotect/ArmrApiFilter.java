package renlera.api.apiprotect;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The APIs a rule is limited to: every request, or the listed URL patterns.
 */
public interface ArmrApiFilter extends ArmrObject {
    /**
     * TRUE when the rule applies within any request.
     */
    ArmrBoolean onAllTargets();

    /**
     * The URL patterns of the APIs the rule applies to.
     */
    ArmrList getUrlPatterns();
}
