package renlera.java.builder;

import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrMetadata;
import renlera.impl.core.ArmrMetadataImpl;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects metadata entries in order; a new builder creates empty metadata.
 */
public final class ArmrMetadataBuilder {
    private final List<ArmrObject> entries = new ArrayList<>();
    private final List<ArmrObject> unloggableNames = new ArrayList<>();

    /**
     * @param entry the entry
     * @param loggable whether the entry is written to the rule's events
     */
    public ArmrMetadataBuilder addEntry(ArmrNamedValue entry, boolean loggable) {
        entries.add(entry);
        if (!loggable) unloggableNames.add(entry.getName());
        return this;
    }

    public ArmrMetadata createArmrObject() {
        return new ArmrMetadataImpl(ArmrPrimitives.newArmrList(entries.toArray(new ArmrObject[0])),
                                    ArmrPrimitives.newArmrList(unloggableNames.toArray(new ArmrObject[0])));
    }
}
