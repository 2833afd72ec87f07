/*
 * Attaches an UncatchableThrowablesConsumer to any class visitor it is asked for, and reports only
 * non-interface classes as needing processing.
 */
package valvirel.core.recompiler;

public final class UncatchableThrowableConsumerFactory extends MethodConsumerFactory {

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor classVisitor) {
        return new UncatchableThrowablesConsumer(classVisitor);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFileInfo) {
        return !classFileInfo.isInterface();
    }
}
