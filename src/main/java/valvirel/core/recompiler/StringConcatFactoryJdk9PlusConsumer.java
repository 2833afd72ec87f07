package valvirel.core.recompiler;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/**
 * Rewrites invokedynamic string concatenation so that its call sites bootstrap through the
 * trampoline's makeConcatWithConstants and makeConcat instead of StringConcatFactory's; the
 * trampoline methods have the same names and descriptors, so only the owner changes.
 */
final class StringConcatFactoryJdk9PlusConsumer extends MethodConsumer implements Opcodes {

    private static final String STRING_CONCAT_FACTORY = "java/lang/invoke/StringConcatFactory";

    private static final String TRAMPOLINE_CLASS_NAME = StringConcatFactoryTrampoline.class.getName().replace('.', '/');

    StringConcatFactoryJdk9PlusConsumer(RecompilerClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        // Only static bootstrap handles owned by StringConcatFactory qualify. Returning false
        // leaves the instruction unconsumed.
        if (bsm.getTag() != H_INVOKESTATIC || !STRING_CONCAT_FACTORY.equals(bsm.getOwner())) {
            return false;
        }
        if (!"makeConcatWithConstants".equals(bsm.getName()) && !"makeConcat".equals(bsm.getName())) {
            return false;
        }
        // The bootstrap arguments, including the recipe of makeConcatWithConstants, pass through
        // unchanged because the descriptors match. The owner is a class, not an interface.
        Handle trampolineBsm = new Handle(H_INVOKESTATIC, TRAMPOLINE_CLASS_NAME, bsm.getName(), bsm.getDesc(), false);
        getInjector().visitInvokeDynamicInsn(name, desc, trampolineBsm, bsmArgs);
        return true;
    }
}
