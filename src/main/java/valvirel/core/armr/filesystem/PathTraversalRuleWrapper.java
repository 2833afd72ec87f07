/*
 * Wraps one file system rule and reads from it, once at construction, the taint sources it
 * watches, whether it allows or only detects, and whether it logs. The storage reads
 * getTaintSources to choose which sources to enable. Callers use isAllowedOrDetect and logEvent
 * for an offending path. Equality and hash come from the wrapped rule alone.
 */
package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

/**
 * Container for a path traversal rule.
 */
public final class PathTraversalRuleWrapper {

    private final ArmrFileSystem rule;
    private final EnumSet<TaintSource> taintSources;
    private final boolean isAllowedOrDetect;
    private final boolean shouldLog;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    PathTraversalRuleWrapper(
            ArmrFileSystem rule,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService
    ) {
        this.rule = rule;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        // Built once here, so every event reuses the same set instead of reading the rule's data
        // inputs again.
        this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
        this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
    }

    public boolean isAllowedOrDetect() {
        return isAllowedOrDetect;
    }

    /**
     * Creates and processes Event - Creates event using ArmrRuleEventCreator; - Adds path == failingCondition into the
     * system extension of event; - Adds the taint data extensions to the event; - Passes the event to
     * ruleEventService.processEvent().
     *
     * @param failingCondition the offending path
     * @param data             taint data of the path
     */
    public void logEvent(String failingCondition, TaintData[] data) {
        // For a rule that does not log, this call does nothing: no event is built and the limiter
        // is not asked.
        if (shouldLog) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, failingCondition);

            event.addSystemExtension("path", failingCondition);

            ArmrTaintedRuleEventExtensions
                    .buildEventExtensions(data, taintSources)
                    .addExtensions(event);

            // The event is handed over in every case, together with the limiter's verdict for this
            // rule.
            ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
        }
    }

    public EnumSet<TaintSource> getTaintSources() {
        return taintSources;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PathTraversalRuleWrapper)) {
            return false;
        }

        PathTraversalRuleWrapper otherRuleWrapper = (PathTraversalRuleWrapper) other;
        return ObjectsUtils.equals(this.rule, otherRuleWrapper.rule);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the rule; the rule is non-null because the
        // constructor already dereferenced it.
        return this.rule.hashCode();
    }
}
