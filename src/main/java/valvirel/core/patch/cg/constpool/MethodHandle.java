/*
 * Value of a method handle constant: the reference kind (1 to 9 when parsed) and the member
 * reference constant it points to.
 */
package valvirel.core.patch.cg.constpool;

public final class MethodHandle {
    final int refType;
    final Constant<MemberReference> memberRef;

    public MethodHandle(int refType, Constant<MemberReference> memberRef) {
        this.refType = refType;
        this.memberRef = memberRef;
    }

    public int getRefType() {
        return refType;
    }

    public Constant<MemberReference> getMemberRef() {
        return memberRef;
    }

    @Override
    public int hashCode() {
        // Hashes and compares the Constant object rather than its value, so equality here depends
        // on how Constant defines equals.
        return 31 * refType + memberRef.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MethodHandle)) {
            return false;
        }

        final var other = (MethodHandle) obj;
        return refType == other.refType && memberRef.equals(other.memberRef);
    }
}
