/*
 * Holds one typed return value for a hook call, or a void marker, and hands it back through the
 * type-specific return accessors of Action. Two fields encode the value together: for a primitive,
 * returnObject holds the ValueInfo constant naming the type and returnPrimitive holds the value's
 * bits widened to a long. For an object, returnObject holds the object itself and returnPrimitive
 * holds ValueInfo.OBJECT's ordinal. Each set overload rewrites both fields, so an instance can be
 * retyped after construction, and each accessor throws unless the stored type matches exactly.
 */
package valvirel.core.recompiler;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.asm.ValueInfo;

/**
 * Defines an action to take, usually changing the return value of a called hook method,
 * to simulate e.g. the return value of overridden methods.
 */
public class ReturnAction extends Action {

    private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    /**
     * Shared instances for common results; RETURN_VOID uses the private constructor, which is the
     * only way to store the void marker, because set(Object) refuses ValueInfo values.
     */
    @Stable
    public static final ReturnAction RETURN_VOID = new ReturnAction();
    @Stable
    public static final ReturnAction RETURN_NULL = new ReturnAction((Object) null);
    @Stable
    public static final ReturnAction RETURN_TRUE = new ReturnAction(true);
    @Stable
    public static final ReturnAction RETURN_FALSE = new ReturnAction(false);

    @Stable
    public static final ReturnAction RETURN_BYTE_0 = new ReturnAction((byte) 0);
    @Stable
    public static final ReturnAction RETURN_CHAR_0 = new ReturnAction((char) 0);
    @Stable
    public static final ReturnAction RETURN_SHORT_0 = new ReturnAction((short) 0);
    @Stable
    public static final ReturnAction RETURN_INT_0 = new ReturnAction(0);
    @Stable
    public static final ReturnAction RETURN_FLOAT_0 = new ReturnAction(0f);
    @Stable
    public static final ReturnAction RETURN_LONG_0 = new ReturnAction(0L);
    @Stable
    public static final ReturnAction RETURN_DOUBLE_0 = new ReturnAction(0d);

    /**
     * Either a ValueInfo type marker (for a primitive or void) or the returned object itself.
     */
    private Object returnObject;
    /**
     * Raw bits of a primitive value, or a ValueInfo ordinal when returnObject is the void marker
     * or a real object.
     */
    private long returnPrimitive;

    private ReturnAction() {
        returnObject = ValueInfo.VOID;
        returnPrimitive = ValueInfo.VOID.ordinal();
    }

    public ReturnAction(boolean value) {
        set(value);
    }

    public ReturnAction(char value) {
        set(value);
    }

    public ReturnAction(byte value) {
        set(value);
    }

    public ReturnAction(short value) {
        set(value);
    }

    public ReturnAction(int value) {
        set(value);
    }

    public ReturnAction(float value) {
        set(value);
    }

    public ReturnAction(long value) {
        set(value);
    }

    public ReturnAction(double value) {
        set(value);
    }

    public ReturnAction(Object value) {
        set(value);
    }

    public void set(boolean value) {
        returnObject = ValueInfo.BOOLEAN;
        // Booleans are stored as 1 or 0, and returnBoolean treats only 1 as true.
        returnPrimitive = value ? 1 : 0;
    }

    public void set(char value) {
        returnObject = ValueInfo.CHAR;
        // A char widens with zero fill, so (char) 65535 is stored as 65535, while byte and short
        // below sign-extend, so (byte) -1 is stored as -1; the narrowing casts in the accessors
        // restore the original value.
        returnPrimitive = value;
    }

    public void set(byte value) {
        returnObject = ValueInfo.BYTE;
        returnPrimitive = value;
    }

    public void set(short value) {
        returnObject = ValueInfo.SHORT;
        returnPrimitive = value;
    }

    public void set(int value) {
        returnObject = ValueInfo.INT;
        returnPrimitive = value;
    }

    public void set(float value) {
        returnObject = ValueInfo.FLOAT;
        // Raw bits keep NaN payloads and negative zero: -0f has bits 0x80000000, which sign-extend
        // to a negative long, and the int cast in returnFloat recovers the same bits.
        returnPrimitive = Float.floatToRawIntBits(value);
    }

    public void set(long value) {
        returnObject = ValueInfo.LONG;
        returnPrimitive = value;
    }

    public void set(double value) {
        returnObject = ValueInfo.DOUBLE;
        // Raw bits are stored so that returnDouble can rebuild the exact value with
        // longBitsToDouble.
        returnPrimitive = Double.doubleToRawLongBits(value);
    }

    public void set(Object value) {
        // A ValueInfo object is refused because returnObject would then look the same as a
        // primitive or void marker.
        if (value != null && value.getClass() == ValueInfo.class) {
            VMLog.error(LOG_CATEGORY, "value.getClass()=" + value.getClass().getName());
            throw RecompilerError.unsupportedOperation("Cannot set ValueInfo object as return value for Object.");
        }
        returnObject = value;
        // The OBJECT ordinal marks this as an object return; returnObject() tests it first.
        returnPrimitive = ValueInfo.OBJECT.ordinal();
    }

    /**
     * Returns the raw field, so for primitive and void returns this is the ValueInfo marker, not
     * the value.
     */
    public Object value() {
        return returnObject;
    }


    @Override
    public final boolean isReturn() {
        return true;
    }

    @Override
    public boolean returnBoolean() {
        if (returnObject == ValueInfo.BOOLEAN) {
            return returnPrimitive == 1;
        }
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public byte returnByte() {
        if (returnObject == ValueInfo.BYTE) {
            return (byte) returnPrimitive;
        }
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public short returnShort() {
        if (returnObject == ValueInfo.SHORT) {
            return (short) returnPrimitive;
        }
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public char returnChar() {
        if (returnObject == ValueInfo.CHAR) {
            return (char) returnPrimitive;
        }
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public int returnInt() {
        if (returnObject == ValueInfo.INT) {
            return (int) returnPrimitive;
        }
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public float returnFloat() {
        if (returnObject == ValueInfo.FLOAT) {
            return Float.intBitsToFloat((int)returnPrimitive);
        }
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public long returnLong() {
        if (returnObject == ValueInfo.LONG) {
            return returnPrimitive;
        }
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public double returnDouble() {
        if (returnObject == ValueInfo.DOUBLE) {
            return Double.longBitsToDouble(returnPrimitive);
        }
        throw RecompilerError.unsupportedOperation();
    }

    @Override
    public Object returnObject() {
        // A primitive whose stored bits happen to equal OBJECT's ordinal also passes this test;
        // its ValueInfo marker is then caught by the class check below and rejected.
        if (returnPrimitive == ValueInfo.OBJECT.ordinal()) {
            Object value = returnObject;
            if (value != null && value.getClass() == ValueInfo.class) {
                throw RecompilerError.unsupportedOperation("returnObject is ValueInfo type, which is not allowed for Objects.");
            }
            return value;
        }
        throw RecompilerError.unsupportedOperation();
    }

}
