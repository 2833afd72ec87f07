package renlera.api.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * A DNS lookup rule. Its lookup target is null exactly when onAllTargets is TRUE.
 */
public interface ArmrDns extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {
    /**
     * TRUE when the rule applies to every lookup.
     */
    ArmrBoolean onAllTargets();

    /**
     * The host name or address looked up; null when the rule applies to every lookup.
     */
    ArmrString getLookupTarget();
}
