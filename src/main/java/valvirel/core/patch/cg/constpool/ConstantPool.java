/*
 * Parses a class-file constant pool from a byte stream in two passes. readConstants first walks
 * the entries. Self-contained ones (utf-8 and numbers) become finished constants at once. Entries
 * that refer to other indices get a placeholder promise plus a draft in the LinkingContext.
 * LinkContext.link then resolves the drafts against the new pool and overwrites the placeholders
 * in the same array. The pool also keeps the raw bytes of every entry, so ConstantPoolBuilder can
 * copy them back unchanged.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;

public final class ConstantPool {
    /**
     * Indexed by pool index and sized to the count read from the stream, so valid indices run from
     * 1 to length - 1. Slot 0 and the second slot of each long or double stay null.
     */
    private final Constant<?>[] constants;
    /**
     * Bytes from just after the count field to the end of the last entry.
     */
    private final ByteSequence valuesSection;

    private ConstantPool(Constant<?>[] constants, ByteSequence valuesSection) {
        this.constants = constants;
        this.valuesSection = valuesSection;
    }

    /**
     * Example: with a count of 5 the accepted range is 1 to 4. After a successful parse, a null
     * slot inside that range can only be the second half of a long or double.
     */
    public Constant<?> get(int index) throws PoolAccessException {
        if (index < 1 || index >= constants.length) {
            throw new PoolAccessException("Index " + index + " is out of range (1, " + (constants.length - 1) + ")");
        }

        final var candidate = constants[index];
        if (candidate == null) {
            throw new PoolAccessException("Index " + index + " is not vaild pool index. It references higher part of long or double");
        }

        return candidate;
    }

    /**
     * Typed lookup: checks the kind through getConstant, then unwraps the constant's value.
     */
    public <T> T get(ConstantKind<T> expectedKind, int index) throws PoolAccessException {
        return getConstant(expectedKind, index).getValue();
    }

    /**
     * Kinds are compared by identity, so expectedKind must be one of the shared instances in
     * Constants. The unchecked cast relies on a constant whose kind is ConstantKind<T> holding a T
     * value.
     */
    @SuppressWarnings("unchecked")
    <T> Constant<T> getConstant(ConstantKind<T> expectedKind, int index) throws PoolAccessException {
        final var candidate = get(index);

        if (candidate.getKind() != expectedKind) {
            throw new PoolAccessException("Can't get " + expectedKind.getName() + " at " + index
                    + ", actual constant type is " + candidate.getKind().getName());
        }

        return (Constant<T>) candidate;
    }

    /**
     * Performs no range or null check, so callers such as ConstantPoolBuilder must skip null slots
     * themselves.
     */
    Constant<?> internalGet(int index) {
        return constants[index];
    }

    /**
     * Returns the array length, which counts the unused slot 0 and the skipped long/double halves.
     * It therefore equals the count field from the stream, not the number of entries.
     */
    int getUsedSlotsCount() {
        return constants.length;
    }

    ByteSequence getValuesSection() {
        return valuesSection;
    }

    /**
     * The count read is one more than the highest index, so a count of 1 gives an empty pool and 0
     * is rejected. Any failure, including one from linking, is rewrapped with a mark at the count
     * field.
     */
    public static ConstantPool parse(ByteStream stream) throws FormatException {
        final var start = stream.mark();

        try {
            final var poolSize = stream.readUShort("pool size");
            if (poolSize == 0) {
                throw new FormatException(start, "Constant pool could not be empty");
            }

            // Marked after the count so that getMarkedBytes later captures only the entries.
            final var valuesStart = stream.mark();
            final var constants = new Constant<?>[poolSize];
            final var linkContext = new LinkingContext(constants);

            // All entries must be read before linking, because a draft may refer to an index that
            // appears later in the stream.
            readConstants(stream, linkContext);

            // The pool is built before linking so drafts can resolve their references through its
            // get methods. The LinkingContext shares the constants array, so linking fills the
            // placeholders seen by this pool.
            final var pool = new ConstantPool(constants, valuesStart.getMarkedBytes());
            linkContext.link(pool);

            return pool;
        }
        catch (FormatException exception) {
            throw new FormatException(start, "Malformed constant pool", exception);
        }
    }

    /**
     * Reads one tagged entry per index from 1 to count - 1. Each entry's bytes are taken from its
     * own mark, so they include the tag byte.
     */
    private static void readConstants(ByteStream stream, LinkingContext linkContext) throws FormatException {
        final var limit = linkContext.constants.length;

        for (var index = 1; index < limit; index++) {
            final var constStart = stream.mark();
            try {
                var tag = stream.readUByte("constant tag");

                switch (tag) {
                    case 1: {
                        final var utf8length = stream.readUShort("utf-8 length");

                        stream.readBytes("utf-8 string", utf8length);

                        // The stored bytes span the tag, the two-byte length and the string body.
                        linkContext.constants[index] = new Constant.Utf8(Constants.UTF8, constStart.getMarkedBytes());
                        break;
                    }

                    case 3: {
                        stream.readBytes("int value", 4);
                        linkContext.constants[index] = new Constant.PrimitiveConstant(Constants.INTEGER, constStart.getMarkedBytes(), 1);
                        break;
                    }

                    case 4: {
                        stream.readBytes("float value", 4);
                        linkContext.constants[index] = new Constant.PrimitiveConstant(Constants.FLOAT, constStart.getMarkedBytes(), 1);
                        break;
                    }

                    case 5: {
                        // A long takes two slots, so it cannot start at the last index; for
                        // example, index 4 with a count of 5 leaves no room for its second slot.
                        if (index == limit - 1) {
                            throw new FormatException(constStart, "Tail of the long value is outside of the pool");
                        }

                        stream.readBytes("long value", 8);
                        linkContext.constants[index] = new Constant.PrimitiveConstant(Constants.LONG,
                                constStart.getMarkedBytes(), 2);
                        // Skips the second slot and leaves it null, which get then reports as the
                        // upper part of a long or double.
                        index++;
                        break;
                    }

                    case 6: {
                        if (index == limit - 1) {
                            throw new FormatException(constStart, "Tail of the double value is outside of the pool");
                        }

                        stream.readBytes("double value", 8);
                        linkContext.constants[index] = new Constant.PrimitiveConstant(Constants.DOUBLE,
                                constStart.getMarkedBytes(), 2);
                        index++;
                        break;
                    }

                    case 7: {
                        // Referencing entries get a placeholder now and a draft that records the
                        // referenced index. The draft's mark lets a later link error point back at
                        // this entry.
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.CLASS);

                        linkContext.stringRefs.add(new ConstantDraft.StringRefDraft(constStart, index, Constants.CLASS, tag,
                                stream.readUShort("class name index")));
                        break;
                    }

                    case 8: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.STRING);

                        linkContext.stringRefs.add(new ConstantDraft.StringRefDraft(constStart, index, Constants.STRING, tag,
                                stream.readUShort("string value index")));
                        break;
                    }

                    case 9: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.FIELD_REF);

                        // Java evaluates arguments left to right, so the class index is read
                        // before the name-and-type index, matching their order in the stream.
                        linkContext.memberRefs.add(new ConstantDraft.MemberReferenceDraft(constStart, index, Constants.FIELD_REF, tag,
                                stream.readUShort("class index"), stream.readUShort("name and type index")));
                        break;
                    }

                    case 10: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.METHOD_REF);

                        linkContext.memberRefs.add(new ConstantDraft.MemberReferenceDraft(constStart, index, Constants.METHOD_REF, tag,
                                stream.readUShort("class index"), stream.readUShort("name and type index")));
                        break;
                    }

                    case 11: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.INTERFACE_METHOD_REF);

                        linkContext.memberRefs.add(new ConstantDraft.MemberReferenceDraft(constStart, index, Constants.INTERFACE_METHOD_REF, tag,
                                stream.readUShort("class index"), stream.readUShort("name and type index")));
                        break;
                    }

                    case 12: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.NAME_AND_TYPE);

                        linkContext.nameAndTypeRefs.add(new ConstantDraft.NameAndTypeDraft(constStart, index, Constants.NAME_AND_TYPE, tag,
                                stream.readUShort("name index"), stream.readUShort("descriptor index")));
                        break;
                    }

                    case 15: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.METHOD_HANDLE);

                        final var handleTypeMark = stream.mark();
                        // The kind byte is range-checked before the reference index is read, so
                        // the error mark points at the kind byte itself.
                        final var handleType = stream.readUByte("method handle type");
                        if (handleType < 1 || 9 < handleType) {
                            throw new FormatException(handleTypeMark, "Invalid method handle type " + handleType);
                        }

                        // Method handles go in their own queue, which is linked after member
                        // references.
                        linkContext.methodHandles.add(new ConstantDraft.MethodHandleDraft(constStart, index, Constants.METHOD_HANDLE, tag,
                                handleType, stream.readUShort("method reference index")));
                        break;
                    }

                    case 16: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.METHOD_TYPE);

                        // Method type, like class, string, module and package, is parsed through
                        // the same string-reference draft.
                        linkContext.stringRefs.add(new ConstantDraft.StringRefDraft(constStart, index, Constants.METHOD_TYPE, tag,
                                stream.readUShort("method type descriptor index")));
                        break;
                    }

                    case 17: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.DYNAMIC_INFO);

                        // Tags 17 and 18 share one draft type and queue and differ only by kind.
                        linkContext.dynamicInfoDrafts.add(new ConstantDraft.DynamicInfoDraft(constStart, index, Constants.DYNAMIC_INFO,
                                stream.readUShort("bootstrap method index"), stream.readUShort("descriptor index")));
                        break;
                    }

                    case 18: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.INVOKE_DYNAMIC_INFO);

                        linkContext.dynamicInfoDrafts.add(new ConstantDraft.DynamicInfoDraft(constStart, index, Constants.INVOKE_DYNAMIC_INFO,
                                stream.readUShort("bootstrap method index"), stream.readUShort("descriptor index")));
                        break;
                    }

                    case 19: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.MODULE);

                        linkContext.stringRefs.add(new ConstantDraft.StringRefDraft(constStart, index, Constants.MODULE, tag,
                                stream.readUShort("name index")));
                        break;
                    }

                    case 20: {
                        linkContext.constants[index] = Constant.ConstantPromise.make(Constants.PACKAGE);

                        linkContext.stringRefs.add(new ConstantDraft.StringRefDraft(constStart, index, Constants.PACKAGE, tag,
                                stream.readUShort("name index")));
                        break;
                    }

                    // Any unlisted tag, including 2, 13 and 14, fails here.
                    default: {
                        throw new FormatException(constStart, "Invalid constant tag " + tag);
                    }
                }
            }
            catch (FormatException exception) {
                // Every entry failure is wrapped with its index, so the chain reads: malformed
                // pool, then invalid constant at index N, then the specific cause.
                throw new FormatException(constStart, "Invalid constants at index " + index, exception);
            }
        }
    }
}
