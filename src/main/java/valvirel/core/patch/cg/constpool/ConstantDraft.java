/*
 * Holds a constant pool entry whose references are still raw pool indices, as read from the stream
 * before the pool is linked. Each subclass's link method resolves those indices against the pool,
 * expecting a given kind at each index, and builds the matching Constant subclass. Lookup failures
 * propagate as PoolAccessException. The mark and index fields record where the entry was read and
 * which pool slot it fills, and next lets drafts form a singly linked chain.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.Mark;

abstract class ConstantDraft<T> {
    final Mark mark;
    final int index;
    final ConstantKind<T> kind;
    ConstantDraft<T> next;

    ConstantDraft(Mark mark, int index, ConstantKind<T> kind) {
        this.mark = mark;
        this.index = index;
        this.kind = kind;
    }

    /**
     * The pool must already return linked constants for every index this draft refers to.
     */
    abstract Constant<T> link(ConstantPool pool) throws PoolAccessException;

    static final class StringRefDraft extends ConstantDraft<String> {
        private final int tag;
        private final int refIndex;

        StringRefDraft(Mark mark, int index, ConstantKind<String> kind, int tag, int refIndex) {
            super(mark, index, kind);
            this.tag = tag;
            this.refIndex = refIndex;
        }

        @Override
        Constant<String> link(ConstantPool pool) throws PoolAccessException {
            // refIndex must resolve to a UTF8 entry; its string becomes the value.
            return new Constant.StringRefConstant(kind, tag, pool.getConstant(Constants.UTF8, refIndex));
        }
    }

    static final class NameAndTypeDraft extends ConstantDraft<NameAndType> {
        private final int tag, nameIndex, descriptorIndex;

        NameAndTypeDraft(Mark mark, int index, ConstantKind<NameAndType> kind, int tag, int nameIndex, int descriptorIndex) {
            super(mark, index, kind);
            this.tag = tag;
            this.nameIndex = nameIndex;
            this.descriptorIndex = descriptorIndex;
        }

        @Override
        Constant<NameAndType> link(ConstantPool pool) throws PoolAccessException {
            // Both indices must resolve to UTF8 entries.
            Constant<String> name = pool.getConstant(Constants.UTF8, nameIndex);
            Constant<String> descriptor = pool.getConstant(Constants.UTF8, descriptorIndex);
            return new Constant.NameAndTypeConstant(kind, tag, name, descriptor);
        }
    }

    static final class MemberReferenceDraft extends ConstantDraft<MemberReference> {
        private final int tag, classIndex, memberIndex;

        MemberReferenceDraft(Mark mark, int index, ConstantKind<MemberReference> kind, int tag, int classIndex, int memberIndex) {
            super(mark, index, kind);
            this.tag = tag;
            this.classIndex = classIndex;
            this.memberIndex = memberIndex;
        }

        @Override
        Constant<MemberReference> link(ConstantPool pool) throws PoolAccessException {
            // The class index must resolve to a CLASS entry, whose value is a string.
            Constant<String> className = pool.getConstant(Constants.CLASS, classIndex);
            Constant<NameAndType> member = pool.getConstant(Constants.NAME_AND_TYPE, memberIndex);
            return new Constant.MemberReferenceConstant(kind, tag, className, member);
        }
    }

    static final class MethodHandleDraft extends ConstantDraft<MethodHandle> {
        private final int tag, refType, refIndex;

        MethodHandleDraft(Mark mark, int index, ConstantKind<MethodHandle> kind, int tag, int refType, int refIndex) {
            super(mark, index, kind);
            this.tag = tag;
            this.refType = refType;
            this.refIndex = refIndex;
        }

        @SuppressWarnings("unchecked")
        @Override
        Constant<MethodHandle> link(ConstantPool pool) throws PoolAccessException {
            // Fetched without a kind, because three different kinds are acceptable and are checked
            // next.
            Constant<?> member = pool.get(refIndex);
            if (member.getKind() != Constants.FIELD_REF
                && member.getKind() != Constants.METHOD_REF
                && member.getKind() != Constants.INTERFACE_METHOD_REF)
            {
                // The message names the kind actually found at that index.
                throw new PoolAccessException("Value's type at index " + refIndex
                    + " of " + member.getKind().getName() + " is not a member reference type");
            }
            // refType is passed on as read, without checking it against the member's kind.
            return new Constant.MethodHandleConstant(kind, tag, refType, (Constant<MemberReference>) member);
        }
    }

    static final class DynamicInfoDraft extends ConstantDraft<DynamicInfo> {
        /**
         * The bootstrap index stays a plain number; BootstrapMethodTable's validator checks it
         * against the table's size.
         */
        private final int bootstrapMethodIndex, memberIndex;

        DynamicInfoDraft(
            Mark mark,
            int index,
            ConstantKind<DynamicInfo> kind,
            int bootstrapMethodIndex,
            int memberIndex)
        {
            super(mark, index, kind);
            this.bootstrapMethodIndex = bootstrapMethodIndex;
            this.memberIndex = memberIndex;
        }

        @Override
        Constant<DynamicInfo> link(ConstantPool pool) throws PoolAccessException {
            // Only the name-and-type index is resolved against the pool.
            return new Constant.DynamicInfoConstant(
                kind,
                bootstrapMethodIndex,
                pool.getConstant(Constants.NAME_AND_TYPE, memberIndex));
        }
    }
}
