/*
 * Limits events per rule. Once a rule's matches exceed maxEvents, every call reports it as above
 * the limit for delayMillis, and then counting restarts. Per-rule state is created lazily in a
 * concurrent map.
 */
package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

import java.util.concurrent.ConcurrentHashMap;

final class ThresholdRuleLimiter implements ArmrRuleLimiter {
    private final int maxEvents;
    private final long delayMillis;
    private final LimitReachedCallback callback;

    private final ConcurrentHashMap<ArmrRule, RuleLimits> ruleLimits = new ConcurrentHashMap<>();

    interface LimitReachedCallback {
        void limitReached(ArmrRule rule, int threshold, long timeoutMillis);
    }

    ThresholdRuleLimiter(int maxEvents, long delayMillis, LimitReachedCallback callback) {
        this.maxEvents = maxEvents;
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    @Override
    public boolean isAboveLimit(ArmrRule rule) {
        RuleLimits limiter = ruleLimits.get(rule);
        if (limiter == null) {
            // Calling putIfAbsent and then get makes racing threads share the RuleLimits that was
            // stored first, so a rule never has two counters.
            ruleLimits.putIfAbsent(rule, new RuleLimits());
            limiter = ruleLimits.get(rule);
        }
        return limiter.isAboveLimit(rule);
    }

    private class RuleLimits {
        // the number of matches of this rule accumulated so far
        private int counter = 0;

        // the time instant at which the limiter expires
        private long limitTimeMillis = Long.MIN_VALUE;

        boolean isAboveLimit(ArmrRule rule) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (now < limitTimeMillis) {
                    // The limiter has not yet expired
                    return true;
                }

                int oldCounter = counter;
                // With maxEvents 3, calls one to three raise counter to 3 and pass. The fourth
                // finds 3 < 3 false, starts a limiting period and returns true.
                if (oldCounter < maxEvents) {
                    counter = oldCounter + 1;
                    return false;
                }

                // The threshold has been exceeded: start a new limiting period
                limitTimeMillis = now + delayMillis;
                counter = 0;
            }
            // Runs outside the synchronized block, once for each limiting period that starts.
            callback.limitReached(rule, maxEvents, delayMillis);
            return true;
        }
    }
}
