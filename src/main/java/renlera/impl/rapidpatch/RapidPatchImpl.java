package renlera.impl.rapidpatch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.rapidpatch.RapidPatch;
import renlera.impl.core.ArmrRuleImpl;

/**
 * A set of class patches. The set's name is the rule name, not a field of its own.
 */
public final class RapidPatchImpl extends ArmrRuleImpl implements RapidPatch {
    private final ArmrList classes;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule, which is also the name of the patch set
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param classes the RapidPatchClass values of the set
     */
    public RapidPatchImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrList classes) {
        super(app, ruleName, ArmrRuleType.RAPIDPATCH, targetOSList, metadata, classes);
        this.classes = classes;
    }

    /**
     * Always the same value as getRuleName.
     */
    @Override
    public ArmrString getName() {
        return getRuleName();
    }

    @Override
    public ArmrList getClasses() {
        return classes;
    }
}
