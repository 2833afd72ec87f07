/*
 * Writes a readable text trace of each class-patching event reported through CombinedPatchSensor
 * to a shared PrintWriter. Every callback holds the monitor of the supplied lock while it writes
 * and flushes before releasing it. As a result, a multi-line message is not split by output from
 * another thread or from another sensor that shares the same writer and lock. Some failure
 * callbacks also print the cause's stack trace, and raw or patched class bytes are rendered as hex
 * rows through PatchLoggingUtil.dumpBinary.
 */
package valvirel.core.patch.cg;

import java.io.PrintWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Collection;

import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.Method;
import valvirel.core.patch.cg.constpool.PoolAccessException;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.MethodPatchInfo;

public final class DebugCombinedPatchSensor implements CombinedPatchSensor {

  /**
   * Destination for all messages; each method flushes it, so each event is visible as soon as it
   * is written.
   */
  private final PrintWriter writer;
  /**
   * Monitor taken around every write; sensors built with the same writer and the same lock object
   * do not interleave their output.
   */
  private final Object lock;

  public DebugCombinedPatchSensor(PrintWriter writer, Object lock) {
    this.writer = writer;
    this.lock = lock;
  }

  @Override
  public void untransformableClass(String classSlashName) {
    synchronized (lock) {
      writer.printf("Can't modify class %s%n", classSlashName);
      writer.flush();
    }
  }

  @Override
  public void unmodifiableClassFound(UnmodifiableClassException cause) {
    synchronized (lock) {
      writer.printf("Can't modify classes %s%n", cause.getMessage());
      // The stack trace goes to the same writer, so it appears directly under its message rather
      // than on a separate stream.
      cause.printStackTrace(writer);
      writer.flush();
    }
  }

  @Override
  public void bytecodeNotFound(Class<?> clazz) {
    synchronized (lock) {
      // getClassLoader returns null for classes from the bootstrap loader, and %s then prints the
      // word null.
      writer.printf(
          "Not able to find bytecode for class %s loaded by %s%n",
          clazz,
          clazz.getClassLoader()
      );
      writer.flush();
    }
  }

  @Override
  public void bytecodeLoadingFailure(Class<?> clazz, Throwable reason) {
    synchronized (lock) {
      writer.printf(
          "Failed to load bytecode for class %s loaded by %s: %s%n",
          clazz,
          clazz.getClassLoader(),
          reason.getMessage()
      );
      reason.printStackTrace(writer);
      writer.flush();
    }
  }

  @Override
  public void redefineRequested(Collection<ClassDefinition> retransfromedClasses) {
    synchronized (lock) {
      writer.printf("Requesting retransformation:%n");
      // Prints one indented class name per line between the header and the END marker.
      for (ClassDefinition retransformClass : retransfromedClasses) {
        writer.printf("  %s%n", retransformClass.getDefinitionClass().getName());
      }
      writer.printf("END of Retransfrom Classes %n");
      writer.flush();
    }
  }

  @Override
  public void patchesFound(String classSlashName, Collection<ClassPatch> patches) {
    synchronized (lock) {
      // The count covers every patch found for the class before any target or checksum check;
      // noApplicablePatchesFound reports later if none of them is used.
      writer.printf("    %s: found %d potential patch(es)%n", classSlashName, patches.size());
      writer.flush();
    }
  }

  @Override
  public void invalidClassFile(String classSlashName, byte[] classBytes, FormatException e) {
    synchronized (lock) {
      writer.printf("ERR %s: malformed class file: %s%n", classSlashName, e.getMessage());
      e.printStackTrace(writer);
      writer.printf("    %s: content is%n", classSlashName);
      // Dumps the rejected bytes in 40-byte hex rows so the malformed input can be inspected from
      // the log alone.
      PatchLoggingUtil.dumpBinary(writer, classBytes);
      writer.flush();
    }
  }

  @Override
  public void noApplicablePatchesFound(String classSlashName, ClassFile classFile) {
    synchronized (lock) {
      writer.printf("    %s: none of the patches is applicable%n", classSlashName);
      writer.flush();
    }
  }

