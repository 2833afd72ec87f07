package renlera.api;

/**
 * An integer value. toString() gives its decimal form.
 */
public interface ArmrInteger extends ArmrObject {
    /**
     * The result is TRUE or FALSE, so it can be tested by identity.
     */
    ArmrBoolean isGreaterThan(ArmrInteger other);
}
