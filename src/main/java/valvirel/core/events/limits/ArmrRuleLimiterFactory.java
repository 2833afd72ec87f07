/*
 * Produces rule limiters; NO_LIMIT always returns the shared, non-limiting
 * ArmrRuleLimiter.NO_LIMIT.
 */
package valvirel.core.events.limits;

public interface ArmrRuleLimiterFactory {
    ArmrRuleLimiter newRuleLimiter();

    static final ArmrRuleLimiterFactory NO_LIMIT = new ArmrRuleLimiterFactory() {
        @Override
        public ArmrRuleLimiter newRuleLimiter() {
            return ArmrRuleLimiter.NO_LIMIT;
        }
    };
}
