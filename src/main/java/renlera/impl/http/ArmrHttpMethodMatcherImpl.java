/*
 * Wraps one HTTP method constant as a matcher value. The constant goes to the AbstractArmrObject
 * constructor and is kept in a final field.
 */
package renlera.impl.http;

import renlera.api.ArmrConstant;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.impl.core.AbstractArmrObject;

public final class ArmrHttpMethodMatcherImpl extends AbstractArmrObject implements ArmrHttpMethodMatcher {
    private final ArmrConstant name;

    /**
     * @param name the HTTP method, e.g. GET
     */
    public ArmrHttpMethodMatcherImpl(ArmrConstant name) {
        super(name);
        this.name = name;
    }

    @Override
    public ArmrConstant getName() {
        return name;
    }

    @Override
    public String toString() {
        // Prints only the constant's own text, so a matcher reads as its method name.
        return name.toString();
    }
}
