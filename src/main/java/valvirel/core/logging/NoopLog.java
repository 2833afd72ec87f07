/*
 * Log that discards every message; the private constructor leaves NOOP as the shared instance.
 */
package valvirel.core.logging;

public class NoopLog implements Log {
    public static final Log NOOP = new NoopLog();
    private NoopLog() {
    }
    @Override public void log(LogLevel level, LogCategory logCategory, Throwable error) {
    }
    @Override public void log(LogLevel level, LogCategory logCategory, String message) {
    }
}
