/*
 * Records which rules were used and which were set aside, and is replaced rather than changed.
 * commit reports each used rule as linked and each unused rule as suppressed because other rules
 * have priority. clear reverses this: it unlinks and unloads used rules and unloads unused ones.
 * withUsedRule returns a new report.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.events.armr.ArmrRuleEventService;

public final class RuleUsageReport<R extends ArmrRule> {

    private final Set<R> usedRules;
    private final Set<R> unusedRules;
    private final ArmrRuleEventService ruleEventService;

    public static <R extends ArmrRule> RuleUsageReport<R> empty(ArmrRuleEventService armrRuleEventService) {
        // The empty sets are immutable, which works because withUsedRule copies before adding.
        return new RuleUsageReport<>(Collections.emptySet(), Collections.emptySet(), armrRuleEventService);
    }

    RuleUsageReport(
            Set<R> usedRules,
            Set<R> unusedRules,
            ArmrRuleEventService ruleEventService
    ) {
        this.usedRules = usedRules;
        this.unusedRules = unusedRules;
        this.ruleEventService = ruleEventService;
    }

    public RuleUsageReport<R> withUsedRule(R usedRule) {
        // The copy leaves the old report untouched; the unused set is shared between the old and
        // new reports, and adding a rule already present changes nothing.
        Set<R> newUsedRules = new HashSet<>(this.usedRules);
        newUsedRules.add(usedRule);
        return new RuleUsageReport<>(newUsedRules, this.unusedRules, ruleEventService);
    }

    public Set<R> getUsedRules() {
        return this.usedRules;
    }

    public Set<R> getUnusedRules() {
        return this.unusedRules;
    }

    private void logLinkedRules() {
        for (R rule : this.usedRules) {
            ruleEventService.processRuleLink(rule);
        }
    }

    /**
     * @param reason is an information about the rule usage
     */
    private void logNotlinkedRules(String reason) {
        for (R rule : this.unusedRules) {
            ruleEventService.processRuleLinkSuppressed(rule, reason);
        }
    }

    private void logNotLinkedRules() {
        logNotlinkedRules("other rule(s) has priority");
    }

    public void commit() {
        logLinkedRules();
        logNotLinkedRules();
    }

    private void clearLinkedRules() {
        for (R rule : this.usedRules) {
            // Used rules are unlinked before they are unloaded; unused rules were never linked, so
            // they are only unloaded.
            ruleEventService.processRuleUnlink(rule);
            ruleEventService.processRuleUnload(rule);
        }
    }

    private void clearUnlinkedRules() {
        for (R rule : this.unusedRules) {
            ruleEventService.processRuleUnload(rule);
        }
    }

    public void clear() {
        clearLinkedRules();
        clearUnlinkedRules();
    }

}
