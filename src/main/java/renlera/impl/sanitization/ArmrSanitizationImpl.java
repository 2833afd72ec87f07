package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.impl.core.ArmrActionableRuleImpl;
import renlera.java.ArmrPrimitives;

/**
 * Sanitization rule. Only ignore may be null.
 */
public final class ArmrSanitizationImpl extends ArmrActionableRuleImpl implements ArmrSanitization {
    private final ArmrList uriPaths;
    private final ArmrIgnore ignore;
    private final ArmrBoolean undeterminedValuesSafe;
    private final ArmrBoolean undeterminedValuesLogging;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param uriPaths the URI patterns, empty for every URI
     * @param ignore the attributes and payloads left alone, or null
     * @param undeterminedValuesSafe whether values that cannot be judged count as safe
     * @param undeterminedValuesLogging whether values that cannot be judged are logged
     */
    public ArmrSanitizationImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action,
                                ArmrList uriPaths, ArmrIgnore ignore, ArmrBoolean undeterminedValuesSafe, ArmrBoolean undeterminedValuesLogging) {
        // The rule type is always SANITIZATION. The rule-specific values follow the common fields
        // in declaration order.
        super(app, ruleName, ArmrRuleType.SANITIZATION, targetOSList, metadata, action,
              uriPaths, ignore, undeterminedValuesSafe, undeterminedValuesLogging);
        this.uriPaths = uriPaths;
        this.ignore = ignore;
        this.undeterminedValuesSafe = undeterminedValuesSafe;
        this.undeterminedValuesLogging = undeterminedValuesLogging;
    }

    /**
     * Derived from the null check only. An ignore with empty lists still counts as present.
     */
    @Override
    public ArmrBoolean hasIgnore() {
        return ArmrPrimitives.toArmrBoolean(ignore != null);
    }

    /**
     * Null when hasIgnore is false.
     */
    @Override
    public ArmrIgnore getIgnore() {
        return ignore;
    }

    /**
     * Decides how values that cannot be judged are treated. Logging them is set separately.
     */
    @Override
    public ArmrBoolean areUndeterminedValuesSafe() {
        return undeterminedValuesSafe;
    }

    @Override
    public ArmrBoolean isUndeterminedValuesLoggingOn() {
        return undeterminedValuesLogging;
    }

    /**
     * An empty list applies the rule to every URI.
     */
    @Override
    public ArmrList getUriPaths() {
        return uriPaths;
    }
}
