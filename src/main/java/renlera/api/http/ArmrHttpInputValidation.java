package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * The validation of one http rule. Its targets' kind follows getType: method, parameters, cookies
 * or headers.
 */
public interface ArmrHttpInputValidation extends ArmrObject {
    ArmrHttpValidationType getType();

    /**
     * The names of the parameters, cookies or headers to validate.
     */
    ArmrList getTargets();

    /**
     * ArmrPatternMatcher constants and ArmrHttpMethodMatcher values.
     */
    ArmrList getBuiltInMatchers();

    ArmrBoolean hasRegexPattern();

    ArmrString getRegexPattern();
}
