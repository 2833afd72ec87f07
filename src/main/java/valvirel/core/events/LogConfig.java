/*
 * Abstract view of the logging settings. chooseLogConfig builds one from the agent options. It
 * returns that config only when the user set a log file or log host and every setting passes
 * validation.
 */
package valvirel.core.events;

import valvirel.core.Messages;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.logging.ConsoleLogger;

public abstract class LogConfig {

  public static LogConfig chooseLogConfig(AgentOptions options) {
    LogConfigAgentOptionsImpl logConfigPropsImpl = new LogConfigAgentOptionsImpl(options);
    if (logConfigPropsImpl.arePropertiesSpecifiedByUser()) {
      try {
        logConfigPropsImpl.validate();
        return logConfigPropsImpl;
      } catch (InvalidLogPropertyException e) {
        // An invalid configuration is reported as a console warning instead of being propagated.
        ConsoleLogger.getInstance().warning(Messages.loggingPropertiesAreInvalid(e.getMessage()));
      }
    }

    // Null means no logging config. FileSystemLogger.create turns a null config into the no-op
    // logger.
    return null;
  }

  public abstract String getFileName();

  public abstract String getMaxFileSize();

  public abstract Integer getNullableMaxBackupIndex();

  public abstract int getMaxBackupIndex();

  public abstract boolean getRotateDaily();

  public abstract LogMode getLogMode();

  public abstract String getRemoteHost();
}
