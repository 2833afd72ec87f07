/*
 * Throwable carrying the actionable rule behind it, which the trampoline singles out for
 * rethrowing.
 */
package valvirel.core.exception;

import renlera.api.core.ArmrActionableRule;

public class UncatchableThrowable extends Throwable {
    private final ArmrActionableRule rule;

    public UncatchableThrowable(ArmrActionableRule rule) {
        this.rule = rule;
    }

    public ArmrActionableRule getRuleCause() {
        return rule;
    }
}
