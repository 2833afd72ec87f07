package renlera.java;

import renlera.core.ArmrException;

/**
 * Carries a Java throwable to be raised in the patched code.
 */
public final class JavaException extends ArmrException {
    private static final long serialVersionUID = 1L;

    public JavaException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Gives back the wrapped throwable by way of getCause.
     */
    public Throwable toThrowable() {
        return getCause();
    }
}
