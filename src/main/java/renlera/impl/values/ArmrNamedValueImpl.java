/*
 * Pairs a constant name with any rule value, the two sides of a name: value entry, and prints them
 * in that same form.
 */
package renlera.impl.values;

import renlera.api.ArmrConstant;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.impl.core.AbstractArmrObject;

public final class ArmrNamedValueImpl extends AbstractArmrObject implements ArmrNamedValue {
    private final ArmrConstant name;
    private final ArmrObject value;

    /**
     * @param name the name before the colon
     * @param value the value after it
     */
    public ArmrNamedValueImpl(ArmrConstant name, ArmrObject value) {
        super(name, value);
        this.name = name;
        this.value = value;
    }

    @Override
    public ArmrConstant getName() {
        return name;
    }

    @Override
    public ArmrObject getArmrObject() {
        return value;
    }

    @Override
    public String toString() {
        // String concatenation prints a null name or value as the word null instead of failing;
        // e.g. name max with value 3 prints as max: 3.
        return name + ": " + value;
    }
}
