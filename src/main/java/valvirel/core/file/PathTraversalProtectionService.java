/*
 * Contract for checking file and resource paths; true lets the access proceed.
 */
package valvirel.core.file;

public interface PathTraversalProtectionService {

	/**
	 * Allows every path of both kinds.
	 */
	PathTraversalProtectionService NO_PROTECTION = new PathTraversalProtectionService() {
		@Override
		public boolean verifyAndApplyResourceAction(String path) {
			return true;
		}
		@Override
		public boolean verifyAndApplyAction(String path) {
			return true;
		}
	};

	boolean verifyAndApplyAction(String path);
	boolean verifyAndApplyResourceAction(String path);
}
