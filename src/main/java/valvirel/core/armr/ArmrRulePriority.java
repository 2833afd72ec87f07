/*
 * Two strategies decide whether an existing rule outranks a new one. Both compare action types
 * through compareTo, so their results follow however that type orders its values.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

public interface ArmrRulePriority {
    ArmrRulePriority ACTION_AND_SEVERITY = new ArmrRulePriority() {
        @Override
        public boolean hasHigerPriority(ArmrActionableRule existingRule, ArmrActionableRule newRule) {
            // A positive result means the existing action type sorts after the new one and wins
            // outright, and a negative result means the new rule wins.
            int actionCompareResult =
                    existingRule.getAction().getActionType().compareTo(newRule.getAction().getActionType());

            if (actionCompareResult < 0) {
                return false;
            }

            if (actionCompareResult > 0) {
                return true;
            }

            // has same action type
            int severityCompareResult =
                    existingRule.getAction().getSeverity().compareTo(newRule.getAction().getSeverity());

            // Severity only decides ties on action type, and equal action and equal severity give
            // false.
            return severityCompareResult > 0;
        }
    };

    ArmrRulePriority ALLOW_OR_MOST_RESTRICTIVE = new ArmrRulePriority() {
        @Override
        public boolean hasHigerPriority(ArmrActionableRule existingRule, ArmrActionableRule newRule) {
            // An existing allow never outranks, not even another allow. Otherwise an allow in the
            // new rule always outranks.
            if (ArmrRuleReader.isAllowed(existingRule)) {
                // has more than one allow
                return false;
            }
            else if (ArmrRuleReader.isAllowed(newRule)) {
                // new rule allow rewrites existing rule with different action
                return true;
            }

            // otherwise existing rule of action type detect is more restrictive
            int actionCompareResult =
                    existingRule.getAction().getActionType().compareTo(newRule.getAction().getActionType());

            // Neither rule is an allow at this point, and equal action types give false.
            return actionCompareResult > 0;
        }
    };

    boolean hasHigerPriority(ArmrActionableRule existingRule, ArmrActionableRule newRule);
}
