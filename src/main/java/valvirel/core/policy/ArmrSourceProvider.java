/*
 * Collects the ARMR sources for one reload. The configured policy file comes first, expanded into
 * its entries when it is a zip archive, followed by every source from the policy directory.
 * Unreadable files are left out and reported both as console warnings and as low-severity engine
 * events. The warning flag is the only state kept across calls, and it stops the policy-file
 * warning from repeating on every reload while the file stays unreadable.
 */
package valvirel.core.policy;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.FileArmrSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import valvirel.core.Messages;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogging;
import valvirel.core.utils.FileUtils;

class ArmrSourceProvider {

  /**
   * Reset to true whenever the policy file is found readable, so a file that becomes unreadable
   * again after being usable is warned about once more.
   */
  private boolean shouldPrintWarningForInaccessibleRulesFile = true;
  private final boolean isWindows;
  private final ConsoleLogging consoleLogging;
  private final File policyFile;
  private final PolicyDir policyDir;
  private final SystemEventService systemEventService;
  private final PolicyConfiguration policyConfiguration;

  ArmrSourceProvider(
      ConsoleLogging consoleLogging,
      PolicyConfiguration armrFilesConfiguration,
      SystemEventService systemEventService,
      boolean isWindows) {
    this.consoleLogging = consoleLogging;
    this.policyConfiguration = armrFilesConfiguration;
    this.policyFile = armrFilesConfiguration.getPolicyFile();
    this.policyDir = armrFilesConfiguration.getPolicyDir();
    this.systemEventService = systemEventService;
    this.isWindows = isWindows;
  }

  public Collection<ArmrSource> getSources(){
    Collection<ArmrSource> armrSources = new ArrayList<>();
    this.addLocalFileSources(armrSources);
    this.addDirSources(armrSources);
    return armrSources;
  }

  private void addLocalFileSources(Collection<ArmrSource> sources) {
    if (!isFileReadable(policyFile, isWindows)) {
      // The warning is given only when a policy file was explicitly configured, so an unset option
      // produces no warning.
      if (shouldPrintWarningForInaccessibleRulesFile && policyConfiguration.isPolicyFileConfigured()) {
        printWarningForInaccessibleRulesFile();
      }
    } else if (PolicyFileUtils.isZipFile(policyFile)) {
      ArmrZipFile armrZip = ArmrZipFile.createfromPath(policyFile.getAbsolutePath(), systemEventService);
      // an unusable zip file yields no instance; its problem is already reported
      if (armrZip != null) {
        sources.addAll(armrZip.getArmrFiles());
      }
      shouldPrintWarningForInaccessibleRulesFile = true;
    } else {
      shouldPrintWarningForInaccessibleRulesFile = true;
      sources.add(new FileArmrSource(policyFile));
    }
  }

  private void addDirSources(Collection<ArmrSource> sources) {
    if (this.policyDir == null) {
      return;
    }

      for (ArmrSource armrSource : this.policyDir.getArmrSources()) {
        String path = armrSource.getAbsoluteFilePath();
        // Entries whose path contains .zip:: are archive members that cannot be opened as plain
        // files, so they skip the readability test.
        if (path.contains(".zip::") || isFileReadable(new File(path), isWindows)) {
          sources.add(armrSource);
        } else {
          // Directory entries have no warning flag, so an unreadable entry is reported again on
          // every reload.
          printWarningForInaccessibleRulesFileFileFromDir(
              policyConfiguration.getPolicyFilePathOptionValue().getFullPropertyName(), armrSource);
        }
    }
  }

  protected void printWarningForInaccessibleRulesFile() {
    shouldPrintWarningForInaccessibleRulesFile = false;
    this.logWarning(Messages.localRulesFileInvalid(policyConfiguration.getPolicyFilePathOptionValue().getFullPropertyName(),policyFile.getAbsolutePath()));
  }

  private void printWarningForInaccessibleRulesFileFileFromDir(String flag, ArmrSource armrSource) {
    this.logWarning(Messages.rulesFileFromDirInvalid(flag,armrSource.getAbsoluteFilePath()));
  }

  private void logWarning(String message) {
    consoleLogging.warning(message);
    this.systemEventService.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, message);
  }
  
  private static boolean isFileReadable(File file, boolean isWindows) {
      // On Windows a readable, non-empty file must also pass the text line-read test, while an
      // empty file counts as readable without that test. On other systems only canRead is checked.
      return file.canRead() && (!isWindows || (file.length() <= 0 || FileUtils.testTextFileReadLine(file)));  
  }
}
