/*
 * Base class whose constructor checks that a bootstrap-loaded class directly extends it in the
 * subclass chain. It also provides a null check that throws a NullPointerException with this
 * class's frames trimmed from the stack trace.
 */
package valvirel.core.trampolines;

/**
 * Trampoline root class. Requires that some class in a subclass's hierarchy extends this class
 * directly and is loaded by the bootstrap class loader.
 */
public abstract class BootstrapTrampoline {
    protected BootstrapTrampoline() {
        this(true);
    }

    /**
     * Passing false skips the hierarchy check, and only code in this package can reach this
     * constructor.
     */
    BootstrapTrampoline(boolean shouldVerifyClassLoadingHierarchy) {
        if (shouldVerifyClassLoadingHierarchy) verifyClassLoadingHierarchy();
    }

    private void verifyClassLoadingHierarchy() {
        // Walks up from the runtime class; a null class loader marks the bootstrap loader.
        // Reaching Object without finding a qualifying direct subclass throws InternalError.
        for (Class clazz = getClass(); ; clazz = clazz.getSuperclass()) {
            if (clazz.getSuperclass() == BootstrapTrampoline.class
                    && clazz.getClassLoader() == null) {
                break; // done
            }
            if (clazz == Object.class) throw new InternalError();
        }
    }

    public static void nullCheck(Object value) {
        if (value == null) throwNullPointerException();
    }

    private static void throwNullPointerException() {
        NullPointerException npe = new NullPointerException();
        StackTraceElement[] trace = npe.getStackTrace();
        // Skips the leading frames of this class, such as nullCheck and this method, so the trace
        // starts at nullCheck's caller. If every frame belongs to this class, the exception is
        // thrown untrimmed.
        for (int i = 0; i < trace.length; i++) {
            String className = trace[i].getClassName();
            if (!className.equals(BootstrapTrampoline.class.getName())) {
                StackTraceElement[] clean = new StackTraceElement[trace.length - i];
                System.arraycopy(trace, i, clean, 0, clean.length);
                npe.setStackTrace(clean);
                throw npe;
            }
        }
        throw npe;
    }
}
