package renlera.api;

/**
 * The two boolean values. Only TRUE and FALSE exist, so they may be compared by identity.
 */
public final class ArmrBoolean implements ArmrObject {
    public static final ArmrBoolean TRUE = new ArmrBoolean(true);
    public static final ArmrBoolean FALSE = new ArmrBoolean(false);

    private final boolean value;

    /**
     * The private constructor keeps TRUE and FALSE the only instances.
     */
    private ArmrBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Gives "true" or "false".
        return String.valueOf(value);
    }
}
