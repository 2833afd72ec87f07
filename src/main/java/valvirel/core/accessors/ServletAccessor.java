package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls Servlet.service on a servlet passed as plain Object.
 */
public class ServletAccessor {
	private final MegamorphicMethod<Void> service;

	ServletAccessor(ServletApiVersion version) {
		final String ns = version.namespacePrefix;
		// Both parameter types carry the prefix, so the descriptor matches only service of the
		// servlet's own API namespace.
		service = new MegamorphicMethod<>(ns + "/servlet/Servlet.service(L" + ns + "/servlet/ServletRequest;L" + ns + "/servlet/ServletResponse;)V");
	}

	/**
	 * Exceptions thrown by the servlet reach the caller unwrapped.
	 */
	public void service(Object servlet, Object request, Object response) throws Exception {
		service.invoke(servlet, request, response);
	}
}
