/*
 * Reads logging settings from AgentOptions. An empty string is treated as unset, and null nullable
 * options fall back to their defaults. The nested Validator checks the settings in a fixed order
 * and stops at the first failure. That failure is an InvalidLogPropertyException whose message
 * names the option and its value. Relative log file names resolve against
 * AgentInitializationSteps.USER_DIR, and remote host validation performs a real name lookup.
 */
package valvirel.core.events;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.FixedNullableOptionValue;
import valvirel.core.agent.config.OptionValue;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;

/**
 * Formats logging properties from AgentOptions inside LogConfig, so that they can be used for configuring logging.
 */
class LogConfigAgentOptionsImpl extends LogConfig {

  private final AgentOptions options;

  public LogConfigAgentOptionsImpl(AgentOptions agentOptions) {
    this.options = agentOptions;
  }

  /**
   * True when either the log file or the log host is non-empty. A log mode set on its own does not
   * count, so it leaves logging unconfigured.
   */
  boolean arePropertiesSpecifiedByUser() {
    return !"".equals(options.get(UserOptionsAgentConfig.LOG_FILE).getValue()) ||
            !"".equals(options.get(UserOptionsAgentConfig.LOG_HOST).getValue());
  }

  void validate() throws InvalidLogPropertyException {
    Validator.validate(options, this);
  }

