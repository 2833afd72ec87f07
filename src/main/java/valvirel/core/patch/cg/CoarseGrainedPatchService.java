package valvirel.core.patch.cg;

import java.lang.instrument.Instrumentation;
import java.util.Collection;

import valvirel.core.patch.cg.patchfile.PatchDescription;

/**
 * This provides an API for hot-swapping patches into the coarse-grained patching
 * services
 */
public final class CoarseGrainedPatchService implements RapidPatchConfigurationService {
	/**
	 * Installs the transformer and at once redefines loaded classes that the initial patches
	 * target.
	 */
	public static CoarseGrainedPatchService createAndInstall(Instrumentation instrumentation,
		CombinedPatchSensor patchSensor, Collection<PatchDescription> initialPatches) {
		ClassBytesTransformer bytesTransformer = ClassBytesTransformer.create(initialPatches, patchSensor);
		ClassPatchTransformer patchTransformer =
			ClassPatchTransformer.createAndInstall(bytesTransformer, instrumentation, patchSensor);
		return new CoarseGrainedPatchService(patchTransformer, patchSensor);
	}

	private final ClassPatchTransformer transformer;
	private final CombinedPatchSensor sensor;

	private CoarseGrainedPatchService(ClassPatchTransformer transformer, CombinedPatchSensor sensor) {
		this.transformer = transformer;
		this.sensor = sensor;
	}

	@Override
	public void setNewPatches(Collection<PatchDescription> newPatches) {
		ClassBytesTransformer newBytesTransformer = ClassBytesTransformer.create(newPatches, sensor);
		transformer.setNewTransformer(newBytesTransformer);
	}

}
