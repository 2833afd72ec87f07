package valvirel.core.ai.logging.cef;

/**
 * Listener of all the produced CEF events by AI rules
 *
 */
public interface CefEventListener {
	/**
	 * Invoked when a new CEF event is generated
	 * @param cefHeader generated CEF header
	 * @param extensionKeys table of CEF extension keys
	 * @param extensionValues table of CEF extension values per event
	 */
	void cefEvent(String cefHeader, String[] extensionKeys, String[][] extensionValues);
}
