/*
 * Pairs a member name with a JVM descriptor and serves as a mutable lookup key. equals and
 * hashCode depend only on those two strings, and set() lets one instance be reused for repeated
 * lookups. Instances can also be chained through nextMember into a singly linked list. getMember
 * and hasMember search that list, and toArray flattens it.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;

/**
 * Holds a member name and descriptor.
 * <p>
 * Provides retrieval/lookup/comparison methods.
 */
public final class MemberInfo {

    /* package private */ static MemberInfo[] toArray(MemberInfo mi, final int size) {

        // Follows size links starting at mi, storing each element and cutting its link, so the
        // array elements no longer point to each other. The chain must hold at least size
        // elements.
        MemberInfo[] mis = new MemberInfo[size];
        if (size > 0) {
            MemberInfo nextInfo;
            for (int i = 0; i < size; i++) {
                nextInfo = mi.getNextMember();
                mis[i] = mi.setNextMember(null);
                mi = nextInfo;
            }
        }

        return mis;
    }

    private static String getMethodDescriptor(Method method) {

        return Type.getMethodDescriptor(method);
    }

    private String name;
    private String descriptor;
    // linked member
    private MemberInfo nextMember;

    public MemberInfo() {}

    public MemberInfo(String name, String descriptor) {
        set(name, descriptor);
    }

    /* package private */ MemberInfo set(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;

        return this;
    }

    public MemberInfo set(Method method) {

        return set(method.getName(), getMethodDescriptor(method));
    }

    /* package private */ MemberInfo set(String name, Class clazz) {

        return set(name, Type.getDescriptor(clazz));
    }

    /* package private */ MemberInfo set(String name, Class[] paramTypes, Class retType) {
        // Builds a method descriptor from classes. For example, parameters {int.class,
        // String.class} with void.class give "(ILjava/lang/String;)V".
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (Class paramType : paramTypes) {
            sb.append(Type.getDescriptor(paramType));
        }
        sb.append(')');
        sb.append(Type.getDescriptor(retType));

        return set(name, sb.toString());
    }

    /* package private */ MemberInfo setConstructor(Class[] paramTypes) {
        return set("<init>", paramTypes, void.class);
    }

    /* package private */ String getName() {
        return name;
    }

    /* package private */ String getDescriptor() { return descriptor; }

    @Override
    public int hashCode() {

        // A member with a null name or descriptor hashes to 0. It is also never equal to anything,
        // not even itself.
        return (name != null && descriptor != null) ? name.hashCode() + descriptor.hashCode() : 0;
    }

    @Override
    public boolean equals(Object memberInfo) {

        return (name != null && descriptor != null && memberInfo instanceof MemberInfo) ?
               ((MemberInfo) memberInfo).equals(name, descriptor) :
               false;
    }

    /* package private */ boolean equals(String name, String descriptor) {

        return (this.name != null && this.descriptor != null && this.name.equals(name) && this.descriptor.equals(descriptor));
    }

    @Override
    public String toString() {
        if (name == null && descriptor == null) {
            return "null:null";
        }

        StringBuilder sb = new StringBuilder(name.length() + descriptor.length() + 1);
        appendToImpl(sb, name, descriptor);

        return sb.toString();
    }

    private static void appendToImpl(StringBuilder sb, String name, String descriptor) {

        sb.append(name);
        // Field descriptors get a colon separator and method descriptors do not. For example, "x"
        // with "I" prints "x:I", while "run" with "()V" prints "run()V".
        if (descriptor.charAt(0) != '(') {
            sb.append(':');
        }
        sb.append(descriptor);
    }

    @Override
    public MemberInfo clone() {

        // The copy takes the name and descriptor only and has no nextMember link.
        return new MemberInfo(this.name, this.descriptor);
    }

    /* package private */ MemberInfo getNextMember() {
        return nextMember;
    }

    /* package private */ MemberInfo setNextMember(MemberInfo nextMember) {
        this.nextMember = nextMember;

        return this;
    }

    /**
     * Searching in chain starting by *this* element.
     *
     * @param memberInfo element to match against the chained elements
     *
     * @return the first matching element in chain, possibly *this*
     */
    /* package private */ MemberInfo getMember(MemberInfo memberInfo) {
        return getMember(memberInfo.name, memberInfo.descriptor);
    }

    /* package private */ boolean hasMember(MemberInfo memberInfo) {

        return getMember(memberInfo) != null;
    }

    /**
     * The search starts at this element and follows nextMember links until it finds a match or
     * reaches the end of the chain. With no match, a cyclic chain would never end the loop.
     */
    private MemberInfo getMember(String name, String descriptor) {
        MemberInfo mi = this;
        do {
            if (mi.equals(name, descriptor)) {
                return mi;
            }

            mi = mi.nextMember;
        } while (mi != null);

        return null;
    }

    /* package private */ boolean hasMember(String name, String descriptor) {

        return getMember(name, descriptor) != null;
    }
}
