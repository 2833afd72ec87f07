/*
 * Immutable holder for the client-address headers of one request. The factory folds a multi-valued
 * X-Forwarded-For header into one comma-separated string, and the other three headers are stored
 * as given.
 */
package valvirel.core.servlet;

import java.util.Collections;
import java.util.Enumeration;

import valvirel.core.utils.StringUtils;

public class ServletRequestHeaders {

	public final String cfConnectingIp;
	public final String cfConnectingIpv6;
	public final String xForwardedForCsv;
	public final String xRealIp;

	static ServletRequestHeaders make(
			final String cfConnectingIp,
			final String cfConnectingIpv6,
			final Enumeration<String> xForwardedFor,
			final String xRealIp) {
		// A null or empty enumeration gives null rather than an empty string. Collections.list
		// reads the enumeration to its end, so the caller cannot iterate it again.
		final String xForwardedForCsv = xForwardedFor != null && xForwardedFor.hasMoreElements() ?
				StringUtils.join(Collections.list(xForwardedFor), ",") : null;
		return new ServletRequestHeaders(
				cfConnectingIp, cfConnectingIpv6, xForwardedForCsv, xRealIp);
	}

	public ServletRequestHeaders(
			final String cfConnectingIp,
			final String cfConnectingIpv6,
			final String xForwardedForCsv,
			final String xRealIp) {
		this.cfConnectingIp = cfConnectingIp;
		this.cfConnectingIpv6 = cfConnectingIpv6;
		this.xForwardedForCsv = xForwardedForCsv;
		this.xRealIp = xRealIp;
	}

}
