/*
 * Shared kind instances, one per constant pool entry type. ConstantPool compares kinds by
 * identity, so code must use these fields rather than new ConstantKind objects. Each type
 * parameter is the value ConstantPool.get returns for that kind: a String for utf-8 and name-based
 * entries, a ByteSequence for numbers, and structured objects for references.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.ByteSequence;

public final class Constants {
    public final static ConstantKind<String> UTF8 = new ConstantKind<>("utf-8");
    public final static ConstantKind<ByteSequence> INTEGER = new ConstantKind<>("integer");
    public final static ConstantKind<ByteSequence> FLOAT = new ConstantKind<>("float");
    public final static ConstantKind<ByteSequence> LONG = new ConstantKind<>("long");
    public final static ConstantKind<ByteSequence> DOUBLE = new ConstantKind<>("double");
    /**
     * Class, string, method type, module and package all yield a String and are parsed through the
     * same string-reference draft.
     */
    public final static ConstantKind<String> CLASS = new ConstantKind<>("class");
    public final static ConstantKind<String> STRING = new ConstantKind<>("string");
    public final static ConstantKind<MemberReference> FIELD_REF = new ConstantKind<>("field reference");
    public final static ConstantKind<MemberReference> METHOD_REF = new ConstantKind<>("method reference");
    public final static ConstantKind<MemberReference> INTERFACE_METHOD_REF = new ConstantKind<>("interface method reference");
    public final static ConstantKind<NameAndType> NAME_AND_TYPE = new ConstantKind<>("name and type");
    public final static ConstantKind<MethodHandle> METHOD_HANDLE = new ConstantKind<>("method handle");
    public final static ConstantKind<String> METHOD_TYPE = new ConstantKind<>("method type");
    public final static ConstantKind<DynamicInfo> DYNAMIC_INFO = new ConstantKind<>("dynamic info");
    public final static ConstantKind<DynamicInfo> INVOKE_DYNAMIC_INFO = new ConstantKind<>("invokedynamic info");
    public final static ConstantKind<String> MODULE = new ConstantKind<>("module");
    public final static ConstantKind<String> PACKAGE = new ConstantKind<>("package");
}
