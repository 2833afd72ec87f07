/*
 * Wraps one zip archive of armr rule files. createfromPath builds the object and runs
 * checkInvalidSetup, which validates the path, opens the archive into the zipFile field and logs
 * unexpected entries. getArmrFiles then turns each armr entry into a ZipArmrSource over that same
 * open archive. Setup problems raise InvalidPolicyFilesException: a minor one still returns the
 * object without a usable archive, and any other makes the factory return null. Problems and
 * notices go to the SystemEventService as rule-reload events.
 */
package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.ZipArmrSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import valvirel.core.Messages;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;

import static valvirel.core.policy.PolicyFileUtils.ZIP_FILE_EXTENSION;
import static valvirel.core.policy.PolicyFileUtils.isValidArmrFile;

/**
 * A file in zip format containing armr files.
 */
class ArmrZipFile {

  private final File                file;
  private final SystemEventService  systemEventService;
  /**
   * Null until setupZipFile succeeds; listFiles treats null as an archive with no entries.
   */
  private       ZipFile             zipFile;

  /**
   * After a minor problem, such as a missing or empty archive, zipFile stays null, so getArmrFiles
   * yields an empty list. A null path returns null without logging.
   */
  static ArmrZipFile createfromPath(
      String configuredPath,
      SystemEventService		systemEventService) {

    if (configuredPath == null) {
      return null;
    }

    ArmrZipFile zipFile   = new ArmrZipFile(configuredPath, systemEventService);
    try {
      zipFile.checkInvalidSetup();
      return zipFile;
    } catch (InvalidPolicyFilesException problem) {
      zipFile.logProblem(problem);
      ConsoleLogger.getInstance()
                   .warning(problem.getMessage());
      if (problem instanceof MinorInvalidPolicyFilesException) {
        return zipFile;
      }
      return null;
    }
  }

  ArmrZipFile(
          String configuredPath,
          SystemEventService 		systemEventService) {

    this.file = new File(configuredPath);
    this.systemEventService = systemEventService;
  }

  public List<ArmrSource> getArmrFiles() {
    ArrayList<ArmrSource> armrFiles = new ArrayList<ArmrSource>();
    for (ZipEntry fileEntry : listFiles()) {
      // Entries are checked by the last component of their name, so "rules/a.armr" counts.
      // Directory entries are skipped even when their name ends in .armr.
      if (isValidArmrFile(new File(fileEntry.getName())) && !fileEntry.isDirectory()) {
        armrFiles.add(new ZipArmrSource(zipFile, fileEntry));
      }
    }
    return armrFiles;
  }

  private ArrayList<? extends ZipEntry> listFiles() {
    if (zipFile == null) {
      return new ArrayList<ZipEntry>();
    }
    return Collections.list(zipFile.entries());
  }

  public File getFile() {
    return file;
  }

  /**
   * The order decides severity. An empty path, or one that is only the extension, fails hard. A
   * missing or unreadable file is minor. Only an existing, readable file is then rejected hard for
   * being relative or containing "..", so a relative path that does not exist ends up minor.
   */
  private void validateConfiguration() throws InvalidPolicyFilesException {
    if (file.getPath()
            .trim()
            .length() == 0 || file.getPath().trim().equalsIgnoreCase(ZIP_FILE_EXTENSION)) {
      throw new InvalidPolicyFilesException(Messages.ArmrZip.SHOULD_NOT_BE_EMPTY_STRING);
    }
    if (!file.exists()) {
      throw new MinorInvalidPolicyFilesException(Messages.ArmrZip.doesNotExist(file.getPath()));
    }
    if (!file.canRead()) {
      throw new MinorInvalidPolicyFilesException(Messages.ArmrZip.isNotAccessible(file.getPath()));
    }
    if (!file.isAbsolute() || file.getPath()
            .contains("..")) {
      throw new InvalidPolicyFilesException(Messages.ArmrZip.isNotAbsolute(file.getPath()));
    }

  }

  private void setupZipFile() throws InvalidPolicyFilesException {
    try {
      zipFile = new ZipFile(file);
    } catch (ZipException e) {
      // An archive with no entries is reported as minor; any other zip format error is fatal for
      // this file.
      if (e.getMessage()
              .contains("zip file is empty")) {
        throw new MinorInvalidPolicyFilesException(Messages.ArmrZip.isEmpty(file.getPath()));
      }
      throw new InvalidPolicyFilesException(Messages.ArmrZip.hasFormatError(file.getPath()) + e);
    } catch (IOException e) {
      throw new InvalidPolicyFilesException(Messages.ArmrZip.canNotBeOpened(file.getPath()) + e.getMessage());
    }
  }

  void checkInvalidSetup() throws InvalidPolicyFilesException {
    validateConfiguration();
    setupZipFile();

    // Unexpected entries are only logged at low severity and never make the setup fail.
    for (ZipEntry fileEntry : listFiles()) {
      if (!isValidArmrFile(new File(fileEntry.getName())) || fileEntry.isDirectory()) {
        logInfo(Messages.ArmrZip.unexpectedFile(fileEntry.getName()));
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
