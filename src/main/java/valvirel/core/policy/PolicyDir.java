/*
 * Represents a policy directory whose direct children supply armr rule sources. createfromPath
 * validates the directory through checkInvalidSetup, keeping the object on minor problems and
 * dropping it on others. getArmrSources rescans the directory on each call and yields one
 * FileArmrSource per readable armr file. It also adds the entries of every usable zip archive
 * through ArmrZipFile. Problems and notices go to the SystemEventService as rule-reload events.
 */
package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.FileArmrSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.ArraysUtils;

import static valvirel.core.policy.PolicyFileUtils.canAccessFile;
import static valvirel.core.policy.PolicyFileUtils.isValidArmrFile;
import static valvirel.core.policy.PolicyFileUtils.isZipFile;

/**
 * A directory containing policy files.
 */
class PolicyDir {

  private final File                dir;
  private final SystemEventService	systemEventService;

  public static PolicyDir createfromPath(
		  FixedOptionValue<String>          policyDir,
		  SystemEventService                systemEventService) {
    // Only the exact empty string counts as unset. A value of spaces passes here, then fails the
    // trimmed check in validateConfiguration, which is a hard failure, so null is returned after
    // logging.
    if ("".equals(policyDir.getValue())) {
      return null;
    }

    VMLog.debug(
            LogCategory.RULES_UPDATER_SERVICE,
            "ArmrDir configured to " + policyDir.getValue());
    PolicyDir armrDir = new PolicyDir(policyDir.getValue(), systemEventService);
    try {
      armrDir.checkInvalidSetup();
      return armrDir;
    } catch (InvalidPolicyFilesException problem) {
      armrDir.logProblem(problem);
      ConsoleLogger.getInstance().warning(problem.getMessage());
      if (problem instanceof MinorInvalidPolicyFilesException) {
        return armrDir;
      }
      return null;
    }
  }

  PolicyDir(String policyDir, SystemEventService systemEventService) {
    this.dir = new File(policyDir);
    this.systemEventService = systemEventService;
  }

  public List<ArmrSource> getArmrSources() {
    File[] files = dir.listFiles();
    if (!ArraysUtils.containsElements(files)) {
      return Collections.emptyList();
    }

    ArrayList<ArmrSource> armrFiles = new ArrayList<ArmrSource>();
    // Only direct children are read and subdirectories are not descended. A subdirectory named
    // like an armr file fails canAccessFile because it is not a regular file.
    for (File fileEntry : files) {
      if (isValidArmrFile(fileEntry) && canAccessFile(fileEntry)) {
        armrFiles.add(new FileArmrSource(fileEntry));
      } else if (isZipFile(fileEntry) && canAccessFile(fileEntry)) {
        ArmrZipFile armrZip = ArmrZipFile.createfromPath(fileEntry.getAbsolutePath(), systemEventService);
        // an unusable zip file yields no instance and is skipped
        if (armrZip != null) {
          armrFiles.addAll(armrZip.getArmrFiles());
        }
      }
    }
    return armrFiles;
  }

  public File getPolicyDir() {
    return dir;
  }

  /**
   * Missing, non-directory and unreadable paths are minor. Empty, hidden, relative or
   * "..".containing paths are hard failures. Because of this order, a relative path that does not
   * exist is reported as minor.
   */
  private void validateConfiguration() throws InvalidPolicyFilesException {
    if (dir.getPath()
            .trim()
            .length() == 0) {
      throw new InvalidPolicyFilesException(Messages.PolicyDir.SHOULD_NOT_BE_EMPTY_STRING);
    }
    if (!dir.exists()) {
      throw new MinorInvalidPolicyFilesException(Messages.PolicyDir.directoryDoesNotExist(dir.getPath()));
    }
    if (!dir.isDirectory()) {
      throw new MinorInvalidPolicyFilesException(Messages.PolicyDir.directoryIsInvalid(dir.getPath()));
    }
    if (!dir.canRead()) {
      throw new MinorInvalidPolicyFilesException(Messages.PolicyDir.directoryIsNotAccessible(dir.getPath()));
    }
    if (dir.isHidden()) {
      throw new InvalidPolicyFilesException(Messages.PolicyDir.directoryShouldNotBeHidded(dir.getPath()));
    }
    if (!dir.isAbsolute() || dir.getPath()
            .contains("..")) {
      throw new InvalidPolicyFilesException(Messages.PolicyDir.directoryShouldNotBeRelative(dir.getPath()));
    }
  }

  void checkInvalidSetup() throws InvalidPolicyFilesException {
    validateConfiguration();

    for (File fileEntry : dir.listFiles()) {
      // Files that pass isZipFile, by extension plus signature, are not flagged. Anything else
      // that is not a readable armr regular file is logged at low severity.
      if (!isZipFile(fileEntry) && (!isValidArmrFile(fileEntry) || !canAccessFile(fileEntry))) {
        logInfo(Messages.PolicyDir.unexpectedFile(fileEntry.getName()));
      }
    }
  }

  private void log(String message, CefSeverity cefSeverity) {
    systemEventService.processEngineEvent(
            CefEventType.RELOAD_RULES,
            cefSeverity,
            message);
  }

  private void logProblem(Exception problem) {
    log(problem.getMessage(), CefSeverity.HIGH);
  }

  void logInfo(String message) {
    log(message, CefSeverity.LOW);
  }

}
