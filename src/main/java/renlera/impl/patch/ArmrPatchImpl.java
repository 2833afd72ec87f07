package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrRuleImpl;

/**
 * A code patch rule. It extends ArmrRuleImpl rather than the actionable base, so it carries no
 * action.
 */
public final class ArmrPatchImpl extends ArmrRuleImpl implements ArmrPatch {
    private final ArmrFunction function;
    private final ArmrLocation location;
    private final ArmrCode code;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param function the patched method
     * @param location where in the method the code runs
     * @param code the code
     */
    public ArmrPatchImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata,
                         ArmrFunction function, ArmrLocation location, ArmrCode code) {
        // The rule type is always PATCH. Function, location and code follow the common fields.
        super(app, ruleName, ArmrRuleType.PATCH, targetOSList, metadata, function, location, code);
        this.function = function;
        this.location = location;
        this.code = code;
    }

    @Override
    public ArmrFunction getFunction() {
        return function;
    }

    @Override
    public ArmrLocation getLocation() {
        return location;
    }

    @Override
    public ArmrCode getCode() {
        return code;
    }
}
