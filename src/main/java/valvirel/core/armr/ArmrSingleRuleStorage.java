/*
 * Holds at most one rule of type T. The first added rule is kept, and each later one is reported
 * to the event service as a link error with the configured message and then rejected. clearRules
 * empties the slot again. Equality and hash code depend only on the held rule.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrRule;

import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.utils.ObjectsUtils;

public class ArmrSingleRuleStorage<T extends ArmrRule> {
    protected T armrRule;
    protected final ArmrRuleEventService ruleEventService;
    private final String ruleDuplicateMessage;

    public ArmrSingleRuleStorage(ArmrRuleEventService ruleEventService, String ruleDuplicateMessage) {
        super();
        this.ruleEventService = ruleEventService;
        this.ruleDuplicateMessage = ruleDuplicateMessage;
    }

    public boolean addRule(T rule) {
        // A duplicate never replaces the stored rule, and the event service receives the rejected
        // rule rather than the kept one.
        if(armrRule != null) {
            ruleEventService.processRuleLinkError(rule, ruleDuplicateMessage);
            return false;
        }

        // Adding null is accepted and returns true, yet the storage stays empty.
        this.armrRule = rule;

        return true;
    }

    public void clearRules() {
        this.armrRule = null;
    }

    public boolean isEmpty() {
        return this.armrRule == null;
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(armrRule);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The check ignores the type argument and subclass, so storages holding equal rules are
        // equal, and two empty storages are equal too.
        if (!(other instanceof ArmrSingleRuleStorage)) return false;

        ArmrSingleRuleStorage<?> otherSingleRuleStorage = (ArmrSingleRuleStorage<?>) other;

        return ObjectsUtils.equals(armrRule, otherSingleRuleStorage.armrRule);
    }
}
