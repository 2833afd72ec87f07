/*
 * Callback interface that receives a report for each step of patch installation and class
 * transformation. NOOP ignores every report. ClassPatchTransformer reports redefinition outcomes
 * and bytecode read failures. ClassBytesTransformer reports the per-class outcome of each
 * transform.
 */
package valvirel.core.patch.cg;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Collection;

import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.Method;
import valvirel.core.patch.cg.constpool.PoolAccessException;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.MethodPatchInfo;

public interface CombinedPatchSensor {
	/**
	 * Every method here is empty; pass it wherever no reporting is needed.
	 */
	CombinedPatchSensor NOOP = new CombinedPatchSensor() {
		@Override
		public void untransformableClass(String classSlashName) {
		}

		@Override
		public void unmodifiableClassFound(UnmodifiableClassException cause) {
		}

		@Override
		public void bytecodeNotFound(Class<?> clazz) {
		}

		@Override
		public void bytecodeLoadingFailure(Class<?> clazz, Throwable reason) {
		}

		@Override
		public void redefineRequested(Collection<ClassDefinition> retransfromedClasses) {
		}

		@Override
		public void noPatchesFound(String classSlashName) {
		}

		@Override
		public void patchesFound(String classSlashName, Collection<ClassPatch> patches) {
		}

		@Override
		public void invalidClassFile(String classSlashName, byte[] classBytes, FormatException e) {
		}

		@Override
		public void noApplicablePatchesFound(String classSlashName, ClassFile classFile) {
		}

		@Override
		public void patchFailureDueToConstantPool(String classSlashName, ClassFile classFile, PoolAccessException e) {
		}

		@Override
		public void patchObserved(String classSlashName, ClassFile classFile, Method targetMethod, String patchName) {
		}

		@Override
		public void patchSuppressed(String classSlashName, ClassFile classFile, Method targetMethod,
			String previousPatchName, String newPatchName) {
		}

		@Override
		public void targetMethodNotFound(String classSlashName, ClassFile classFile, String patchName,
			MethodPatchInfo methodPatch) {
		}

		@Override
		public void noCompatiblePatch(String classSlashName, ClassFile classFile, int classChecksum, String patchName,
			MethodPatchInfo methodPatch) {
		}

		@Override
		public void patchSelected(String classSlashName, ClassFile classFile, Method targetMethod,
			String chosenPatchName) {
		}

		@Override
		public void classPatched(String classSlashName, byte[] sourceBytes, byte[] resultBytes) {
		}
	};

	/**
	 * A loaded class that was selected for redefinition but is not modifiable is skipped and left
	 * out of the batch.
	 */
	void untransformableClass(String classSlashName);

	void unmodifiableClassFound(UnmodifiableClassException cause);

	/**
	 * Called when the class file resource stream is null, which is also when getBytecodeForClass
	 * returns null.
	 */
	void bytecodeNotFound(Class<?> clazz);

	/**
	 * Receives any Throwable raised while the stream is opened or read, errors included.
	 */
	void bytecodeLoadingFailure(Class<?> clazz, Throwable reason);

	/**
	 * Receives the whole batch just before redefineClasses; it is called only when the batch is
	 * not empty.
	 */
	void redefineRequested(Collection<ClassDefinition> retransfromedClasses);

	/**
	 * Called for each class passed to transfrom that no patch targets. While the transformer is
	 * installed, this happens on every class load.
	 */
	void noPatchesFound(String classSlashName);

	void patchesFound(String classSlashName, Collection<ClassPatch> patches);

	/**
	 * classBytes holds the input exactly as it was received, since the class could not be parsed.
	 */
	void invalidClassFile(String classSlashName, byte[] classBytes, FormatException e);

	void noApplicablePatchesFound(String classSlashName, ClassFile classFile);

	/**
	 * Writing the patched class failed, and the class keeps its original bytes.
	 */
	void patchFailureDueToConstantPool(String classSlashName, ClassFile classFile, PoolAccessException e);

	void patchObserved(String classSlashName, ClassFile classFile, Method targetMethod, String patchName);

	void patchSuppressed(String classSlashName, ClassFile classFile, Method targetMethod, String previousPatchName,
		String newPatchName);

	void targetMethodNotFound(String classSlashName, ClassFile classFile, String patchName,
		MethodPatchInfo methodPatch);

	void noCompatiblePatch(String classSlashName, ClassFile classFile, int classChecksum, String patchName,
		MethodPatchInfo methodPatch);

	void patchSelected(String classSlashName, ClassFile classFile, Method targetMethod, String chosenPatchName);

	/**
	 * Receives the input bytes and the patched result only after a successful patch.
	 */
	void classPatched(String classSlashName, byte[] sourceBytes, byte[] resultBytes);

}
