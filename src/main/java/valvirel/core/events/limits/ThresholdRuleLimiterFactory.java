/*
 * Builds a new ThresholdRuleLimiter with the same settings on every call, so each limiter keeps
 * its own per-rule counters and limiting periods.
 */
package valvirel.core.events.limits;

public final class ThresholdRuleLimiterFactory implements ArmrRuleLimiterFactory {
    private final int maxEvents;
    private final long delayMillis;
    private final ThresholdRuleLimiter.LimitReachedCallback callback;

    public ThresholdRuleLimiterFactory(int maxEvents, long delayMillis, ThresholdRuleLimiter.LimitReachedCallback callback) {
        this.maxEvents = maxEvents;
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    @Override
    public ArmrRuleLimiter newRuleLimiter() {
        return new ThresholdRuleLimiter(maxEvents, delayMillis, callback);
    }
}
