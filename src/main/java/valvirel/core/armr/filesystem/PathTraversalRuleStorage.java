/*
 * Holds at most one relative and one absolute path traversal rule, each wrapped with its limiter
 * and event service, plus the union of their taint sources and a rule usage report. addRule fills
 * the two slots. activate then commits the report and enables tainting for the collected sources.
 * deactivate disables those sources, unlinks and unloads the rules and empties both slots.
 * Equality depends only on the two wrapped rules.
 */
package valvirel.core.armr.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.filesystem.ArmrFileSystem;

import java.util.EnumSet;

import valvirel.core.Messages;
import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.ObjectsUtils;

public class PathTraversalRuleStorage {

    /**
     * Union of the taint sources of both stored rules, so that deactivate disables exactly the
     * sources that activate enabled.
     */
    private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);
    private PathTraversalRuleWrapper absoluteRule;
    private PathTraversalRuleWrapper relativeRule;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final TaintSwitch taintSwitch;
    /**
     * Reassigned rather than changed in place, because withUsedRule returns a new report each
     * time.
     */
    private RuleUsageReport<ArmrFileSystem> ruleUsageReport;

    PathTraversalRuleStorage(
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService,
            TaintSwitch taintSwitch
    ) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.taintSwitch = taintSwitch;
        this.ruleUsageReport = RuleUsageReport.empty(ruleEventService);
    }

    public PathTraversalRuleWrapper getAbsoluteRule() {
        return absoluteRule;
    }

    public PathTraversalRuleWrapper getRelativeRule() {
        return relativeRule;
    }

    /**
     * A rule with both flags set fills both slots in one call. A rule with neither flag is ignored
     * and still returns true. The relative slot is handled first: a rule flagged for both that
     * meets an existing absolute rule stays stored as relative, and the call returns false after
     * logging the link error.
     */
    boolean addRule(ArmrFileSystem rule) {
        // Compared with ArmrBoolean.TRUE, so any other value leaves this slot untouched.
        if (rule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
            if (relativeRule != null) {
                logDuplicateRule(rule, ArmrFileSystemConstants.RELATIVE_KEY.toString());
                return false;
            }
            relativeRule = new PathTraversalRuleWrapper(rule, ruleLimiter, ruleEventService);
            configuredTaintSources.addAll(relativeRule.getTaintSources());
            this.ruleUsageReport = this.ruleUsageReport.withUsedRule(rule);
        }
        if (rule.onPathTraversalAbsolute() == ArmrBoolean.TRUE) {
            if (absoluteRule != null) {
                logDuplicateRule(rule, ArmrFileSystemConstants.ABSOLUTE_KEY.toString());
                return false;
            }
            absoluteRule = new PathTraversalRuleWrapper(rule, ruleLimiter, ruleEventService);
            configuredTaintSources.addAll(absoluteRule.getTaintSources());
            this.ruleUsageReport = this.ruleUsageReport.withUsedRule(rule);
        }
        return true;
    }

    private void logDuplicateRule(ArmrFileSystem rule, String traversalType) {
        ruleEventService.processRuleLinkError(
                rule,
                Messages.RulesValidation.duplicatePathTraversal(traversalType));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PathTraversalRuleStorage)) {
            return false;
        }
        PathTraversalRuleStorage otherStorage = (PathTraversalRuleStorage) other;
        return ObjectsUtils.equals(absoluteRule, otherStorage.absoluteRule)
               && ObjectsUtils.equals(relativeRule, otherStorage.relativeRule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(absoluteRule, relativeRule);
    }

    /**
     * Activates traversal rules - commits the rule usage report (logs linked and not linked rules) and enables
     * tainting for every configured taint source.
     *
     * @return true if storage is not empty
     */
    boolean activate() {
        // With neither slot filled, the report is not committed and tainting stays as it was.
        if (isEmpty()) {
            return false;
        }
        ruleUsageReport.commit();
        taintSwitch.setTaintingEnabled(configuredTaintSources);
        return true;
    }

    /**
     * Deactivates traversal rules - disables tainting for every configured taint source, clears the rule usage
     * report (unlinks and unloads rules) and sets configuredTaintSources, absoluteRule and relativeRule to their
     * empty states.
     */
    void deactivate() {
        // Runs while the set is still filled; clearing it first would disable no sources.
        taintSwitch.setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
        ruleUsageReport.clear();

        absoluteRule = null;
        relativeRule = null;
    }

    public boolean isEmpty() {
        return relativeRule == null && absoluteRule == null;
    }
}
