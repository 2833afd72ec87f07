/*
 * Builds the patching chain: a ClassBytesTransformer from the initial patches, wrapped in a
 * ClassPatchTransformer that is installed into Instrumentation and redefines the classes already
 * loaded. setNewPatches builds a fresh bytes transformer from the initial patches plus the given
 * ones and hands it to the installed transformer, which redefines every affected class.
 */
package valvirel.core.patch.cg;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import valvirel.core.patch.cg.patchfile.PatchDescription;

/**
 * This provides an API for hot-swapping patches into the coarse-grained patching
 * services
 */
public final class CoarseGrainedPatchService implements RapidPatchConfigurationService {
	public static CoarseGrainedPatchService createAndInstall(Instrumentation instrumentation,
		CombinedPatchSensor patchSensor, Collection<PatchDescription> initialPatches) {
		ClassBytesTransformer bytesTransformer = ClassBytesTransformer.create(initialPatches, patchSensor);
		ClassPatchTransformer patchTransformer =
			ClassPatchTransformer.createAndInstall(bytesTransformer, instrumentation, patchSensor);
		return new CoarseGrainedPatchService(patchTransformer, patchSensor, initialPatches);
	}

	private final ClassPatchTransformer transformer;
	private final CombinedPatchSensor sensor;
	private final Collection<PatchDescription> initialPatches;

	private CoarseGrainedPatchService(ClassPatchTransformer transformer, CombinedPatchSensor sensor,
		Collection<PatchDescription> initialPatches) {
		this.transformer = transformer;
		this.sensor = sensor;
		this.initialPatches = initialPatches;
	}

	/**
	 * The initial patches stay installed next to the new ones.
	 */
	@Override
	public void setNewPatches(Collection<PatchDescription> newPatches) {
		// Every call starts again from the initial patches, so the patches from the previous call
		// are dropped. For example, initial {P} followed by calls with {Q} and then {R} leaves {P,
		// R} active. The copy keeps initialPatches itself unchanged.
		List<PatchDescription> patches = new ArrayList<>(initialPatches);
		patches.addAll(newPatches);
		ClassBytesTransformer newBytesTransformer = ClassBytesTransformer.create(patches, sensor);
		transformer.setNewTransformer(newBytesTransformer);
	}

}
