package valvirel.core.file;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.utils.ClassSlashName;

/*
 * Before each call of one of the listed file constructors, duplicates the constructor arguments on the stack and
 * passes the copies to a static trampoline method named after the constructed class, with the constructor's
 * descriptor. The original constructor call stays in place after it.
 */
final class FileConstructorConsumer extends MethodConsumer implements Opcodes {

    /**
     * Contains the list of constructors to be considered in the code.
     */
    private static final String[] FILE_CONSTRUCTORS = {
        "java/io/FileInputStream.<init>(Ljava/lang/String;)V",
        "java/io/FileInputStream.<init>(Ljava/io/File;)V",
        "java/io/FileOutputStream.<init>(Ljava/lang/String;)V",
        "java/io/FileOutputStream.<init>(Ljava/lang/String;Z)V",
        "java/io/FileOutputStream.<init>(Ljava/io/File;)V",
        "java/io/FileOutputStream.<init>(Ljava/io/File;Z)V",
        "java/io/RandomAccessFile.<init>(Ljava/lang/String;Ljava/lang/String;)V",
        "java/io/RandomAccessFile.<init>(Ljava/io/File;Ljava/lang/String;)V"
    };

    private final ClassSlashName trampolineSlashName;

    FileConstructorConsumer(final RecompilerClassVisitor visitor, final ClassSlashName trampolineName) {
        super(visitor);
        this.trampolineSlashName = trampolineName;
    }

    static boolean isTargetClass(final String slashName) {
        return isTargetConstructor(slashName, null);
    }

    static boolean isTargetConstructor(final String slashName, final String descriptor) {
        if (slashName == null) return false;
        for (final String con : FILE_CONSTRUCTORS) {
            final int length = slashName.length();
            // This matches the whole class name, not just a prefix: "java/io/File" is a prefix of
            // "java/io/FileInputStream...", but the next character there is 'I', not '.'.
            if (con.startsWith(slashName) && con.charAt(length) == '.') {
                if (descriptor == null) return true;
                // 7 is the length of ".<init>"
                if (con.regionMatches(length + 7, descriptor, 0, descriptor.length())) return true;
            }
        }
        return false;
    }

    @Override
    public boolean consumeMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean itf) {
        if("<init>".equals(name) && isTargetConstructor(owner, desc)) {
            injectTrampolineBlock(owner, name, desc);
        }
        // Returns false so the original constructor call is still emitted after the injected
        // block.
        return false;
    }

    private void injectTrampolineBlock(final String owner, final String name, final String desc) {
        // argument slots of the constructor, without the receiver
        final int totalSlots = (Type.getArgumentsAndReturnSizes(desc) >> 2) - 1;
        getInjector().allocTempStack(totalSlots);
        if(totalSlots == 1) {
            // With a single slot on top of the stack, DUP copies it. With two slots, DUP2 copies
            // both. Longer argument lists are not handled here.
            getInjector().visitInsn(DUP);
        } else if(totalSlots == 2) {
            getInjector().visitInsn(DUP2);
        } else {
            BuiltInSelfTest.RECOMPILER.fail("not done yet");
        }

        // The trampoline method is named after the owner with '/' replaced by '_', for example
        // java_io_FileOutputStream. It uses the same descriptor, so it takes the copied arguments
        // and returns void.
        getInjector().visitMethodInsn(INVOKESTATIC, trampolineSlashName.slashName, owner.replace('/','_'), desc, false);
    }
}
