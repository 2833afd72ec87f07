/*
 * Value of field, method and interface method reference constants: the owning class name and the
 * member's name and type. Two references are equal only if both parts are equal, and neither part
 * may be null because hashCode calls into both.
 */
package valvirel.core.patch.cg.constpool;

public final class MemberReference {
    private final String className;
    private final NameAndType member;

    public MemberReference(String className, NameAndType member) {
        this.className = className;
        this.member = member;
    }

    public String getClassName() {
        return className;
    }

    public NameAndType getMember() {
        return member;
    }

    @Override
    public int hashCode() {
        return 31 * className.hashCode() + member.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MemberReference)) {
            return false;
        }

        final var other = (MemberReference) obj;
        return className.equals(other.className) && member.equals(other.member);
    }
}
