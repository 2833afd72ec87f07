package renlera.impl.process;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.process.ArmrProcess;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * Process execution rule.
 */
public final class ArmrProcessImpl extends ArmrActionableRuleImpl implements ArmrProcess {
    private final ArmrList dataInputs;
    private final ArmrApiFilter apiFilter;
    private final ArmrList processList;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param dataInputs the ArmrInput constants, empty when there are none
     * @param apiFilter the APIs the rule is restricted to, or null
     * @param processList the executable path patterns
     */
    public ArmrProcessImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action,
                           ArmrList dataInputs, ArmrApiFilter apiFilter, ArmrList processList) {
        // The rule type is always PROCESS. The rule-specific values follow the common fields in
        // declaration order.
        super(app, ruleName, ArmrRuleType.PROCESS, targetOSList, metadata, action, dataInputs, apiFilter, processList);
        this.dataInputs = dataInputs;
        this.apiFilter = apiFilter;
        this.processList = processList;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    /**
     * Null when the rule applies to every API.
     */
    @Override
    public ArmrApiFilter getApiFilter() {
        return apiFilter;
    }

    /**
     * Executable path patterns, as given.
     */
    @Override
    public ArmrList getProcessList() {
        return processList;
    }
}
