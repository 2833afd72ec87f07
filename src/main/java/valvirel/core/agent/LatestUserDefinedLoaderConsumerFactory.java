/*
 * Rewrites classes outside the agent's package that call latestUserDefinedLoader on either VM
 * class. shouldProcess scans the constant pool for a matching method ref, so only those classes
 * get a LatestUserDefinedLoaderConsumer. The consumer then appends a trampoline call after each
 * matching static call. isLatestUserDefinedLoader is the one test that both steps share, so the
 * scan and the rewrite always agree on what counts as a match.
 */
package valvirel.core.agent;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;
import valvirel.core.utils.ClassSlashName;

/**
 * Passes the loader that VM.latestUserDefinedLoader returns through
 * LatestUserDefinedLoaderTrampoline.latestUserDefinedLoader, which hands back the loader the
 * caller goes on with.
 */
public final class LatestUserDefinedLoaderConsumerFactory extends MethodConsumerFactory {

    /**
     * The class holding latestUserDefinedLoader up to Java 8 and from Java 9 on.
     */
    private static final String[] VM_CLASSES = {"sun/misc/VM", "jdk/internal/misc/VM"};
    private static final String LOADER_NAME = "latestUserDefinedLoader";
    private static final String LOADER_DESC = "()Ljava/lang/ClassLoader;";
    private static final String TRAMPOLINE_DESC = "(Ljava/lang/ClassLoader;)Ljava/lang/ClassLoader;";
    /**
     * The trampoline method reuses the name latestUserDefinedLoader but takes a loader and returns
     * one, as TRAMPOLINE_DESC states.
     */
    private static final String TRAMPOLINE_SLASH_NAME = ClassSlashName.convert(LatestUserDefinedLoaderTrampoline.class);

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor visitor) {
        if (!shouldProcess(visitor.getClassFileInfo())) {
            return null;
        }
        return new LatestUserDefinedLoaderConsumer(visitor);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo file) {
        if (file.getName().startsWith("valvirel/")) {
            return false;
        }
        // Constant pool entries start at index 1; entries that are not method refs give null.
        int count = file.getConstantPoolCount();
        for (int i = 1; i < count; i++) {
            if (isLatestUserDefinedLoader(file.getMethodrefClass(i), file.getMethodrefName(i), file.getMethodrefDescriptor(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean isLatestUserDefinedLoader(String owner, String name, String desc) {
        // Name and descriptor are checked first. A null from a constant pool entry that is not a
        // method ref simply fails equals here, since the constants are the receivers.
        if (!LOADER_NAME.equals(name) || !LOADER_DESC.equals(desc)) {
            return false;
        }
        for (String vmClass : VM_CLASSES) {
            if (vmClass.equals(owner)) {
                return true;
            }
        }
        return false;
    }

    static final class LatestUserDefinedLoaderConsumer extends MethodConsumer implements Opcodes {

        LatestUserDefinedLoaderConsumer(RecompilerClassVisitor visitor) {
            super(visitor);
        }

        @Override
        public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // Only INVOKESTATIC is rewritten; any other instruction, matching or not, is passed on
            // unchanged by returning false.
            if (opcode != INVOKESTATIC || !isLatestUserDefinedLoader(owner, name, desc)) {
                return false;
            }
            // The original call stays; its result is the trampoline's argument.
            getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
            // The VM call pushes a loader, and this call pops it and pushes its replacement, so
            // the stack depth seen by the following code is unchanged.
            getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE_SLASH_NAME, LOADER_NAME, TRAMPOLINE_DESC, false);
            return true;
        }
    }
}
