package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * A deserialization rule or an external XML entity rule. Which one it is shows in whether
 * deserializeTypes is empty and whether externalXmlEntityConfig is null.
 */
public final class ArmrMarshalImpl extends ArmrActionableRuleImpl implements ArmrMarshal {
    private final ArmrList deserializeTypes;
    private final ArmrBoolean remoteCodeExecution;
    private final ArmrBoolean denialOfService;
    private final ExternalXmlEntityConfig externalXmlEntityConfig;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param deserializeTypes the serialization formats as constants, empty for an external XML entity rule
     * @param remoteCodeExecution whether remote code execution through deserialization is handled
     * @param denialOfService whether denial of service through deserialization is handled
     * @param externalXmlEntityConfig the external XML entity settings, null for a deserialization rule
     */
    public ArmrMarshalImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action,
                           ArmrList deserializeTypes, ArmrBoolean remoteCodeExecution, ArmrBoolean denialOfService,
                           ExternalXmlEntityConfig externalXmlEntityConfig) {
        // The rule type is always MARSHAL. The four rule-specific values follow the common fields
        // in declaration order.
        super(app, ruleName, ArmrRuleType.MARSHAL, targetOSList, metadata, action,
              deserializeTypes, remoteCodeExecution, denialOfService, externalXmlEntityConfig);
        this.deserializeTypes = deserializeTypes;
        this.remoteCodeExecution = remoteCodeExecution;
        this.denialOfService = denialOfService;
        this.externalXmlEntityConfig = externalXmlEntityConfig;
    }

    /**
     * Null for a deserialization rule, so check before use.
     */
    @Override
    public ExternalXmlEntityConfig getExternalXmlEntityConfig() {
        return externalXmlEntityConfig;
    }

    /**
     * Empty for an external XML entity rule.
     */
    @Override
    public ArmrList getArmrDeserializeTypes() {
        return deserializeTypes;
    }

    /**
     * Only meaningful for a deserialization rule.
     */
    @Override
    public ArmrBoolean onDenialOfService() {
        return denialOfService;
    }

    @Override
    public ArmrBoolean onRemoteCodeExecution() {
        return remoteCodeExecution;
    }
}
