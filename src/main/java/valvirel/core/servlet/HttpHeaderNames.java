package valvirel.core.servlet;

/**
 * Commonly used HTTP header names. Used to hide hardcoded HTTP header names used across the engine.
 *
 */
class HttpHeaderNames {

	/**
	 * Also used as the state key for the request URL, which is read when the CSRF injector is set
	 * up.
	 */
	static final String X_OCEANIC_REQUEST_URL = "X-Oceanic-Request-URL";

	/**
	 * CloudFlare http extensions.
	 */
	static final String CF_CONNECTING_IP   = "CF-Connecting-IP";
	static final String CF_CONNECTING_IPV6 = "CF-Connecting-IPV6";
	static final String X_FORWARDED_FOR    = "X-Forwarded-For";
	static final String X_REAL_IP    = "X-Real-IP";
	static final String X_REQUESTED_WITH = "X-Requested-With";

}
