package valvirel.core.privileges;

/**
 * Instances of this interface provide information on the
 * privileged status of code currently being executed.
 */
public interface PrivilegedContext {

	/**
	 * An instance which is always returning false for isInsidePrivilegedContext()
	 */
	PrivilegedContext NOT_PRIVILEGED = new PrivilegedContext() {

		// Shared constant that reports never being privileged, for callers with no controller.
		@Override
		public boolean isInsidePrivilegedContext() {
			return false;
		}
	};

	/**
	 * An instance which returns always true upon isInsidePrivilegedContext()
	 */
	PrivilegedContext PRIVILEGED = new PrivilegedContext() {

		// Shared constant that reports always being privileged.
		@Override
		public boolean isInsidePrivilegedContext() {
			return true;
		}
	};

	
	/**
	 * Returns true if currently inside a privileged context,
	 * and false otherwise
	 */
	boolean isInsidePrivilegedContext();
	
}
