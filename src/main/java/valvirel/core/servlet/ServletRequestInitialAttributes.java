/*
 * Immutable holder for a request's method and URI, stored exactly as passed.
 */
package valvirel.core.servlet;

public class ServletRequestInitialAttributes {

	public final String requestMethod;
	public final String requestUri;

	public ServletRequestInitialAttributes(final String method, final String uri) {
		this.requestMethod = method;
		this.requestUri = uri;
	}

}
