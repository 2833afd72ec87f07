package valvirel.core.recompiler;

/**
 * A factory creates one consumer per class visitor and decides up front whether a class needs
 * visiting.
 */
public abstract class MethodConsumerFactory {

    public abstract MethodConsumer getMethodConsumerFor(RecompilerClassVisitor cv);

    /** Whether the class file needs processing by this factory's consumers. */
    public abstract boolean shouldProcess(ClassFileInfo file);
}
