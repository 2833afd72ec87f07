/*
 * Names a hook method by class, method name and descriptor. The constructor checks all three and
 * accepts only classes under valvirel/core/trampolines. hasTagDescriptor tells whether a hook's
 * parameters begin with a tag. Trampoline classes take the tag as Object and any other class takes
 * it as the Tag type.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.Type;

import valvirel.core.utils.ClassName;

abstract class Hook {

    private static final String UNTYPED_TAG      = "java/lang/Object";
    private static final String TYPED_TAG_DESC   = "(L" + Tag.SLASH_NAME + ";L";
    private static final String UNTYPED_TAG_DESC = "(Ljava/lang/Object;L";
    protected static final String CLASS_ARG_DESC = "Ljava/lang/Class;";

    static boolean hasTagDescriptor(final String hookClass, final String desc) {

        // For example, "(Ljava/lang/Object;Ljava/lang/String;)V" matches, while
        // "(Ljava/lang/Object;I)V" does not, because the next parameter must be a reference type.
        if (hookClass.startsWith("valvirel/core/trampolines")) {
            return desc.startsWith(UNTYPED_TAG_DESC);
        }
        else {
            return desc.startsWith(Hook.TYPED_TAG_DESC);
        }
    }

    static boolean hasTagDescriptor(final String hookClass, final Type descType) {

        // This form compares the internal name of a single type rather than a method descriptor.
        final String internalName = descType.getInternalName();

        if (hookClass.startsWith("valvirel/core/trampolines")) {
            return internalName.startsWith(UNTYPED_TAG);
        }
        else {
            return internalName.startsWith(Tag.SLASH_NAME);
        }
    }

    protected final ClassName hookClassName;

    private final String hookMethod;
    private final String hookDescriptor;

    Hook(final String hookClass, final String hookMethod, final String hookDescriptor) {

        if (hookMethod == null || hookDescriptor == null) {
            throw RecompilerError.invalidState("incomplete name and/or descriptor");
        }

        this.hookClassName = ClassName.fromSlashName(hookClass);

        // Any class outside this prefix fails at construction, as a null method name or descriptor
        // does above.
        if (hookClassName.getSlashName().startsWith("valvirel/core/trampolines")) {
            this.hookMethod = hookMethod;
            this.hookDescriptor = hookDescriptor;
        }
        else {
            throw RecompilerError.invalidState("illegal hook class '" + hookClass + '.' + hookMethod + hookDescriptor + '\'');
        }
    }

    public final ClassName getHookClassName() {
        return hookClassName;
    }

    public String getHookMethod() {
        return hookMethod;
    }

    public String getHookDescriptor() {
        return hookDescriptor;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + hookClassName.getDotName() + '.' + getHookMethod() +
                getHookDescriptor();
    }

}
