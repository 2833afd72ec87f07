/*
 * Receives callbacks while one archive is read: skipped non-patch entries, the start, success or
 * failure of each patch entry with its class name, and failure of the archive as a whole. NOOP
 * ignores every call, for callers that need no reporting.
 */
package valvirel.core.patch.cg.patchfile;

public interface PatchArchiveLoadSensor {
	public static final PatchArchiveLoadSensor NOOP = new PatchArchiveLoadSensor() {
		@Override
		public void nonPatchEntry(final String entryName) {
		}

		@Override
		public void loadingPatch(final String entryName, final String className) {
		}

		@Override
		public void loadFailure(final String entryName, final String className, final Throwable cause) {
		}

		@Override
		public void loadSuccess(final String entryName, final String className, final PatchDescription patch) {
		}

		@Override
		public void archiveLoadFailure(Throwable cause) {
		}

		@Override
		public void archiveLoadSuccess() {
		}
	};

	void nonPatchEntry(final String entryName);
	void loadingPatch(final String entryName, final String className);
	void loadFailure(final String entryName, final String className, final Throwable cause);
	void loadSuccess(final String entryName, final String className, final PatchDescription patch);
	void archiveLoadFailure(final Throwable cause);
	void archiveLoadSuccess();
}