  @Override
  public void patchFailureDueToConstantPool(
      String classSlashName,
      ClassFile classFile,
      PoolAccessException e
  ) {
    synchronized (lock) {
      // Only the class name is printed; neither the message nor the stack trace of the
      // PoolAccessException is written.
      writer.printf(
          "ERR %s: could not apply patch, contstant pool becoming too large%n",
          classSlashName
      );
      writer.flush();
    }
  }

  @Override
  public void patchObserved(
      String classSlashName,
      ClassFile classFile,
      Method targetMethod,
      String patchName
  ) {
    synchronized (lock) {
      // The method name and descriptor are printed back to back, so a method foo taking an int and
      // returning void appears as foo(I)V.
      writer.printf(
          "    %s.%s%s: considering patch %s%n",
          classSlashName,
          targetMethod.getName(),
          targetMethod.getDescriptor(),
          patchName
      );
      writer.flush();
    }
  }

  @Override
  public void patchSuppressed(
      String classSlashName,
      ClassFile classFile,
      Method targetMethod,
      String previousPatchName,
      String newPatchName
  ) {
    synchronized (lock) {
      // Reported when a later patch for the same method displaces one chosen earlier; the earlier
      // name is printed first.
      writer.printf(
          "    %s.%s%s: replacing patch %s with %s%n",
          classSlashName,
          targetMethod.getName(),
          targetMethod.getDescriptor(),
          previousPatchName,
          newPatchName
      );
      writer.flush();
    }
  }

  @Override
  public void targetMethodNotFound(
      String classSlashName,
      ClassFile classFile,
      String patchName,
      MethodPatchInfo methodPatch
  ) {
    synchronized (lock) {
      // Name and descriptor come from the patch request itself, since no matching Method exists in
      // the class.
      writer.printf(
          "ERR %s.%s%s: method requested by %s patch was not found%n",
          classSlashName,
          methodPatch.getName(),
          methodPatch.getDescriptor(),
          patchName
      );
      writer.flush();
    }
  }

  @Override
  public void noCompatiblePatch(
      String classSlashName,
      ClassFile classFile,
      int classChecksum,
      String patchName,
      MethodPatchInfo methodPatch
  ) {
    synchronized (lock) {
      // %08X prints the checksum as eight zero-padded upper-case hex digits, for example 255 as
      // 0x000000FF. A negative int appears in two's complement, so -1 prints as 0xFFFFFFFF.
      writer.printf(
          "    %s.%s%s: no applicable patch variants provided by %s for class checksum 0x%08X%n",
          classSlashName,
          methodPatch.getName(),
          methodPatch.getDescriptor(),
          patchName,
          classChecksum
      );
      writer.flush();
    }
  }

  @Override
  public void patchSelected(
      String classSlashName,
      ClassFile classFile,
      Method targetMethod,
      String chosenPatchName
  ) {
    synchronized (lock) {
      writer.printf(
          "    %s.%s%s: selected patch provided by %s%n",
          classSlashName,
          targetMethod.getName(),
          targetMethod.getDescriptor(),
          chosenPatchName
      );
      writer.flush();
    }
  }

  @Override
  public void noPatchesFound(String classSlashName) {
    synchronized (lock) {
      writer.printf("    %s: no patches found%n", classSlashName);
      writer.flush();
    }
  }

  @Override
  public void classPatched(String classSlashName, byte[] sourceBytes, byte[] resultBytes) {
    synchronized (lock) {
      writer.printf("    %s: patches applied%n", classSlashName);
      // No line break follows "before", because dumpBinary starts each 40-byte row on a new line;
      // for an empty array it only ends the current line.
      writer.printf("    %s: before", classSlashName);
      PatchLoggingUtil.dumpBinary(writer, sourceBytes);
      writer.printf("    %s: after", classSlashName);
      PatchLoggingUtil.dumpBinary(writer, resultBytes);
      writer.flush();
    }
  }
}
