/*
 * Signals a failed pool lookup or slot allocation; during parsing, LinkingContext wraps it in a
 * FormatException.
 */
package valvirel.core.patch.cg.constpool;

import java.io.IOException;

public final class PoolAccessException extends IOException {
    private static final long serialVersionUID = 1L;

    public PoolAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public PoolAccessException(String message) {
        super(message);
    }
}
