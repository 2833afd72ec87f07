/*
 * The new methods wrap ints, strings, keywords, arrays and version numbers in the matching
 * implementation classes, and the to methods turn booleans and integers back into Java values.
 * Booleans are never built, only mapped onto the two shared constants.
 */
package renlera.java;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.values.ArmrConstantImpl;
import renlera.impl.values.ArmrIntegerImpl;
import renlera.impl.values.ArmrListImpl;
import renlera.impl.values.ArmrStringImpl;

/**
 * Creates rule language values from Java values and converts them back.
 */
public final class ArmrPrimitives {
    private ArmrPrimitives() {}

    /**
     * Only the TRUE constant gives true; FALSE and null give false.
     */
    public static boolean toJavaBoolean(ArmrBoolean value) {
        // The comparison is by identity, so only the TRUE instance itself counts as true.
        return value == ArmrBoolean.TRUE;
    }

    public static ArmrBoolean toArmrBoolean(boolean value) {
        return value ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
    }

    public static int toJavaInt(ArmrInteger value) {
        // The cast throws ClassCastException for an ArmrInteger that is not an ArmrIntegerImpl,
        // and a null value throws NullPointerException.
        return ((ArmrIntegerImpl) value).intValue();
    }

    public static ArmrInteger newArmrInteger(int value) {
        return new ArmrIntegerImpl(value);
    }

    public static ArmrString newArmrString(String text) {
        return new ArmrStringImpl(text);
    }

    public static ArmrConstant newArmrConstant(String keyword) {
        return new ArmrConstantImpl(keyword);
    }

    public static ArmrList newArmrList(ArmrObject... items) {
        // ArmrListImpl copies the array, so the caller may reuse or change it afterwards.
        return new ArmrListImpl(items);
    }

    public static ArmrVersion newArmrVersion(int major, int minor) {
        return new ArmrVersionImpl(major, minor);
    }
}
