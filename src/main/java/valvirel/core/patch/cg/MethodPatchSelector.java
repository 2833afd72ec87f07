/*
 * Chooses, for one class being transformed, at most one patch variant per method, then supplies
 * that variant's attribute bytes when the class-file rewriter asks about each method. addPatch
 * finds each target method by name and descriptor and picks a variant that fits the class
 * checksum. It records the variant in chosenPatches, and a later patch for the same method
 * replaces the earlier one. reportEffectivePatches announces the final choices to the sensor.
 * patch returns null for methods with no selection, or the variant's bytes with constant-pool
 * references relocated into the pool being built.
 */
package valvirel.core.patch.cg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.classfile.Attributes;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.Method;
import valvirel.core.patch.cg.classfile.MethodPatcher;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.PoolAccessException;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.MethodPatchInfo;
import valvirel.core.patch.cg.patchfile.MethodPatchVariant;

final class MethodPatchSelector implements MethodPatcher {
  private final String classSlashName;
  private final ClassFile classFile;
  private final int classChecksum;
  private final CombinedPatchSensor sensor;
  /**
   * Holds at most one entry per target Method, compared by identity; select updates an existing
   * entry in place instead of adding a second one.
   */
  private final Collection<PatchSelection> chosenPatches = new ArrayList<>();

  MethodPatchSelector(
      String classSlashName,
      ClassFile classFile,
      int classChecksum, 
      CombinedPatchSensor sensor
  ) {
    this.classSlashName = classSlashName;
    this.classFile = classFile;
    this.classChecksum = classChecksum;
    this.sensor = sensor;
  }

  void addPatch(String patchName, ClassPatch patch) {
    for (MethodPatchInfo methodPatch : patch.getMethodPatches()) {
      addMethodPatch(patchName, methodPatch);
    }
  }

  void reportEffectivePatches() {
    for (PatchSelection patchSelecion : chosenPatches) {
      sensor.patchSelected(
          classSlashName,
          classFile,
          patchSelecion.targetMethod,
          patchSelecion.chosenPatchName
      );
    }
    // Reported only after every selection has been announced, and only when nothing was selected.
    if (noApplicablePatches()) {
      sensor.noApplicablePatchesFound(classSlashName, classFile);
    }
  }

  boolean noApplicablePatches() {
    return chosenPatches.isEmpty();
  }

  @Override
  public Bytes patch(
      String methodName,
      String methodSignature,
      Attributes originalAttributes,
      ConstantPoolBuilder poolBuilder
  ) throws PoolAccessException {
    // The rewriter supplies a name and descriptor rather than a Method, so the lookup compares
    // those strings with each selection's target.
    PatchSelection selection = findSelection(methodName, methodSignature);
    if (selection == null) {
      return null;
    }

    return applyPatchVariant(selection.chosenPatchData, poolBuilder);
  }

  private void addMethodPatch(String patchName, MethodPatchInfo methodPatch) {
    // The name and descriptor must both match exactly; a patch for an overload with another
    // descriptor is reported as not found.
    Method targetMethod = findTargetMethod(methodPatch);
    if (targetMethod == null) {
      sensor.targetMethodNotFound(classSlashName, classFile, patchName, methodPatch);
      return;
    }
      
    MethodPatchVariant targetVariant = getPatchVariant(methodPatch);
    if (targetVariant == null) {
      sensor.noCompatiblePatch(
            classSlashName,
            classFile,
            classChecksum,
            patchName,
            methodPatch
      );
      return;
    }

    select(patchName, targetMethod, targetVariant);
  }

  private Method findTargetMethod(MethodPatchInfo methodPatch) {
    for (Method maybeTarget : classFile.getMethods().getMethods()) {
      if (maybeTarget.getName().equals(methodPatch.getName())
          && maybeTarget.getDescriptor().equals(methodPatch.getDescriptor())
      ) {
        return maybeTarget;
      }
    }
    return null;
  }

