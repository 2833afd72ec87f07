/*
 * Forwards capacity checks for a builder or buffer whose storage is a char[] to TaintTrampoline,
 * passing the object's current storage array and used count. Both values are read through Unsafe
 * at call time, at offsets given to the constructor. Only the array and the count are read, so the
 * trampoline overloads reached here take no coder argument. Overloads with a leading int pass that
 * insert position through unchanged; the rest pass only the input.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

final class CharEnsureCapacityCaller extends EnsureCapacityCaller {

    /**
     * Shared Unsafe handle taken from UnsafeUtils when the class is initialized; every field read
     * in this class goes through it.
     */
    private static Unsafe UNSAFE = UnsafeUtils.UNSAFE;

    /**
     * Offset of the storage-array field. The value read is cast to char[], so pairing this caller
     * with an object whose storage field holds a byte[] fails at the cast with ClassCastException.
     */
    private final long valueOffset;
    /**
     * Offset of the int field forwarded as the current count, read with getInt.
     */
    private final long countOffset;
    private final long coderOffset;

    /**
     * Takes the same three offsets as ByteEnsureCapacityCaller. They must come from the class of
     * the objects later passed as builderOrBuffer, because the reads rely on them without checks.
     */
    CharEnsureCapacityCaller(long value, long count, long coder) {
        this.valueOffset = value;
        this.countOffset = count;
        this.coderOffset = coder;
    }

    @Override
    public final void ensureCapacity(String input, Object builderOrBuffer) {
        // The array is read before the count, since arguments are evaluated left to right. Both
        // are read fresh on each call, so growth from earlier operations is visible.
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence input, int start, int end, Object builderOrBuffer) {
        // start and end describe the CharSequence slice and are forwarded unchecked.
        TaintTrampoline.ensureCapacity(input, start, end, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(char[] input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(char[] input, int off, int len, Object builderOrBuffer) {
        // off and len are passed through as received; this layer does no bounds check on the
        // char[] slice.
        TaintTrampoline.ensureCapacity(input, off, len, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(boolean input, Object builderOrBuffer) {
        // Primitive inputs go to the trampoline as values; turning them into characters, if needed
        // for sizing, happens there.
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(char input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(long input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(float input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(double input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, String input, Object builderOrBuffer) {
        // The insert position comes first and is passed on without being compared with the count
        // just read.
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, CharSequence input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, CharSequence input, int start, int end, Object builderOrBuffer) {
        // An insert position plus a slice: insert, start and end reach the trampoline in the order
        // received.
        TaintTrampoline.ensureCapacity(insert, input, start, end, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, char[] input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, char[] input, int off, int len, Object builderOrBuffer) {
        // off and len follow the insert position; keeping this order keeps the three ints from
        // being mixed up.
        TaintTrampoline.ensureCapacity(insert, input, off, len, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, boolean input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, char input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, int input, Object builderOrBuffer) {
        // Both the position and the input are int, so only argument order tells them apart in the
        // trampoline call.
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, long input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, float input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

    @Override
    public final void ensureCapacity(int insert, double input, Object builderOrBuffer) {
        // The final insert overload reads the same two fields, array then count, as every override
        // in this class.
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (char[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset));
    }

}
