package valvirel.core.patch.cg;

import java.io.File;

import valvirel.core.Messages;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.patch.cg.patchfile.MultiPatchLoadSensor;
import valvirel.core.patch.cg.patchfile.PatchArchiveLoadSensor;
import valvirel.core.patch.cg.patchfile.PatchDescription;

/**
 * Reports on the console a patch directory, or a patch archive in it, that cannot be read; the
 * other load events are left to the patch log.
 */
public final class ConsolePatchLoadSensor implements MultiPatchLoadSensor, PatchArchiveLoadSensor {

  private final File file;

  /**
   * The file is the patch directory, or for the sensor of one archive that archive.
   */
  public ConsolePatchLoadSensor(File file) {
    this.file = file;
  }

  @Override
  public void loadingStarted(File directory) {
  }

  @Override
  public PatchArchiveLoadSensor patchArchiveFound(File patchArchive) {
    // Each archive gets its own sensor, so a failure names the archive rather than the directory.
    return new ConsolePatchLoadSensor(patchArchive);
  }

  @Override
  public void loadingFinished(int classesWithPatches) {
  }

  @Override
  public void loadingFailed(Throwable cause) {
    // Only the cause's message is shown. It is null for exceptions created without a message.
    ConsoleLogger.getInstance().warning(Messages.classPatchesNotLoaded(file.getPath(), cause.getMessage()));
  }

  @Override
  public void nonPatchEntry(String entryName) {
  }

  @Override
  public void loadingPatch(String entryName, String className) {
  }

  /**
   * The archive's failure follows with the same cause.
   */
  @Override
  public void loadFailure(String entryName, String className, Throwable cause) {
  }

  @Override
  public void loadSuccess(String entryName, String className, PatchDescription patch) {
  }

  @Override
  public void archiveLoadFailure(Throwable cause) {
    // A failed archive is reported like a failed directory, under the archive's path.
    loadingFailed(cause);
  }

  @Override
  public void archiveLoadSuccess() {
  }
}
