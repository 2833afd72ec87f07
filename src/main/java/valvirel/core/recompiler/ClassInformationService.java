package valvirel.core.recompiler;

/**
 * Reports loaded classes, their class file bytes and whether a class is VM-anonymous or a magic
 * accessor.
 */
public interface ClassInformationService {
    Class<?>[] getAllLoadedClasses();

    ClassFileInfo getBytecodeForClass(Class<?> cl);

    /**
     * Does the specified class represent a VM anonymous class?
     */
    boolean isVMAnonymousClass(Class<?> cl);

    /**
     * Does the specified class represent a magic accessor class?
     */
    boolean isMagicAccessorClass(Class<?> cl);
}
