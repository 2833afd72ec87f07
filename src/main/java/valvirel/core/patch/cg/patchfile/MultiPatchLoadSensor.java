/*
 * Receives callbacks for a directory load: the start, one call per archive file that returns the
 * sensor for that archive, a failure, and the final patch count. NOOP ignores all calls and hands
 * out PatchArchiveLoadSensor.NOOP.
 */
package valvirel.core.patch.cg.patchfile;

import java.io.File;

public interface MultiPatchLoadSensor {
	public static final MultiPatchLoadSensor NOOP = new MultiPatchLoadSensor() {
		@Override
		public void loadingStarted(final File directory) {
		}

		@Override
		public PatchArchiveLoadSensor patchArchiveFound(final File patchArchive) {
			return PatchArchiveLoadSensor.NOOP;
		}

		@Override
		public void loadingFinished(final int classesWithPatches) {
		}

		@Override
		public void loadingFailed(final Throwable cause) {
		}
	};

	void loadingStarted(File directory);
	PatchArchiveLoadSensor patchArchiveFound(File patchArchive);
	void loadingFinished(int classesWithPatches);
	void loadingFailed(Throwable cause);
}
