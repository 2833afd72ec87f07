package renlera.impl.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.impl.core.ArmrActionableRuleImpl;
import renlera.java.ArmrPrimitives;

/**
 * A dns rule, optionally limited to one lookup target.
 */
public final class ArmrDnsImpl extends ArmrActionableRuleImpl implements ArmrDns {
    private final ArmrList dataInputs;
    private final ArmrApiFilter apiFilter;
    private final ArmrString lookupTarget;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param dataInputs the ArmrInput constants, empty when there are none
     * @param apiFilter the APIs the rule is restricted to, or null
     * @param lookupTarget the host name or address looked up, null for every lookup
     */
    public ArmrDnsImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action,
                       ArmrList dataInputs, ArmrApiFilter apiFilter, ArmrString lookupTarget) {
        // A null apiFilter or lookupTarget is among the values compared; Arrays.equals treats two
        // nulls as equal, so two rules for every lookup can still be equal.
        super(app, ruleName, ArmrRuleType.DNS, targetOSList, metadata, action, dataInputs, apiFilter, lookupTarget);
        this.dataInputs = dataInputs;
        this.apiFilter = apiFilter;
        this.lookupTarget = lookupTarget;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    @Override
    public ArmrApiFilter getApiFilter() {
        return apiFilter;
    }

    @Override
    public ArmrBoolean onAllTargets() {
        // There is no separate flag: a null lookupTarget alone means every lookup, so this and
        // getLookupTarget always agree.
        return ArmrPrimitives.toArmrBoolean(lookupTarget == null);
    }

    @Override
    public ArmrString getLookupTarget() {
        return lookupTarget;
    }
}
