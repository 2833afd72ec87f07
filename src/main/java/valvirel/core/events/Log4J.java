/*
 * Routes each header and message pair to a remote syslog logger, a local file logger, or both, as
 * the configured LogMode decides. Both loggers are static and shared by every instance. Each one
 * gets its appender attached lazily on first use, tracked by a static flag. AppenderFactory builds
 * either a syslog appender for the remote host or a daily or size-based rolling file appender.
 * SplitHeaderMessageLogger sends the message as a log4j event and carries the header as an event
 * property.
 */
package valvirel.core.events;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import oceanic.log4j.SimpleLayoutNoLevel;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

import valvirel.core.logging.BuiltInSelfTest;

public class Log4J {

  private static final String DAILY_ROLLING_DATE_PATTER = "'.'yyyy-MM-dd";

  static final SplitHeaderMessageLogger LOCAL_LOGGER = new SplitHeaderMessageLogger(
          Logger.getLogger("Local_" + Log4J.class));
  static final SplitHeaderMessageLogger REMOTE_LOGGER = new SplitHeaderMessageLogger(
          Logger.getLogger("Remote_" + Log4J.class));

  private static boolean remoteLoggerConfigured;
  private static boolean localLoggerConfigured;

  /**
   * Appender setup runs once per logger for the process, so a later LogConfig with a different
   * host or file does not change where messages go. Any exception, including an IOException while
   * opening the file, goes to the built-in self-test and does not reach the caller. When setup
   * throws, its flag stays false, so setup is tried again on the next call.
   */
  synchronized void log(LogConfig logConfig, String header, String message) {
    try {
      LogMode logMode = logConfig.getLogMode();

      if (logMode.shouldLogRemotely()) {
        if (!remoteLoggerConfigured) {
          remoteLoggerConfigured = AppenderFactory.setUpRemoteLogger(REMOTE_LOGGER, logConfig);
        }

        REMOTE_LOGGER.log(header, message);
      }

      if (logMode.shouldLogLocally()) {
        if (!localLoggerConfigured) {
          localLoggerConfigured = AppenderFactory.setUpLocalLogger(LOCAL_LOGGER, logConfig);
        }

        LOCAL_LOGGER.log(header, message);
      }

    } catch (Exception e) {
      BuiltInSelfTest.LOGGING.failIfEnabled(e, "Failed to log security message.");
    }
  }

  static class SplitHeaderMessageLogger {

    private final Logger realLogger;

    SplitHeaderMessageLogger(Logger realLogger) {
      this.realLogger = realLogger;
      // Level ALL keeps this logger's own threshold from filtering anything.
      this.realLogger.setLevel(Level.ALL);
    }

    void addAppender(Appender newAppender) {
      realLogger.addAppender(newAppender);
    }

    Enumeration getAllAppenders() {
      return realLogger.getAllAppenders();
    }


    void log(
            String header,
            String message) {
      // The event is built by hand and handed straight to callAppenders, which skips the usual
      // level check. The header travels separately as the "Syslog Header" property, so an appender
      // can read it apart from the message body.
      LoggingEvent event = new LoggingEvent(Category.class.getName(), realLogger, Level.ALL, message, null);
      event.setProperty("Syslog Header", header);
      realLogger.callAppenders(event);
    }
  }

  abstract static class AppenderFactory {

    static final String FILE_APPENDER_NAME = "fileAppender";
    static final String SYSLOG_APPENDER_NAME = "syslogAppender";

    static boolean setUpRemoteLogger(SplitHeaderMessageLogger logger, LogConfig logConfig) {
      Appender syslogAppender = setUpSyslogAppender(logConfig);
      syslogAppender.setName(SYSLOG_APPENDER_NAME);
      logger.addAppender(syslogAppender);
      // Always returns true, because any failure to build the appender throws instead. The caller
      // stores the result as its configured flag.
      return true;
    }

    static boolean setUpLocalLogger(SplitHeaderMessageLogger logger, LogConfig logConfig) throws IOException {
      Appender fileAppender = setUpFileAppender(logConfig);
      fileAppender.setName(FILE_APPENDER_NAME);
      logger.addAppender(fileAppender);
      return true;
    }

    private static FileAppender setUpFileAppender(LogConfig logConfig)
            throws IOException {
      String fileName = logConfig.getFileName();

      if (logConfig.getRotateDaily()) {
        // Rolls the file once per day and names rolled files with a '.'yyyy-MM-dd suffix.
        return new DailyRollingFileAppender(new SimpleLayoutNoLevel(), fileName, DAILY_ROLLING_DATE_PATTER);
      } else {
        RollingFileAppender fileAppender = new RollingFileAppender(new SimpleLayoutNoLevel(), fileName);
        // A negative backup count from the configuration is clamped to zero.
        fileAppender.setMaxBackupIndex(Math.max(0, logConfig.getMaxBackupIndex()));
        fileAppender.setMaxFileSize(logConfig.getMaxFileSize());
        return fileAppender;
      }
    }


    private static SyslogAppender setUpSyslogAppender(LogConfig logConfig) {
      return new NoHeadersSyslogAppender(logConfig.getRemoteHost());
    }
  }
}
