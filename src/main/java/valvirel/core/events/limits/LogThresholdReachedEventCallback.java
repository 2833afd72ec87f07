/*
 * Callback run when a rule crosses its threshold. It reports this as a low-severity LINK_RULE
 * event for the same rule through the rule event service.
 */
package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public final class LogThresholdReachedEventCallback implements ThresholdRuleLimiter.LimitReachedCallback {
    private final ArmrRuleEventService ruleEventService;

    public LogThresholdReachedEventCallback(ArmrRuleEventService ruleEventService) {
        this.ruleEventService = ruleEventService;
    }

    @Override
    public void limitReached(ArmrRule rule, int threshold, long timeoutMillis) {
        ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
        event.addSystemExtension("outcome", "success");
        // The message text comes from Messages, using the threshold and the timeout in
        // milliseconds.
        event.addSystemExtension("msg", Messages.eventThresholdReached(threshold, timeoutMillis));
        // The false argument marks the report as not high-frequency.
        ruleEventService.processEvent(event, false);
    }
}
