/*
 * Holds one Java int as a rule language integer and compares it with other integers through
 * ArmrPrimitives.
 */
package renlera.impl.values;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.impl.core.AbstractArmrObject;
import renlera.java.ArmrPrimitives;

public final class ArmrIntegerImpl extends AbstractArmrObject implements ArmrInteger {
    private final int value;

    /**
     * @param value the value
     */
    public ArmrIntegerImpl(int value) {
        super(value);
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public ArmrBoolean isGreaterThan(ArmrInteger other) {
        // toJavaInt casts other to ArmrIntegerImpl, so other must be one; e.g. 5 against 3 gives
        // TRUE, while 3 against 3 gives FALSE.
        return ArmrPrimitives.toArmrBoolean(value > ArmrPrimitives.toJavaInt(other));
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
