package renlera.api;

/**
 * A {@code name: value} pair, as written in options and configuration maps.
 */
public interface ArmrNamedValue extends ArmrObject {
    ArmrConstant getName();

    /**
     * Any value, e.g. a string, an integer or a list.
     */
    ArmrObject getArmrObject();
}
