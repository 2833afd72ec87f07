/*
 * A predicate over slash class names that chooses which loaded classes to redefine. On first
 * install it selects only the classes the new transformer targets. On a change it selects the
 * union of the old and new targets. This way, classes that lose all their patches are redefined
 * too and get their original bytecode back.
 */
package valvirel.core.patch.cg;

/**
 * Decides which loaded classes have to be redefined when a bytes transformer is installed or replaced.
 */
abstract class ClassReloadChecker {
    abstract boolean shouldRetransform(String slashClassName);

    static ClassReloadChecker forNewTransformer(final ClassBytesTransformer newBytesTransformer) {
        return new ClassReloadChecker() {
            @Override
            boolean shouldRetransform(String slashClassName) {
                return newBytesTransformer.canTransform(slashClassName);
            }
        };
    }

    static ClassReloadChecker forChangedTransformer(
            ClassBytesTransformer oldBytesTransformer,
            ClassBytesTransformer newBytesTransformer) {
        final ClassBytesTransformer oldBT = oldBytesTransformer;
        final ClassBytesTransformer newBT = newBytesTransformer;
        return new ClassReloadChecker() {
            @Override
            boolean shouldRetransform(String slashClassName) {
                // Example: if the old transformer targets A and the new one targets B, both are
                // redefined. A returns to its unpatched bytes and B receives its patches.
                return oldBT.canTransform(slashClassName) || newBT.canTransform(slashClassName);
            }
        };
    }
}
