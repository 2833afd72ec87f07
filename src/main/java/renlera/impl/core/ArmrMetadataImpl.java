/*
 * Holds metadata entries and the names kept out of events.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

public final class ArmrMetadataImpl extends AbstractArmrObject implements ArmrMetadata {
    private final ArmrList entries;
    private final ArmrList unloggableNames;

    /**
     * @param entries the entries, as ArmrNamedValue
     * @param unloggableNames the names of the entries that are not written to events
     */
    public ArmrMetadataImpl(ArmrList entries, ArmrList unloggableNames) {
        super(entries, unloggableNames);
        this.entries = entries;
        this.unloggableNames = unloggableNames;
    }

    @Override
    public ArmrObjectIterator getObjectIterator() {
        // Nothing is filtered here, so unloggable entries are iterated as well; callers check
        // isLoggable per name.
        return entries.getObjectIterator();
    }

    @Override
    public ArmrBoolean isLoggable(ArmrConstant name) {
        // This is the negation of membership: a name found in unloggableNames gives FALSE, and any
        // other name gives TRUE.
        return ArmrPrimitives.toArmrBoolean(!ArmrPrimitives.toJavaBoolean(unloggableNames.contains(name)));
    }
}
