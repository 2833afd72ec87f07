/*
 * Wraps one sanitization rule and reads its action, logging, ignore and undetermined-value flags
 * and its severity once at construction. Per-payload checks then use these cached Java values.
 * Ignore lists and URI paths are still read from the rule on every call. Equality and hash come
 * from the wrapped rule alone.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrList;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

class ArmrSanitizationRuleWrapper {

    private final ArmrSanitization rule;

    private final boolean isAllowedOrDetect;
    private final boolean shouldLog;
    private final CefSeverity cefSeverity;
    private final boolean hasIgnore;
    private final boolean areUndeterminedValuesSafe;
    private final boolean isUndeterminedValuesLoggingOn;

    ArmrSanitizationRuleWrapper(ArmrSanitization rule) {
        this.rule = rule;

        // Per its use in the storage, true means a matching payload is logged but not reported as
        // an attack.
        this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
        this.hasIgnore = ArmrPrimitives.toJavaBoolean(rule.hasIgnore());
        // The rule's severity is converted through its string form, so it must be a name
        // CefSeverity.fromString understands.
        this.cefSeverity = CefSeverity.fromString(rule.getAction().getSeverity().toString());
        this.areUndeterminedValuesSafe = ArmrPrimitives.toJavaBoolean(rule.areUndeterminedValuesSafe());
        this.isUndeterminedValuesLoggingOn = ArmrPrimitives.toJavaBoolean(rule.isUndeterminedValuesLoggingOn());
    }

    public ArmrSanitization getRule() {
        return rule;
    }

    public boolean isAllowedOrDetect() {
        return isAllowedOrDetect;
    }

    boolean shouldLog() {
        return shouldLog;
    }

    boolean hasIgnore() {
        return hasIgnore;
    }

    /**
     * Read from the rule on every call; callers check hasIgnore first.
     */
    public ArmrIgnore getIgnore() {
        return rule.getIgnore();
    }

    boolean areUndeterminedValuesSafe() {
        return areUndeterminedValuesSafe;
    }

    public boolean isUndeterminedValuesLoggingOn() {
        return isUndeterminedValuesLoggingOn;
    }

    public CefSeverity getCefSeverity() {
        return cefSeverity;
    }

    public ArmrList getUriPaths() {
        return rule.getUriPaths();
    }

    /**
     * Matches equals, which also compares only the wrapped rule, so wrappers built separately for
     * the same rule are equal.
     */
    @Override
    public int hashCode() {
        return rule.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ArmrSanitizationRuleWrapper)) {
            return false;
        }
        ArmrSanitizationRuleWrapper otherRuleWrapper = (ArmrSanitizationRuleWrapper) other;
        return ObjectsUtils.equals(rule, otherRuleWrapper.rule);
    }

}
