package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.core.ArmrMetadata;
import renlera.impl.core.ArmrMetadataImpl;

/**
 * Builds the metadata of rules that are not read from a policy, which have no entries.
 */
public final class ArmrMetadataBuilder {
    public ArmrMetadata createArmrObject() {
        // Both lists are the ArmrList.EMPTY constant, so no entry lists are made.
        return new ArmrMetadataImpl(ArmrList.EMPTY, ArmrList.EMPTY);
    }
}
