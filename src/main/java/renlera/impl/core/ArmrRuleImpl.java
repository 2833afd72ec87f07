/*
 * Stores the five parts that every rule has and hands them, followed by the parts of the subclass,
 * to AbstractArmrObject as one flat array. Equality and hashing therefore cover both the common
 * and the rule-specific parts. Subclasses pass their parts through the varargs, and
 * ArmrActionableRuleImpl also uses join.
 */
package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * The parts every rule has. A rule equals another of the same class with an equal app, name,
 * operating systems, metadata and parts.
 */
public abstract class ArmrRuleImpl extends AbstractArmrObject implements ArmrRule {
    private final ArmrApp app;
    private final ArmrString ruleName;
    private final ArmrRuleType ruleType;
    private final ArmrList targetOSList;
    private final ArmrMetadata metadata;

    protected ArmrRuleImpl(ArmrApp app, ArmrString ruleName, ArmrRuleType ruleType, ArmrList targetOSList, ArmrMetadata metadata,
                           Object... parts) {
        // The order is fixed because Arrays.equals compares by position, so a subclass must always
        // pass its parts in the same order.
        super(join(new Object[] { app, ruleName, ruleType, targetOSList, metadata }, parts));
        this.app = app;
        this.ruleName = ruleName;
        this.ruleType = ruleType;
        this.targetOSList = targetOSList;
        this.metadata = metadata;
    }

    /**
     * With five head values and three tail values this gives eight, and the tail fills indices 5
     * to 7; an empty tail yields a copy of head.
     */
    static Object[] join(Object[] head, Object[] tail) {
        final Object[] all = new Object[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    @Override
    public ArmrApp getApp() {
        return app;
    }

    @Override
    public ArmrString getRuleName() {
        return ruleName;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ruleType;
    }

    @Override
    public ArmrList getTargetOSList() {
        return targetOSList;
    }

    @Override
    public ArmrMetadata getMetadata() {
        return metadata;
    }

    /**
     * The rule as it starts in a policy, e.g. {@code sql("SQL injection")}.
     */
    @Override
    public String toString() {
        // Both parts print through their own toString, so a rule of type sql named SQL injection
        // prints as shown above.
        return ruleType + "(\"" + ruleName + "\")";
    }
}
