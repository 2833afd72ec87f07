/*
 * Maps an HTTP method name, compared case-insensitively, to GET, POST or UNIDENTIFIED, each with a
 * token key string. TOKEN_KEYS collects the GET and POST keys once the constants exist.
 */
package valvirel.core.servlet;

/**
 * Support POST and GET requests for token injection
 */
public enum CSRFHttpMethod {

	GET("_OCEANIC_GET_CSRF_TOKEN"),
	POST("_OCEANIC_POST_CSRF_TOKEN"),
	UNIDENTIFIED("");

	final static String[] TOKEN_KEYS;

	private String tokenKey;

	static {
		TOKEN_KEYS = new String[] { GET.tokenKey(), POST.tokenKey() };
	}

	CSRFHttpMethod(String attribute) {
		this.tokenKey = attribute;
	}

	String tokenKey() {
		return tokenKey;
	}

	/**
	 * A null name, or any other method such as PUT, yields UNIDENTIFIED.
	 */
	public static CSRFHttpMethod resolve(final String method) {
		if (method != null) {
			if (GET.name().equalsIgnoreCase(method)) {
				return GET;
			}
			else if (POST.name().equalsIgnoreCase(method)) {
				return POST;
			}
		}
		return UNIDENTIFIED;
	}

	public boolean isSupported() {
		return this != UNIDENTIFIED;
	}

	static boolean isSupported(String method) {
		return resolve(method) != UNIDENTIFIED;
	}

}
