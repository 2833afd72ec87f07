/*
 * Immutable holder for four request metadata strings. The constructor copies each argument into
 * its matching final field without checks, so any of them may be null.
 */
package valvirel.core.servlet;

public class ServletRequestMetadataAttributes {

	public final String localName;
	public final String remoteUser;
	public final String requestCookiesCsv;
	public final String serverName;

	public ServletRequestMetadataAttributes(
			final String localName,
			final String remoteUser,
			final String requestCookiesCsv,
			final String serverName) {
		this.localName = localName;
		this.requestCookiesCsv = requestCookiesCsv;
		this.remoteUser = remoteUser;
		this.serverName = serverName;
	}

}
