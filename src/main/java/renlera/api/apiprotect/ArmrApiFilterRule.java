package renlera.api.apiprotect;

import renlera.api.core.ArmrRule;

/**
 * A rule that may be restricted to requests for some API URLs.
 */
public interface ArmrApiFilterRule extends ArmrRule {
    /**
     * Null when the rule is not restricted to APIs.
     */
    ArmrApiFilter getApiFilter();
}
