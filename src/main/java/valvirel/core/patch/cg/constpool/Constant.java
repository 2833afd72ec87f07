/*
 * Defines a linked constant pool entry: a kind and value pair whose equality ignores pool
 * position, plus three hooks a pool builder uses to copy it into another pool. These hooks
 * register dependencies, report the byte size, and write the bytes. Entry types that refer to
 * other entries hold those Constant objects rather than indices, and writeTo asks the target
 * builder for their indices at write time. For that reason putDependenciesIntoBuilder must run
 * first, so the referenced entries already exist in the builder. ConstantPromise is a placeholder
 * whose hooks all throw, and DynamicInfoConstant refuses both copying and writing.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.ByteArrayWriter;
import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.FormatException;

public abstract class Constant<T> {
    /**
     * Compared by reference in equals, since ConstantKind does not override equals.
     */
    private final ConstantKind<T> kind;
    private final T value;

    Constant(ConstantKind<T> kind, T value) {
        if (kind == null) {
            throw new IllegalArgumentException("Constant's kind could not be null");
        }
        this.kind = kind;
        this.value = value;
    }

    public final ConstantKind<T> getKind() {
        return kind;
    }

    public final T getValue() {
        return value;
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares, so equal constants hash alike.
        return 31 * kind.hashCode() + value.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires the same concrete subclass, so two subclasses with equal kind and value are
        // still unequal.
        if (obj == null || getClass() != obj.getClass()) return false;
        Constant<?> other = (Constant<?>) obj;
        return kind == other.kind && value.equals(other.value);
    }

    /**
     * Number of pool slots the entry occupies; PrimitiveConstant overrides this with a value given
     * at construction.
     */
    int getRequiredSlotCount() {
        return 1;
    }

    /**
     * Must add every constant that writeTo later looks up through getIndexInternal, or writing
     * cannot find their indices.
     */
    abstract void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException;

    /**
     * Full serialized size including the tag byte, matching what writeTo emits.
     */
    abstract int getRepresentationByteCount();

    abstract void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context);

    /**
     * Placeholder with a null value for an entry whose real constant does not exist yet; each hook
     * throws if reached.
     */
    static class ConstantPromise<T> extends Constant<T> {
        ConstantPromise(ConstantKind<T> kind) {
            super(kind, null);
        }

        static <T> ConstantPromise<T> make(ConstantKind<T> kind) {
            return new ConstantPromise<>(kind);
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) {
            throw new IllegalStateException("Constant promices should never be present after pool is linked");
        }

        @Override
        int getRepresentationByteCount() {
            throw new IllegalStateException("Constant promices should never be present after pool is linked");
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context) {
            throw new IllegalStateException("Constant promices should never be present after pool is linked");
        }
    }

    static class Utf8 extends Constant<String> {
        private final ByteSequence representation;

        Utf8(ConstantKind<String> kind, ByteSequence representation) throws FormatException {
            // The representation starts with the tag byte; the rest, the two-byte length and the
            // string bytes, is the form that asUtf8String decodes.
            super(kind, representation.subSequence(1, representation.getByteCount() - 1).asUtf8String());
            // Kept so writeTo emits the original bytes unchanged instead of re-encoding the
            // decoded string.
            this.representation = representation;
        }

        /**
         * A UTF8 entry refers to no other entry, so there is nothing to register.
         */
        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
        }

        @Override
        int getRepresentationByteCount() {
            return representation.getByteCount();
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context) {
            writer.writeBytes(representation);
        }
    }

    /**
     * The value holds the entry's complete bytes as written, so equality compares raw bytes and
     * size is just their count.
     */
    static class PrimitiveConstant extends Constant<ByteSequence> {
        private final int requiredSlotCount;

        PrimitiveConstant(ConstantKind<ByteSequence> kind, ByteSequence value, int requiredSlotCount) {
            super(kind, value);
            this.requiredSlotCount = requiredSlotCount;
        }

        @Override
        int getRequiredSlotCount() {
            return requiredSlotCount;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) {
        }

        @Override
        int getRepresentationByteCount() {
            return getValue().getByteCount();
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context) {
            writer.writeBytes(getValue());
        }
    }

    static class StringRefConstant extends Constant<String> {
        private final int tag;
        private final Constant<String> nameConstant;

        StringRefConstant(ConstantKind<String> kind, int tag, Constant<String> nameConstant) {
            // The value is the referenced UTF8 string, so two such constants of one kind are equal
            // whenever their strings match.
            super(kind, nameConstant.getValue());
            this.tag = tag;
            this.nameConstant = nameConstant;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            builder.addIfNotExistsAndGetIndex(nameConstant);
        }

        @Override
        int getRepresentationByteCount() {
            // One tag byte plus a two-byte index.
            return 3;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context) {
            writer.writeByte(tag);
            // Valid only after putDependenciesIntoBuilder has added nameConstant to the same
            // builder.
            writer.writeShort(context.getIndexInternal(nameConstant));
        }
    }

    static class NameAndTypeConstant extends Constant<NameAndType> {
        private final int tag;
        private final Constant<String> nameConstant;
        private final Constant<String> typeConstant;

        NameAndTypeConstant(ConstantKind<NameAndType> kind, int tag, Constant<String> nameConstant, Constant<String> typeConstant) {
            // The value is built from the referenced strings, so equality ignores where those
            // strings sit in the pool.
            super(kind, new NameAndType(nameConstant.getValue(), typeConstant.getValue()));
            this.tag = tag;
            this.nameConstant = nameConstant;
            this.typeConstant = typeConstant;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            builder.addIfNotExistsAndGetIndex(nameConstant);
            builder.addIfNotExistsAndGetIndex(typeConstant);
        }

        @Override
        int getRepresentationByteCount() {
            // One tag byte plus two two-byte indices.
            return 5;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context) {
            writer.writeByte(tag);
            writer.writeShort(context.getIndexInternal(nameConstant));
            writer.writeShort(context.getIndexInternal(typeConstant));
        }
    }

    static class MemberReferenceConstant extends Constant<MemberReference> {
        private final int tag;
        private final Constant<String> classConstant;
        private final Constant<NameAndType> memberConstant;

        MemberReferenceConstant(ConstantKind<MemberReference> kind, int tag, Constant<String> classConstant, Constant<NameAndType> memberConstant) {
            super(kind, new MemberReference(classConstant.getValue(), memberConstant.getValue()));
            this.tag = tag;
            this.classConstant = classConstant;
            this.memberConstant = memberConstant;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            // Both referenced entries are registered so that writeTo can resolve their indices
            // afterwards.
            builder.addIfNotExistsAndGetIndex(classConstant);
            builder.addIfNotExistsAndGetIndex(memberConstant);
        }

        @Override
        int getRepresentationByteCount() {
            // One tag byte, then the class index and the name-and-type index, each two bytes.
            return 5;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context) {
            writer.writeByte(tag);
            writer.writeShort(context.getIndexInternal(classConstant));
            writer.writeShort(context.getIndexInternal(memberConstant));
        }
    }

    static class MethodHandleConstant extends Constant<MethodHandle> {
        private final int tag;

        MethodHandleConstant(
            ConstantKind<MethodHandle> kind,
            int tag, int refType,
            Constant<MemberReference> memberConstant)
        {
            // The member constant lives inside the MethodHandle value, and writeTo reads it back
            // from there with getMemberRef.
            super(kind, new MethodHandle(refType, memberConstant));
            this.tag = tag;
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            MethodHandle value = getValue();
            builder.addIfNotExistsAndGetIndex(value.getMemberRef());
        }

        @Override
        int getRepresentationByteCount() {
            // Tag byte, reference-kind byte and a two-byte member index: 1 + 1 + 2.
            return 4;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context) {
            MethodHandle value = getValue();
            writer.writeByte(tag);
            writer.writeByte(value.getRefType());
            writer.writeShort(context.getIndexInternal(value.getMemberRef()));
        }
    }

    static class DynamicInfoConstant extends Constant<DynamicInfo> {
        /**
         * No tag is stored, because this constant is never written out.
         */
        DynamicInfoConstant(ConstantKind<DynamicInfo> kind, int bootstrapMethodIndex, Constant<NameAndType> memberConstant) {
            super(kind, new DynamicInfo(bootstrapMethodIndex, memberConstant.getValue()));
        }

        @Override
        void putDependenciesIntoBuilder(ConstantPoolBuilder builder) throws PoolAccessException {
            // Signals through the checked PoolAccessException, so a builder copying a pool that
            // holds a dynamic constant fails with that exception.
            throw new PoolAccessException("Can't transfer DynamicInfo constant into another pool because migration of" +
                " bootstrap methods is not supported");
        }

        @Override
        int getRepresentationByteCount() {
            // Tag plus two two-byte fields; reported even though writeTo refuses to write.
            return 5;
        }

        @Override
        void writeTo(ByteArrayWriter writer, ConstantPoolBuilder context) {
            throw new UnsupportedOperationException("DynamicInfo constants are not writeable (using its writeTo method)" +
                " as they could not be migrated");
        }
    }
}
