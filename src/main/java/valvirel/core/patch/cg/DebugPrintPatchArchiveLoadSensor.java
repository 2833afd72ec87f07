/*
 * Logs progress for each entry while one patch archive is read, prefixing each line with the
 * archive's file name so output from several archives can be told apart. Methods given a Throwable
 * cause also print its stack trace to the same writer.
 */
package valvirel.core.patch.cg;

import java.io.PrintWriter;

import valvirel.core.patch.cg.patchfile.PatchArchiveLoadSensor;
import valvirel.core.patch.cg.patchfile.PatchDescription;

public class DebugPrintPatchArchiveLoadSensor implements PatchArchiveLoadSensor {

  private final PrintWriter writer;
  private final Object lock;
  /**
   * The archive's file name without its directory, as DebugPatchLoadSensor passes it from
   * File.getName.
   */
  private final String fileName;

  /**
   * Package-private, so instances come from this package, as in
   * DebugPatchLoadSensor.patchArchiveFound.
   */
  DebugPrintPatchArchiveLoadSensor(PrintWriter writer, Object lock, String fileName) {
    this.writer = writer;
    this.lock = lock;
    this.fileName = fileName;
  }

  @Override
  public void loadingPatch(String entryName, String className) {
    synchronized (lock) {
      writer.printf(
          "    LOAD : %s: READ: %s (class %s)%n",
          fileName,
          entryName,
          className
      );
      writer.flush();
    }
  }

  @Override
  public void nonPatchEntry(String entryName) {
    synchronized (lock) {
      writer.printf(
          "ERR LOAD : %s: ERR : %s is not valid class patch name%n",
          fileName,
          entryName
      );
      writer.flush();
    }
  }

  @Override
  public void loadFailure(String entryName, String className, Throwable cause) {
    synchronized (lock) {
      writer.printf(
          "ERR LOAD : %s: ERR : %s (class %s) could not be read: %s%n",
          fileName,
          entryName,
          className,
          cause.getMessage()
      );
      // The trace follows the one-line summary so the failing entry and its cause stay together.
      cause.printStackTrace(writer);
      writer.flush();
    }
  }

  @Override
  public void loadSuccess(String entryName, String className, PatchDescription patch) {
    synchronized (lock) {
      writer.printf(
          "    LOAD : %s: SUCC: %s (class %s) loaded successfully%n",
          fileName,
          entryName,
          className
      );
      writer.flush();
    }
  }

  @Override
  public void archiveLoadFailure(Throwable cause) {
    synchronized (lock) {
      writer.printf(
          "ERR LOAD : %s: Failed to read read archive: %s%n",
          fileName,
          cause.getMessage()
      );
      cause.printStackTrace(writer);
      writer.flush();
    }
  }

  @Override
  public void archiveLoadSuccess() {
    writer.printf("    LOAD : %s patch archive loaded successfully%n", fileName);
  }
}