  /**
   * A variant with an empty checksum list acts as a wildcard. A variant whose applicableToChecksum
   * accepts classChecksum returns at once, even if a wildcard came earlier. When several wildcards
   * exist, the last one is kept. With no match and no wildcard, the result is null, and
   * addMethodPatch reports noCompatiblePatch.
   */
  private MethodPatchVariant getPatchVariant(MethodPatchInfo patchInfo) {
    MethodPatchVariant wildcard = null;
    for (MethodPatchVariant candidate : patchInfo.getPatchVariants()) {
      if (candidate.getChecksums().length == 0) {
        wildcard = candidate;
      } else if (candidate.applicableToChecksum(classChecksum)) {
        return candidate;
      }
    }
    return wildcard;
  }

  private void select(String patchName, Method targetMethod, MethodPatchVariant variant) {
    // A selection already made for this Method decides between observing a new choice and
    // suppressing the old one.
    PatchSelection existingSelection = findSelection(targetMethod);
    if (existingSelection == null) {
      sensor.patchObserved(classSlashName, classFile, targetMethod, patchName);
      PatchSelection newSelection = new PatchSelection(targetMethod, patchName, variant);
      chosenPatches.add(newSelection);
    } else {
      sensor.patchSuppressed(
          classSlashName,
          classFile,
          targetMethod,
          existingSelection.chosenPatchName,
          patchName
      );
      // The last addPatch call that reaches a method wins; patchObserved is not sent again for the
      // replacement.
      existingSelection.chosenPatchName = patchName;
      existingSelection.chosenPatchData = variant;
    }
  }

  private PatchSelection findSelection(Method method) {
    for (PatchSelection selection : chosenPatches) {
      if (selection.targetMethod == method) {
        return selection;
      }
    }
    return null;
  }

  private PatchSelection findSelection(String name, String descriptor) {
    for (PatchSelection selection : chosenPatches) {
      if (selection.targetMethod.getName().equals(name)
          && selection.targetMethod.getDescriptor().equals(descriptor)
      ) {
        return selection;
      }
    }
    return null;
  }
  
  private Bytes applyPatchVariant(
      MethodPatchVariant patchVariant,
      ConstantPoolBuilder poolBuilder
  ) throws PoolAccessException {
    // Works on a fresh copy, so writing relocated indexes never alters the variant's own blob.
    byte[] result = attributesBlobAsBytes(patchVariant);
    int[] relocationOffsets = patchVariant.getRelocations();
    List<Constant<?>> constants = patchVariant.getRelocatedConstanst();
    // Offsets and constants are parallel: the i-th offset receives the pool index of the i-th
    // constant, written big-endian in two bytes. For example, index 300 (0x012C) stores 0x01 at
    // the offset and 0x2C at offset+1.
    for (int i = 0; i < relocationOffsets.length; i++) {
      // Reuses an equal constant already in the pool or appends a new one; a PoolAccessException
      // thrown here leaves patch without a result.
      int newConstantIndex = poolBuilder.addIfNotExistsAndGetIndex(constants.get(i));
      int destinationOffset = relocationOffsets[i];
      result[destinationOffset] = (byte) (newConstantIndex >> 8);
      result[destinationOffset + 1] = (byte) newConstantIndex;
    }
    return new ByteSequence(result);
  }
  
  private static byte[] attributesBlobAsBytes(MethodPatchVariant patchVariant) {
    byte[] result = new byte[patchVariant.getAttributesBlob().getByteCount()];
    patchVariant.getAttributesBlob().copyTo(result, 0);
    return result;
  }

  /**
   * The target is fixed, while the name and variant change when a later patch for the same method
   * replaces the earlier one.
   */
  static final class PatchSelection {
    private final Method targetMethod;
    private String chosenPatchName;
    private MethodPatchVariant chosenPatchData;

    PatchSelection(
        Method targetMethod,
        String chosenPatchName,
        MethodPatchVariant chosenPatchData
    ) {
      this.targetMethod = targetMethod;
      this.chosenPatchName = chosenPatchName;
      this.chosenPatchData = chosenPatchData;
    }
  }
}
