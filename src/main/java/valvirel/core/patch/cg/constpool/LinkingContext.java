/*
 * Holds the state shared by the two parsing passes: the pool's slot array and one draft queue per
 * reference shape. link resolves the queues in a fixed order. The order matters because later
 * queues hold entries that refer to entries in earlier ones, such as a member reference pointing
 * to a name-and-type.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.FormatException;

class LinkingContext {
    final Constant<?>[] constants;

    final DraftQueue<String> stringRefs = new DraftQueue<>();
    final DraftQueue<NameAndType> nameAndTypeRefs = new DraftQueue<>();
    final DraftQueue<MemberReference> memberRefs = new DraftQueue<>();
    final DraftQueue<MethodHandle> methodHandles = new DraftQueue<>();
    final DraftQueue<DynamicInfo> dynamicInfoDrafts = new DraftQueue<>();

    LinkingContext(Constant<?>[] constants) {
        this.constants = constants;
    }

    void link(ConstantPool pool) throws FormatException {
        link(stringRefs, pool);
        link(nameAndTypeRefs, pool);
        link(memberRefs, pool);
        link(methodHandles, pool);
        link(dynamicInfoDrafts, pool);
    }

    private <T> void link(DraftQueue<T> queue, ConstantPool pool) throws FormatException {
        for (var current = queue.getFirst(); current != null; current = current.next) {
            try {
                // Overwrites the placeholder in the array the pool also reads from.
                constants[current.index] = current.link(pool);
            }
            catch (PoolAccessException exception) {
                // Lookup errors become format errors marked at the draft's entry.
                throw new FormatException(current.mark, "Invalid constant pool item of type " + current.kind.getName(), exception);
            }
        }
    }
}