  @Override
  public String getMaxFileSize() {
    return options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES).getValue();
  }

  @Override
  public Integer getNullableMaxBackupIndex() {
    return options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX).getValue();
  }

  /**
   * Uses the option's default when the user supplied no value.
   */
  @Override
  public int getMaxBackupIndex() {
    FixedNullableOptionValue<Integer> fnov = options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX);
    return fnov.getValue() == null ? fnov.getDefaultValue() : fnov.getValue();
  }

  @Override
  public boolean getRotateDaily() {
    FixedNullableOptionValue<Boolean> fnov = options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY);
    return fnov.getValue() == null ? fnov.getDefaultValue() : fnov.getValue();
  }

  @Override
  public String getRemoteHost() {
    return options.get(UserOptionsAgentConfig.LOG_HOST).getValue();
  }

  /**
   * Returns null for an unset file. A relative name such as logs/a.log becomes an absolute path
   * under USER_DIR, while an absolute name is returned unchanged.
   */
  @Override
  public String getFileName() {
    String fileName = options.get(UserOptionsAgentConfig.LOG_FILE).getValue();
    if ("".equals(fileName)) {
      return null;
    }

    File logFile = new File(fileName);
    if (!logFile.isAbsolute()) {
      return new File(AgentInitializationSteps.USER_DIR, fileName).getAbsolutePath();
    }

    return fileName;
  }

  public boolean isFileNameSpecifiedByUser() {
    return !"".equals(options.get(UserOptionsAgentConfig.LOG_FILE).getValue());
  }

  @Override
  public LogMode getLogMode() {
    return LogMode.from(options.get(UserOptionsAgentConfig.LOG_MODE).getValue());
  }

  static class Validator {

    /**
     * The order matters. validateLogMode runs before validateFileName, whose getLogMode call would
     * otherwise surface an unknown mode as an IllegalArgumentException instead of a readable
     * InvalidLogPropertyException.
     */
    static void validate(AgentOptions options, LogConfigAgentOptionsImpl config) throws
            InvalidLogPropertyException {
      validateRotateDaily(options, config);
      validateMaxFileSize(options, config);
      validateLogMode(options, config);
      validateFileName(options, config);
      validateMaxBackupIndex(options, config);
    }

    /**
     * A null rotate-daily value is rejected here, even though getRotateDaily itself would fall
     * back to the default.
     */
    private static void validateRotateDaily(AgentOptions options, LogConfigAgentOptionsImpl config)
            throws InvalidLogPropertyException {
      FixedNullableOptionValue<Boolean> rotateDaily = options
              .get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY);

      if (rotateDaily.getValue() == null) {
        throwInvalidValue(rotateDaily);
      }
    }

    /**
     * In REMOTE mode a user-supplied file name is an error, and nothing else about the file is
     * checked. In LOCAL and BOTH modes a file name is required.
     */
    private static void validateFileName(AgentOptions options, LogConfigAgentOptionsImpl config) throws InvalidLogPropertyException {
      if (config.getLogMode() == LogMode.REMOTE) {
        if (config.isFileNameSpecifiedByUser()) {
          throwInvalidElementBasedOnValue(
                  options.get(UserOptionsAgentConfig.LOG_FILE),
                  LogMode.class.getSimpleName(), LogMode.REMOTE.toString());
        }
        return;
      }

      String fileName = config.getFileName();
      if (fileName == null) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
      }

      File logFile = new File(fileName);
      if (logFile.isDirectory()) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
      }

      // An existing file only needs to be writable, and a directory was already rejected above.
      if (logFile.exists()) {
        if (logFile.canWrite()) {
          return;
        } else {
          throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
        }
      }

      // For a file that does not exist yet, walks up to the nearest existing ancestor and requires
      // it to be writable. For example, /var/log/app/x.log with only /var/log present checks
      // /var/log.
      File parentFolder = logFile.getParentFile();
      while (parentFolder != null && !parentFolder.exists()) {
        parentFolder = parentFolder.getParentFile();
      }

      // Reached only when no ancestor exists at all. USER_DIR is then checked in its place.
      if (parentFolder == null) {
        parentFolder = AgentInitializationSteps.USER_DIR;
      }

      if (!parentFolder.canWrite()) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
      }
    }

    /**
     * Any size other than the literal "10MB" counts as user-specified and is rejected when daily
     * rotation is on. An explicit "10MB" therefore still passes with daily rotation.
     */
    static void validateMaxFileSize(AgentOptions options, LogConfigAgentOptionsImpl config) throws
            InvalidLogPropertyException {
      boolean rotateDaily = config.getRotateDaily();
      boolean isMaxFileSizeBytesSpecifiedByUser = !"10MB".equals(options.get(
              UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES).getValue());
      if (rotateDaily && isMaxFileSizeBytesSpecifiedByUser) {
        throwNotAllowedWhenRotateDaily(options, options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES));
      }

      String value = config.getMaxFileSize();

      if (value == null) {
        return;
      }

      // Strips the first KB, MB or GB unit and everything after it, then requires the rest to
      // parse as a long, discarding the parsed value. For example, " 5mb " becomes "5" and passes,
      // while "5 MB" leaves "5 ", which fails. A bare "1024" also passes.
      String s = value.trim().toUpperCase();
      int index;
      if ((index = s.indexOf("KB")) != -1) {
        s = s.substring(0, index);
      } else if ((index = s.indexOf("MB")) != -1) {
        s = s.substring(0, index);
      } else if ((index = s.indexOf("GB")) != -1) {
        s = s.substring(0, index);
      }

      try {
        Long.valueOf(s);
      } catch (NumberFormatException problem) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES));
      }
    }

    /**
     * With daily rotation, a user-set backup index only produces a severe console message and
     * skips the remaining checks. Otherwise the raw value must be present and non-negative. An
     * unset index therefore fails here, even though getMaxBackupIndex would use the default.
     */
    static void validateMaxBackupIndex(AgentOptions options, LogConfigAgentOptionsImpl config) throws
            InvalidLogPropertyException {
      // check mutually exclusive properties
      boolean rotateDaily = config.getRotateDaily();

      FixedNullableOptionValue<Integer> maxIndex = options.get(
              UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX);
      boolean isMaxFileSizeBytesSpecifiedByUser = maxIndex.getValue() != null;

      if (rotateDaily && isMaxFileSizeBytesSpecifiedByUser) {
        ConsoleLogger.getInstance().severe(
                notAllowedConfigurationMessage(
                        maxIndex,
                        options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY)));
        return;
      }

      if (maxIndex.getValue() == null || maxIndex.getValue() < 0) {
        throwInvalidValue(maxIndex);
      }
    }

    /**
     * Turns an unknown mode into InvalidLogPropertyException listing the allowed values. REMOTE
     * and BOTH need a non-empty host that passes validateRemoteHost, and LOCAL forbids a host.
     */
    private static void validateLogMode(AgentOptions options, LogConfigAgentOptionsImpl config) throws
            InvalidLogPropertyException {
      LogMode logMode = null;

      try {
        logMode = config.getLogMode();
      } catch (IllegalArgumentException problem) {
        throwInvalidValue(
                options.get(UserOptionsAgentConfig.LOG_MODE),
                "Allowed values are " + Arrays.toString(LogMode.values()));
      }

      if (logMode == LogMode.LOCAL) {
        // ignore it
      } else {
        // log-mode is remote or both
        if ("".equals(config.getRemoteHost())) {
          throwMissingRequiredElement(options.get(UserOptionsAgentConfig.LOG_HOST),
                  options.get(UserOptionsAgentConfig.LOG_MODE));
        }

        validateRemoteHost(options, config);
      }

      if (logMode == LogMode.LOCAL && !"".equals(config.getRemoteHost())) {
        throwInvalidElementBasedOnValue(options.get(UserOptionsAgentConfig.LOG_HOST),
                LogMode.class.getSimpleName(), LogMode.LOCAL.toString());
      }
    }

    /**
     * Accepts host:port or a prefixed tcp:host:port. Case 3 falls through into case 2, so the
     * prefix is taken first and the host and port come next. Any other part count leaves the port
     * empty, and integer parsing then rejects it. For example, "a:b:c:514" gives four parts, and
     * "host:" gives one part, because split drops trailing empty strings.
     */
    private static void validateRemoteHost(AgentOptions options, LogConfig config) throws InvalidLogPropertyException {
      String remoteHost = config.getRemoteHost();

      if (remoteHost.indexOf(":") < 0) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), "hostname and port must " +
                "be separated by a colon (:)");
      }

      String[] parts = remoteHost.split(":");
      String connectionTypeString = null;
      String hostString = "";
      String portString = "";
      int count = 0;
      switch (parts.length) {
        case 3:
          connectionTypeString = parts[count++];
        case 2:
          hostString = parts[count++];
          portString = parts[count];
      }

      int port = 0;
      try {
        port = Integer.parseInt(portString);
      } catch (NumberFormatException nfe) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), portString + ": port number is not an " +
                "integer");
      }

      // The port must be in 1 to 65535, so 0 and 70000 are both rejected.
      final int PORT_MIN = 1;
      final int PORT_MAX = 65535;
      if (port < PORT_MIN || port > PORT_MAX) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), "port number must be in the range " +
                PORT_MIN + "-" + PORT_MAX);
      }

      // This constructor tries to resolve the host name, so validation can wait on a name lookup.
      InetSocketAddress address = null;
      try {
        address = new InetSocketAddress(hostString, port);
        // fails for an unresolved host, whose address is null
        address.getAddress().getHostAddress();
      } catch (Exception e) {
        throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST));
      }

      // The prefix is checked only after the host resolves, and it is compared without regard to
      // case, so "TCP" is accepted.
      if (connectionTypeString != null) {
        if (!connectionTypeString.equalsIgnoreCase("tcp")) {
          throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), "prefix must match 'tcp'");
        }
      }
    }

    /**
     * Builds the message from the option's current value and full property name, followed by the
     * given reason.
     */
    private static void throwInvalidValue(OptionValue optionValue, String reason) throws InvalidLogPropertyException {
      throwInvalidLogPropertyException(String.format(
              "%s is not a valid value for %s. Reason: %s",
              optionValue.getValue(),
              optionValue.getFullPropertyName(),
              reason));
    }

    private static void throwInvalidValue(OptionValue optionValue) throws InvalidLogPropertyException {
      throwInvalidLogPropertyException(String.format(
              "%s is not a valid value for %s",
              optionValue.getValue(),
              optionValue.getFullPropertyName()));
    }

    /**
     * Names the missing option together with the option and value that require it, such as a host
     * needed for a remote mode.
     */
    private static void throwMissingRequiredElement(OptionValue requiredOptionValue, OptionValue optionValue) throws InvalidLogPropertyException {
      throwInvalidLogPropertyException(String.format(
              "%s should be defined when %s is set to %s",
              requiredOptionValue.getFullPropertyName(),
              optionValue.getFullPropertyName(),
              optionValue.getValue()));
    }

    /**
     * Reports the given option as conflicting with the rotate-daily option and its value.
     */
    private static void throwNotAllowedWhenRotateDaily(AgentOptions options, OptionValue notnotAllowedOptionValue) throws InvalidLogPropertyException {
      throwNotAllowedConfiguration(
              notnotAllowedOptionValue,
              options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY));
    }

    private static void throwNotAllowedConfiguration(OptionValue notAllowedOptionValue, OptionValue optionValue)
            throws InvalidLogPropertyException {
      throwInvalidLogPropertyException(notAllowedConfigurationMessage(notAllowedOptionValue, optionValue));
    }

    /**
     * Shared by the throwing path and by validateMaxBackupIndex, which only logs this text.
     */
    private static String notAllowedConfigurationMessage(OptionValue notAllowedOptionValue, OptionValue optionValue) {
      return String.format(
              "%s should not be defined when %s is set to %s",
              notAllowedOptionValue.getFullPropertyName(),
              optionValue.getFullPropertyName(),
              optionValue.getValue());
    }

    /**
     * Same message form as notAllowedConfigurationMessage, but the other property's name and value
     * are given as plain strings, such as LogMode and REMOTE.
     */
    private static void throwInvalidElementBasedOnValue(
            OptionValue invalidValue,
            String otherPropertyName,
            String otherPropertyValue) throws InvalidLogPropertyException {
      throwInvalidLogPropertyException(String.format(
              "%s should not be defined when %s is set to %s",
              invalidValue.getFullPropertyName(),
              otherPropertyName,
              otherPropertyValue));
    }

    private static void throwInvalidLogPropertyException(String message) throws InvalidLogPropertyException {
      throw new InvalidLogPropertyException(message);
    }
  }
}
