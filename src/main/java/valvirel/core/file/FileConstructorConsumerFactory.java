/*
 * Decides for each class file whether to rewrite it and, if so, builds a FileConstructorConsumer
 * tied to one trampoline class. shouldProcess skips classes under valvirel/ and the watched file
 * classes themselves, then scans method references in the constant pool for a watched constructor;
 * getMethodConsumerFor relies on that check and returns null otherwise.
 */
package valvirel.core.file;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.utils.ClassSlashName;

/**
 * Creates {@link FileConstructorConsumer} instances for classes that call one of the watched file I/O constructors.
 */
public final class FileConstructorConsumerFactory extends MethodConsumerFactory {

    private final ClassSlashName trampolineSlashName;

    public FileConstructorConsumerFactory(final Class<?> trampolineClass) {
        // Resolved once and shared by every consumer this factory creates.
        trampolineSlashName = ClassSlashName.of(trampolineClass);
    }

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor visitor) {
        if(!shouldProcess(visitor.getClassFileInfo())) return null;
        return new FileConstructorConsumer(visitor, trampolineSlashName);
    }

    @Override
    public boolean shouldProcess(final ClassFileInfo file) {
        final String slashName = file.getName();
        if (slashName.startsWith("valvirel/") ||
            FileConstructorConsumer.isTargetClass(slashName))
                return false;

        // scan the constant pool for references to a watched constructor
        final int count = file.getConstantPoolCount();
        // Constant pool entries run from index 1 to count - 1, since index 0 is unused.
        for (int i = 1; i < count; ++i) {
            final String name = file.getMethodrefName(i);
            if (name == null || !name.equals("<init>")) continue;

            final String className = file.getMethodrefClass(i);
            if (className == null) continue;
            if (!FileConstructorConsumer.isTargetClass(className)) continue;

            final String desc = file.getMethodrefDescriptor(i);
            // Full match on class and descriptor: FileOutputStream with (Ljava/lang/String;Z)V
            // passes, with (Ljava/io/FileDescriptor;)V does not.
            if (FileConstructorConsumer.isTargetConstructor(className,  desc)) {
                return true;
            }
        }
        return false;
    }
}
