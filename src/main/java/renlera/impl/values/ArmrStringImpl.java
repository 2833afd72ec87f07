/*
 * Holds the unquoted text of a rule language string and reports whether it is empty.
 */
package renlera.impl.values;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.impl.core.AbstractArmrObject;
import renlera.java.ArmrPrimitives;

public final class ArmrStringImpl extends AbstractArmrObject implements ArmrString {
    private final String text;

    /**
     * @param text the text of the string, without quotes or escapes
     */
    public ArmrStringImpl(String text) {
        super(text);
        this.text = text;
    }

    @Override
    public ArmrBoolean isEmpty() {
        // A null text throws NullPointerException here; "" gives TRUE, while a single space gives
        // FALSE.
        return ArmrPrimitives.toArmrBoolean(text.isEmpty());
    }

    @Override
    public String toString() {
        return text;
    }
}
