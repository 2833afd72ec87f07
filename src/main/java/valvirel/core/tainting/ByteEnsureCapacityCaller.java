/*
 * Forwards capacity checks for a builder or buffer whose character storage is a byte[] to
 * TaintTrampoline, passing along that object's storage array, used count and coder byte. The three
 * field offsets are given once to the constructor and reused on every call. Each override reads
 * the three fields through Unsafe at call time, so the trampoline sees the object's state at the
 * moment of the call rather than a cached copy. The overloads fall into two groups: those taking
 * only the input, and those taking an int insert position first. Within a group they differ only
 * in the input type and so in which trampoline overload they reach.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

final class ByteEnsureCapacityCaller extends EnsureCapacityCaller {

    /**
     * Shared Unsafe handle taken from UnsafeUtils when the class is initialized and used for every
     * raw field read below.
     */
    private static Unsafe UNSAFE = UnsafeUtils.UNSAFE;

    /**
     * Offset of the storage-array field in builderOrBuffer. The object read here is cast to
     * byte[], so a field holding any other non-null type fails with ClassCastException before the
     * trampoline is reached.
     */
    private final long valueOffset;
    /**
     * Offset of the field forwarded as the current count; it is read with getInt, so it must
     * locate an int field.
     */
    private final long countOffset;
    /**
     * Offset of the field forwarded as the coder; it is read with getByte and passed on without
     * interpretation, leaving its meaning to the trampoline.
     */
    private final long coderOffset;

    /**
     * Stores the offsets without checking them. Callers must derive them from the class of the
     * objects later passed in, because every read here relies on the offsets as given.
     */
    ByteEnsureCapacityCaller(long value, long count, long coder) {
        this.valueOffset = value;
        this.countOffset = count;
        this.coderOffset = coder;
    }

    /**
     * builderOrBuffer must be a non-null instance of the class the offsets came from; nothing here
     * checks it before the raw field reads.
     */
    @Override
    public final void ensureCapacity(String input, Object builderOrBuffer) {
        // Java evaluates arguments left to right, so the array is read first, then the count, then
        // the coder. Each is a separate read, and the input goes on unchanged.
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence input, int start, int end, Object builderOrBuffer) {
        // start and end are forwarded as given; no range check on the CharSequence slice happens
        // at this layer.
        TaintTrampoline.ensureCapacity(input, start, end, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(char[] input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(char[] input, int off, int len, Object builderOrBuffer) {
        // off and len are passed through untouched, so any bounds handling for the char[] slice
        // belongs to the trampoline.
        TaintTrampoline.ensureCapacity(input, off, len, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(boolean input, Object builderOrBuffer) {
        // The primitive is forwarded as a value, not as text; any sizing based on its printed form
        // is left to the trampoline.
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(char input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(long input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(float input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(double input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, String input, Object builderOrBuffer) {
        // Insert-style overloads put the insert position first and otherwise read the same three
        // fields. The position is not compared with the count here.
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, CharSequence input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, CharSequence input, int start, int end, Object builderOrBuffer) {
        // Combines an insert position with a CharSequence slice; all three ints reach the
        // trampoline in the order received.
        TaintTrampoline.ensureCapacity(insert, input, start, end, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, char[] input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, char[] input, int off, int len, Object builderOrBuffer) {
        // Same shape as the insert slice above, but for a char[] with off and len.
        TaintTrampoline.ensureCapacity(insert, input, off, len, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, boolean input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, char input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, int input, Object builderOrBuffer) {
        // The int insert position and the int input sit side by side; swapping them still
        // compiles, so argument order here must match the trampoline overload exactly.
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, long input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, float input, Object builderOrBuffer) {
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

    @Override
    public final void ensureCapacity(int insert, double input, Object builderOrBuffer) {
        // The last insert overload follows the same read order as the rest: array, count, coder.
        TaintTrampoline.ensureCapacity(insert, input, builderOrBuffer, (byte[]) UNSAFE.getObject(builderOrBuffer, this.valueOffset), UNSAFE.getInt(builderOrBuffer, this.countOffset), UNSAFE.getByte(builderOrBuffer, this.coderOffset));
    }

}
