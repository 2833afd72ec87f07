/*
 * Groups patch descriptions by target class once, at creation. For each class handed to transfrom,
 * it parses the bytes, hashes a canonical text form of the class, and lets a MethodPatchSelector
 * choose which patches apply. It then writes the patched class file. Every outcome is reported to
 * the sensor: no patches, unparsable class, nothing applicable, constant-pool failure, or success.
 * A null result leaves the class bytes as they were.
 */
package valvirel.core.patch.cg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.checksum.CanonicalText;
import valvirel.core.patch.cg.checksum.Murmur3TextConsumer;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.WriteOnlyPatchedClassFile;
import valvirel.core.patch.cg.constpool.PoolAccessException;
import valvirel.core.patch.cg.patchfile.PatchDescription;

/**
 * Applies the patches targeting a class to its bytecode. Patches are grouped by target class and ordered by
 * patch priority.
 */
final class ClassBytesTransformer {
	/**
	 * Ties return 0, and Collections.sort is stable, so equal priorities keep their input order.
	 * For example, A(5), B(1), C(5) sorts to B, A, C.
	 */
	private static final Comparator<PatchDescription> PATCH_PRIORITY_COMPARATOR =
		new Comparator<PatchDescription>() {
			@Override
			public int compare(PatchDescription left, PatchDescription right) {
				if (left.getPatchBody().getPatchPriority() < right.getPatchBody().getPatchPriority()) {
					return -1;
				} else if (left.getPatchBody().getPatchPriority() > right.getPatchBody().getPatchPriority()) {
					return 1;
				}
				return 0;
			}
		};
	private final CombinedPatchSensor patchSensor;
	private final Map<String, List<PatchDescription>> patches;

	static ClassBytesTransformer create(Iterable<PatchDescription> patches, CombinedPatchSensor patchSensor) {
		Map<String, List<PatchDescription>> patchesForClasses = sortAndOrganizePatches(patches);
		return new ClassBytesTransformer(patchesForClasses, patchSensor);
	}

	private ClassBytesTransformer(Map<String, List<PatchDescription>> patches, CombinedPatchSensor patchSensor) {
		this.patches = patches;
		this.patchSensor = patchSensor;
	}

	/**
	 * Returns the patched bytecode of the class, or null if the class is left unchanged.
	 */
	public byte[] transfrom(String classSlashName, byte[] classBytes) {
		// Keys are slash names such as "java/util/Map$Entry", the same form the JVM passes to a
		// class file transformer.
		List<PatchDescription> potentialPatches = patches.get(classSlashName);
		if (potentialPatches == null || potentialPatches.isEmpty()) {
			patchSensor.noPatchesFound(classSlashName);
			return null;
		}

		// an unparsable class is reported and left unpatched
		ClassFile classFile;
		int checksum;
		try {
			classFile = ClassFile.read(new ByteSequence(classBytes, classSlashName));
			// Both reading the class and computing its checksum can throw FormatException, and
			// both are handled the same way.
			checksum = calculateChecksum(classFile);
		} catch (FormatException e) {
			patchSensor.invalidClassFile(classSlashName, classBytes, e);
			return null;
		}

		// The selector receives the parsed class and its checksum, and collects patches one at a
		// time.
		MethodPatchSelector selector = new MethodPatchSelector(classSlashName, classFile, checksum, patchSensor);

		// patches are offered in priority order
		for (PatchDescription patch : potentialPatches) {
			selector.addPatch(patch.getName(), patch.getPatchBody());
		}

		selector.reportEffectivePatches();
		// If nothing applies, no class file is built and the original bytes stay in use.
		if (selector.noApplicablePatches()) {
			return null;
		}

		Bytes patchResult;
		try {
			// On a constant-pool failure the class is reported and stays unpatched; it does not
			// fail the load.
			patchResult = WriteOnlyPatchedClassFile.from(classFile, selector);
		} catch (PoolAccessException e) {
			patchSensor.patchFailureDueToConstantPool(classSlashName, classFile, e);
			return null;
		}

		// Bytes is copied into an array of exactly its byte count.
		byte[] resultBytes = new byte[patchResult.getByteCount()];
		patchResult.copyTo(resultBytes, 0);

		patchSensor.classPatched(classSlashName, classBytes, resultBytes);

		return resultBytes;
	}

	/**
	 * This is true for any class that some patch targets, even if none of those patches turns out
	 * to apply. The redefinition logic relies on this.
	 */
	boolean canTransform(String slashClassName) {
		return patches.containsKey(slashClassName);
	}

	/**
	 * Murmur3 hash of the canonical text of the class file.
	 */
	private int calculateChecksum(ClassFile classFile) throws FormatException {
		// createText feeds the canonical text into the consumer, and finish returns the Murmur3
		// hash of everything it received.
		Murmur3TextConsumer consumer = new Murmur3TextConsumer();
		CanonicalText.createText(classFile, consumer);
		return consumer.finish();
	}

	private static Map<String, List<PatchDescription>> sortAndOrganizePatches(Iterable<PatchDescription> patches) {
		// group patches by target classes
		Map<String, List<PatchDescription>> result = new HashMap<String, List<PatchDescription>>();
		// A class's list is created on its first patch, so no stored list is ever empty.
		for (PatchDescription patchToOrganize : patches) {
			String classToPatch = patchToOrganize.getPatchBody().getTargetClass();
			List<PatchDescription> patchesForClass = result.get(classToPatch);
			if (patchesForClass == null) {
				patchesForClass = new ArrayList<PatchDescription>();
				result.put(classToPatch, patchesForClass);
			}
			patchesForClass.add(patchToOrganize);
		}
		// sort patches of each class by ascending priority value
		for (List<PatchDescription> patchesToSort : result.values()) {
			Collections.sort(patchesToSort, PATCH_PRIORITY_COMPARATOR);
		}
		return result;
	}
}
