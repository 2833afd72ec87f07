package renlera.core;

/**
 * An exception that patch code raises in the patched code through its frame.
 */
public abstract class ArmrException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Subclasses must pass a cause; there is no constructor that takes only a message.
     */
    protected ArmrException(Throwable cause) {
        super(cause);
    }
}
