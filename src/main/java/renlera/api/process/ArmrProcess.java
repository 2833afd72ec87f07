/*
 * A process rule that matches executable path patterns and can also be limited by taint and API
 * URL.
 */
package renlera.api.process;

import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

public interface ArmrProcess extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {
    /**
     * The executable path patterns.
     */
    ArmrList getProcessList();
}
