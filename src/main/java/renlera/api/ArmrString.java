package renlera.api;

/**
 * A string value. toString() gives the text as written, without quotes or escapes.
 */
public interface ArmrString extends ArmrObject {
    /**
     * The result is TRUE or FALSE, so it can be tested by identity.
     */
    ArmrBoolean isEmpty();
}
