package valvirel.core.agent;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.ReflectTrampoline;

/**
 * Routes the calls of Method.invoke through ReflectTrampoline.invoke, which takes the method, the
 * receiver and the arguments as they lie on the stack.
 */
public final class ReflectConsumerFactory extends MethodConsumerFactory {

    private static final String METHOD_CLASS = "java/lang/reflect/Method";
    private static final String INVOKE_NAME = "invoke";
    private static final String INVOKE_DESC = "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
    /**
     * The trampoline is static and takes the Method first. The Method, the receiver and the
     * argument array left for the invokevirtual therefore fit its parameters in the same order.
     */
    private static final String TRAMPOLINE_DESC = "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";

    /**
     * The agent's classes and the JDK's reflection and method handle implementations keep their
     * calls, so the trampoline never calls back into itself.
     */
    private static final String[] EXCLUDED_PREFIXES = {
            "valvirel/",
            "java/lang/reflect/",
            "java/lang/invoke/",
            "jdk/internal/reflect/",
            "sun/reflect/"};

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor visitor) {
        if (!shouldProcess(visitor.getClassFileInfo())) {
            return null;
        }
        return new ReflectConsumer(visitor);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo file) {
        String slashName = file.getName();
        for (String prefix : EXCLUDED_PREFIXES) {
            if (slashName.startsWith(prefix)) {
                return false;
            }
        }
        // Constant pool entries start at index 1; entries that are not method refs give null.
        int count = file.getConstantPoolCount();
        // Only a class whose constant pool refers to Method.invoke is rewritten. The others are
        // not processed.
        for (int i = 1; i < count; i++) {
            if (isInvoke(file.getMethodrefClass(i), file.getMethodrefName(i), file.getMethodrefDescriptor(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean isInvoke(String owner, String name, String desc) {
        return METHOD_CLASS.equals(owner) && INVOKE_NAME.equals(name) && INVOKE_DESC.equals(desc);
    }

    static final class ReflectConsumer extends MethodConsumer implements Opcodes {

        ReflectConsumer(RecompilerClassVisitor visitor) {
            super(visitor);
        }

        @Override
        public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // Only an invokevirtual of Method.invoke with exactly this descriptor is replaced;
            // anything else is not consumed.
            if (opcode != INVOKEVIRTUAL || !isInvoke(owner, name, desc)) {
                return false;
            }
            // Three values are taken and one Object is pushed, as for the original call, so the
            // stack around the call site is unchanged.
            getInjector().visitMethodInsn(INVOKESTATIC, ReflectTrampoline.SLASH_NAME, INVOKE_NAME, TRAMPOLINE_DESC, false);
            return true;
        }
    }
}
