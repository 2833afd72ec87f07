package valvirel.core.agent;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.utils.ClassSlashName;

/**
 * Lets class loaders that override loadClass resolve the trampoline classes: their loadClass
 * methods first pass the requested name to the static loadClass(String) of the trampoline class
 * given here, and return its result when it is not null.
 */
public final class LoadClassConsumerFactory extends MethodConsumerFactory {

    private static final String LOAD_CLASS_NAME = "loadClass";
    /**
     * Both overloads take the name as their first parameter, so it is local 1 in either.
     */
    private static final String[] LOAD_CLASS_DESCS = {
            "(Ljava/lang/String;)Ljava/lang/Class;",
            "(Ljava/lang/String;Z)Ljava/lang/Class;"};
    private static final String TRAMPOLINE_DESC = "(Ljava/lang/String;)Ljava/lang/Class;";

    /**
     * The agent's and the JDK's own loaders already find the trampolines through the bootstrap
     * loader.
     */
    private static final String[] EXCLUDED_PREFIXES = {"valvirel/", "java/", "jdk/", "sun/"};

    private final ClassSlashName trampolineSlashName;

    public LoadClassConsumerFactory(Class<?> loadClassTrampolineClass) {
        trampolineSlashName = ClassSlashName.of(loadClassTrampolineClass);
    }

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor visitor) {
        if (!shouldProcess(visitor.getClassFileInfo())) {
            return null;
        }
        return new LoadClassConsumer(visitor, trampolineSlashName);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo file) {
        String slashName = file.getName();
        if (file.isInterface()) {
            return false;
        }
        for (String prefix : EXCLUDED_PREFIXES) {
            if (slashName.startsWith(prefix)) {
                return false;
            }
        }
        // Only a class whose own class file declares one of the two loadClass methods is
        // processed.
        for (String desc : LOAD_CLASS_DESCS) {
            if (file.hasMethod(LOAD_CLASS_NAME, desc)) {
                return true;
            }
        }
        return false;
    }

    static boolean isLoadClass(int access, String name, String desc) {
        // A static loadClass is skipped: local 1 would not be its name parameter, which there is
        // local 0.
        if ((access & Opcodes.ACC_STATIC) != 0 || !LOAD_CLASS_NAME.equals(name)) {
            return false;
        }
        for (String loadClassDesc : LOAD_CLASS_DESCS) {
            if (loadClassDesc.equals(desc)) {
                return true;
            }
        }
        return false;
    }

    static final class LoadClassConsumer extends MethodConsumer implements Opcodes {

        private final ClassSlashName trampolineSlashName;
        private boolean isLoadClass;

        LoadClassConsumer(RecompilerClassVisitor visitor, ClassSlashName trampolineSlashName) {
            super(visitor);
            this.trampolineSlashName = trampolineSlashName;
        }

        @Override
        public boolean consumeMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            super.consumeMethod(access, name, descriptor, signature, exceptions);
            // This is recorded per method and read by consumeCode for the same method. Returning
            // false leaves the method header as it is.
            isLoadClass = isLoadClass(access, name, descriptor);
            return false;
        }

        /**
         * Injects at the start of the body:
         * <pre>
         *   Class c = trampoline.loadClass(name);
         *   if (c != null) return c;
         * </pre>
         * The rest of the body follows unchanged.
         */
        @Override
        public boolean consumeCode() {
            if (!isLoadClass) {
                return false;
            }
            MethodInjector injector = getInjector();
            // Two slots are needed: the class returned by the trampoline and its DUP copy.
            injector.allocTempStack(2);
            // Local 0 is this and local 1 is the requested name.
            injector.injectVarInsn(ALOAD, 1);
            injector.visitMethodInsn(INVOKESTATIC, trampolineSlashName.slashName, LOAD_CLASS_NAME, TRAMPOLINE_DESC, false);
            // The frame after the null test holds the class on the stack, as it is now.
            injector.saveFrame();
            // One copy is consumed by IFNULL and the other is returned.
            injector.visitInsn(DUP);
            Label notFound = new Label();
            injector.visitJumpInsn(IFNULL, notFound);
            injector.visitInsn(ARETURN);
            injector.visitSavedFrame(notFound);
            // On the null path the remaining copy is popped, so the original body starts with an
            // empty stack, as it expects.
            injector.visitInsn(POP);
            // Returns false so the original body is still emitted after the injected block.
            return false;
        }
    }
}
