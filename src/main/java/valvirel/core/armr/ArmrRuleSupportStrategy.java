/*
 * Decides whether a rule is supported. SUPPORT_ALL accepts every rule, including null, without
 * looking at it.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrRule;

public interface ArmrRuleSupportStrategy {
    ArmrRuleSupportStrategy SUPPORT_ALL = new ArmrRuleSupportStrategy() {

        @Override
        public boolean supportsArmrRule(ArmrRule rule) {
            return true;
        }
    };

    boolean supportsArmrRule(ArmrRule rule);
}
