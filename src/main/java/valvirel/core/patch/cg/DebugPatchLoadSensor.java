/*
 * Traces the loading of patch archives from a directory to a shared PrintWriter, writing and
 * flushing each message under the supplied lock. For each archive found, it logs the archive's
 * name and returns a DebugPrintPatchArchiveLoadSensor bound to the same writer, lock and file
 * name. Messages about the entries of that archive are then tagged with it.
 */
package valvirel.core.patch.cg;

import java.io.File;
import java.io.PrintWriter;

import valvirel.core.patch.cg.patchfile.MultiPatchLoadSensor;
import valvirel.core.patch.cg.patchfile.PatchArchiveLoadSensor;

public final class DebugPatchLoadSensor implements MultiPatchLoadSensor {

  private final PrintWriter writer;
  private final Object lock;

  public DebugPatchLoadSensor(PrintWriter writer, Object lock) {
    this.writer = writer;
    this.lock = lock;
  }

  @Override
  public void loadingStarted(File directory) {
    synchronized (lock) {
      writer.printf("    LOAD : Processing patch directory %s%n", directory.getAbsolutePath());
      writer.flush();
    }
  }

  @Override
  public PatchArchiveLoadSensor patchArchiveFound(File patchArchive) {
    synchronized (lock) {
      writer.printf("    LOAD : Loading patch %s%n", patchArchive.getName());
      writer.flush();
    }
    // Only the write needs the lock; the returned sensor reuses the same lock, so its entry
    // messages stay whole alongside these.
    return new DebugPrintPatchArchiveLoadSensor(writer, lock, patchArchive.getName());
  }

  @Override
  public void loadingFinished(int classesWithPatches) {
    synchronized (lock) {
      writer.printf(
          "    LOAD : Load complete, loaded patches for %d clasess%n",
          classesWithPatches
      );
      writer.flush();
    }
  }

  @Override
  public void loadingFailed(Throwable cause) {
    synchronized (lock) {
      writer.printf("ERR  LOAD : Failed to load patches: %s%n", cause.getMessage());
      cause.printStackTrace(writer);
      writer.flush();
    }
  }
}
