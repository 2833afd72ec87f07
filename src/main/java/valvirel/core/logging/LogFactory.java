/*
 * Gives the VMLog instance in debug mode, otherwise the discarding NoopLog.
 */
package valvirel.core.logging;

public class LogFactory {
    public static Log getLog(final boolean isDebug) {
        return isDebug ? VMLog.getInstance() : NoopLog.NOOP;
    }
}
