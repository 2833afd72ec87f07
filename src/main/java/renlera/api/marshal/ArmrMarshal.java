package renlera.api.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * A marshal rule: either a deserialization rule or, when getExternalXmlEntityConfig() is not null,
 * an external XML entity rule.
 */
public interface ArmrMarshal extends ArmrActionableRule {
    /**
     * Null for a deserialization rule.
     */
    ExternalXmlEntityConfig getExternalXmlEntityConfig();

    /**
     * The serialization formats, as constants.
     */
    ArmrList getArmrDeserializeTypes();

    /**
     * The flags match the dos and rce keywords of the rule.
     */
    ArmrBoolean onDenialOfService();

    ArmrBoolean onRemoteCodeExecution();
}
