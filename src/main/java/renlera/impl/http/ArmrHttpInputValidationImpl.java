package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.ArmrHttpValidationType;
import renlera.impl.core.AbstractArmrObject;
import renlera.java.ArmrPrimitives;

/**
 * Input validation settings. Every field is returned as given, and only regexPattern may be null.
 */
public final class ArmrHttpInputValidationImpl extends AbstractArmrObject implements ArmrHttpInputValidation {
    private final ArmrHttpValidationType type;
    private final ArmrList targets;
    private final ArmrList builtInMatchers;
    private final ArmrString regexPattern;

    /**
     * @param type what is validated
     * @param targets the names of the parameters, cookies or headers, empty for the method
     * @param builtInMatchers ArmrPatternMatcher constants and ArmrHttpMethodMatcher values
     * @param regexPattern a regular expression the whole value must match, or null
     */
    public ArmrHttpInputValidationImpl(ArmrHttpValidationType type, ArmrList targets, ArmrList builtInMatchers, ArmrString regexPattern) {
        super(type, targets, builtInMatchers, regexPattern);
        this.type = type;
        this.targets = targets;
        this.builtInMatchers = builtInMatchers;
        this.regexPattern = regexPattern;
    }

    @Override
    public ArmrHttpValidationType getType() {
        return type;
    }

    @Override
    public ArmrList getTargets() {
        return targets;
    }

    @Override
    public ArmrList getBuiltInMatchers() {
        return builtInMatchers;
    }

    /**
     * Derived from the null check alone, so a pattern given as an empty string still counts as
     * present.
     */
    @Override
    public ArmrBoolean hasRegexPattern() {
        return ArmrPrimitives.toArmrBoolean(regexPattern != null);
    }

    /**
     * Null when hasRegexPattern is false, so callers check that first.
     */
    @Override
    public ArmrString getRegexPattern() {
        return regexPattern;
    }
}
