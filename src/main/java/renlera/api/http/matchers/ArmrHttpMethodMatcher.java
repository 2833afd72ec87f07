package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * Accepts an HTTP method by its name, e.g. GET.
 */
public interface ArmrHttpMethodMatcher extends ArmrObject {
    /**
     * The name is a constant, so it matches by value.
     */
    ArmrConstant getName();
}
