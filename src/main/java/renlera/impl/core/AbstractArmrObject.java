package renlera.impl.core;

import java.util.Arrays;

/**
 * Base of the immutable values and rule parts. Two objects are equal when they are of the same
 * class and hold equal values, so rules read twice from the same text are equal.
 */
public abstract class AbstractArmrObject {
    private final Object[] values;

    protected AbstractArmrObject(Object... values) {
        // The array is stored without a copy; changing it afterwards would change equals and
        // hashCode.
        this.values = values;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if ((other == null) || (other.getClass() != getClass())) return false;
        return Arrays.equals(values, ((AbstractArmrObject) other).values);
    }

    @Override
    public int hashCode() {
        // The class name keeps equal values of different classes apart in the hash.
        return 31 * getClass().getName().hashCode() + Arrays.hashCode(values);
    }
}
