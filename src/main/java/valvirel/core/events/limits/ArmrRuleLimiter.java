/*
 * Per-rule gate that decides whether an event for a rule is suppressed; NO_LIMIT never suppresses.
 */
package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

public interface ArmrRuleLimiter {
    boolean isAboveLimit(ArmrRule armrRule);

    ArmrRuleLimiter NO_LIMIT = new ArmrRuleLimiter() {
        @Override
        public boolean isAboveLimit(ArmrRule armrRule) {
            return false;
        }
    };
}
