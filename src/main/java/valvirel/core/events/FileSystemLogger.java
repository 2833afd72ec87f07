/*
 * Writes header and message pairs through Log4J after flattening each message onto one line.
 * create returns the no-op logger whenever either the configuration or the Log4J instance is null,
 * so callers need no null checks of their own.
 */
package valvirel.core.events;

import valvirel.core.utils.StringUtils;

public abstract class FileSystemLogger {

  private static final char CONTROL_REPLACEMENT = '_';

  private static final String NEW_LINE_REPLACEMENT_UNIX = "\\n";
  private static final String NEW_LINE_REPLACEMENT_DOS = "\\r\\n";
  private static final String TAB_REPLACEMENT = "\\t";

  public static final FileSystemLogger NOOP = new FileSystemLogger() {
    @Override
    public void log(String syslogHeader, String readableHeader) {
    }
  };

  public static FileSystemLogger create(LogConfig logConfig, Log4J logger) {
    if (logConfig == null || logger == null) {
      return FileSystemLogger.NOOP;
    }

    return new DefaultFileSystemLogger(logConfig, logger);
  }

  private static final class DefaultFileSystemLogger extends FileSystemLogger {

    private final LogConfig logConfig;
    private final Log4J logger;

    private DefaultFileSystemLogger(LogConfig logConfig, Log4J logger) {
      this.logConfig = logConfig;
      this.logger = logger;
    }

    @Override
    synchronized public void log(String header, String message) {
      logger.log(logConfig, header, sanitize(message));
    }
  }

  public abstract void log(String header, String message);

  /**
   * Turns line breaks and tabs into visible backslash sequences, so "a\r\nb" becomes the text
   * a\r\nb. It then replaces every remaining control character with '_'. CRLF is replaced before
   * LF: in the other order the LF inside CRLF would be escaped alone, and the leftover carriage
   * return would become '_'. A null message passes through as null.
   */
  static String sanitize(String message) {
    if (message == null) {
      return null;
    }

    message = message.
            replace("\r\n", NEW_LINE_REPLACEMENT_DOS).
            replace("\n", NEW_LINE_REPLACEMENT_UNIX).
            replace("\t", TAB_REPLACEMENT);

    if (StringUtils.containsCntrlCharacters(message)) {
      return StringUtils.replaceCntrlCharacters(message, CONTROL_REPLACEMENT);
    }

    return message;
  }
}
