package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.core.AbstractArmrObject;
import renlera.java.ArmrPrimitives;

/**
 * Where in a patched method code runs.
 */
public final class ArmrLocationImpl extends AbstractArmrObject implements ArmrLocation {
    private final ArmrPatchType type;
    private final ArmrObject target;
    private final ArmrList occurrences;

    /**
     * @param type the kind of location
     * @param target the member, throwable class, line or instruction, null for entry and exit
     * @param occurrences the matching sites to patch as integers, empty for all
     */
    public ArmrLocationImpl(ArmrPatchType type, ArmrObject target, ArmrList occurrences) {
        super(type, target, occurrences);
        this.type = type;
        this.target = target;
        this.occurrences = occurrences;
    }

    @Override
    public ArmrPatchType getType() {
        return type;
    }

    /**
     * Null for entry and exit locations. Otherwise it may be a string or another object.
     */
    @Override
    public ArmrObject getTarget() {
        return target;
    }

    /**
     * An empty list means every matching site, not none.
     */
    @Override
    public ArmrList getOccurrences() {
        return occurrences;
    }

    /**
     * The location as written, e.g. {@code location(callsite: "A.run()V", occurrences: [1, 3])}.
     */
    @Override
    public String toString() {
        // With a null target, only the type appears inside the parentheses.
        final StringBuilder text = new StringBuilder("location(").append(type);
        if (target != null) {
            text.append(": ");
            // Only string targets are quoted. Other targets print through their own toString.
            if (target instanceof ArmrString) text.append('"').append(target).append('"');
            else text.append(target);
        }
        // Left out when empty, matching the meaning "all sites".
        if (!ArmrPrimitives.toJavaBoolean(occurrences.isEmpty())) text.append(", occurrences: ").append(occurrences);
        return text.append(')').toString();
    }
}
