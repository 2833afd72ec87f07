/*
 * Value of a dynamic or invokedynamic constant: a bootstrap method index plus a name and type.
 * Value equality lets ConstantPoolBuilder find an equal existing entry.
 */
package valvirel.core.patch.cg.constpool;

public final class DynamicInfo {
    private final int bootstrapMethodIndex;
    private final NameAndType member;

    public DynamicInfo(int bootstrapMethodIndex, NameAndType member) {
        this.bootstrapMethodIndex = bootstrapMethodIndex;
        this.member = member;
    }

    public int getBootstrapMethodIndex() {
        return bootstrapMethodIndex;
    }

    public NameAndType getMember() {
        return member;
    }

    @Override
    public int hashCode() {
        // member must be non-null, because both hashCode and equals call into it.
        return 31 * bootstrapMethodIndex + member.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DynamicInfo)) {
            return false;
        }

        final var other = (DynamicInfo) obj;
        return bootstrapMethodIndex == other.bootstrapMethodIndex && member.equals(other.member);
    }
}
