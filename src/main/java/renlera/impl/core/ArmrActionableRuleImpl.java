/*
 * Base of rules that carry an action, adding it to the common rule parts.
 */
package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;

public abstract class ArmrActionableRuleImpl extends ArmrRuleImpl implements ArmrActionableRule {
    private final ArmrAction action;

    protected ArmrActionableRuleImpl(ArmrApp app, ArmrString ruleName, ArmrRuleType ruleType, ArmrList targetOSList, ArmrMetadata metadata,
                                     ArmrAction action, Object... parts) {
        // The action goes in ahead of the subclass parts, so for a DNS rule the values run: common
        // parts, action, dataInputs, apiFilter, lookupTarget.
        super(app, ruleName, ruleType, targetOSList, metadata, join(new Object[] { action }, parts));
        this.action = action;
    }

    @Override
    public ArmrAction getAction() {
        return action;
    }
}
