package renlera.impl.socket;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * Socket rule. The rule type is always SOCKET.
 */
public final class ArmrSocketImpl extends ArmrActionableRuleImpl implements ArmrSocket {
    private final ArmrList dataInputs;
    private final ArmrApiFilter apiFilter;
    private final ArmrSocketOperation socketOperation;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param dataInputs the ArmrInput constants, empty when there are none
     * @param apiFilter the APIs the rule is restricted to, or null
     * @param socketOperation the operation and its targets
     */
    public ArmrSocketImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action,
                          ArmrList dataInputs, ArmrApiFilter apiFilter, ArmrSocketOperation socketOperation) {
        // The rule-specific values follow the common fields in declaration order.
        super(app, ruleName, ArmrRuleType.SOCKET, targetOSList, metadata, action, dataInputs, apiFilter, socketOperation);
        this.dataInputs = dataInputs;
        this.apiFilter = apiFilter;
        this.socketOperation = socketOperation;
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
     * Holds the operation and its client and server targets.
     */
    @Override
    public ArmrSocketOperation getSocketOperation() {
        return socketOperation;
    }
}
