package valvirel.core.privileges;

/**
 * A privileged controller conveys methods
 * to alter the status of the same privileged
 * context upheld by instances of this interface.
 */
public interface PrivilegedContextController extends PrivilegedContext {
	
	/**
	 * Starts a privileged context
	 */
	void startPrivilegedContext();

	/**
	 * Closes a previously started
	 * privileged context
	 */
	void endPrivilegedContext();
}
