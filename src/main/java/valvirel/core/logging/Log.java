/*
 * Logging sink taking a level, a category, and either a throwable or text.
 */
package valvirel.core.logging;

public interface Log {

    void log(LogLevel level, LogCategory category, Throwable error);
    void log(LogLevel level, LogCategory category, String message);

}
