/*
 * Decides whether a POST request may proceed by matching its source headers (Origin, Referer,
 * X-Forwarded-For) against its target host headers (Host, X-Forwarded-Host). The check runs only
 * when a thread event exists, rule storage is loaded, the request has a session and the URI is set
 * for origin validation. A source on the always-allowed host list lets the request through before
 * any matching. A failed match is logged to the CSRF rule storage, whose isAllowed setting then
 * decides the outcome, and any exception during validation lets the request through.
 */
package valvirel.core.servlet;

import valvirel.core.accessors.CookieAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.CsrfRuleStorage;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.StringUtils;

class CSRFOriginsHandle {

	private final CookieAccessor cookieAccess;
	private final ServletRequestAccessor servletRequestAccess;

	private final HttpRuleService httpRuleService;
	/**
	 * This order fixes the index of each value in the sourceHosts arrays built below and passed to
	 * logEvent.
	 */
	private static final String[] SOURCE_HEADERS = new String[]{ "Origin", "Referer", "X-Forwarded-For" };
	private static final String[] TARGET_HEADERS = new String[]{ "Host", "X-Forwarded-Host"};
	private final ReloadableValue<String> optionalSessionCookieName;

	CSRFOriginsHandle(CookieAccessor cookieAccess, ServletRequestAccessor servletRequestAccess, HttpRuleService httpRuleService, ReloadableValue<String> optionalSessionCookieName) {
		this.cookieAccess = cookieAccess;
		this.servletRequestAccess = servletRequestAccess;
		this.httpRuleService = httpRuleService;
		this.optionalSessionCookieName = optionalSessionCookieName;
	}

	private static boolean isSessionCookieSpecifiedByUser(final String specifiedCookieName) {
		return StringUtils.isNotNullAndNotEmpty(specifiedCookieName);
	}

	/**
	 * A session counts as present when the configured session cookie is sent, or, with no cookie
	 * name configured, when the servlet request has a session; requests without one are never
	 * origin-checked.
	 */
	private boolean hasSession(final Object request) {
		String specifiedCookieName = optionalSessionCookieName.getValue();
		if (isSessionCookieSpecifiedByUser(specifiedCookieName)) {
			return null != cookieAccess.getCookieValue(servletRequestAccess.getCookies(request), specifiedCookieName);
		}

		return SessionAccessUtils.getSession(servletRequestAccess, request) != null;
	}

	/***
	 * Whether the origin of requests with this HTTP method is checked
	 */
	private boolean isSupportedHttpMethod(final String httpMethod) {
		// only POST requests are checked
		return CSRFHttpMethod.POST.name().equalsIgnoreCase(httpMethod);
	}

	/**
	 * False when no event is bound to the current thread.
	 */
	public boolean hasCSRFOriginValidationFailed() {
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		if (event != null) {
			return ServletServiceEvent.hasCSRFOriginValidationFailed(event);
		}
		return false;
	}

	/***
	 * @return true if the request may proceed, false to block it
	 */
	boolean hasValidOrigin(final Object request, final String httpMethod) {
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		if (event == null) {
			return true;
		}

		HttpRuleStorage storage = httpRuleService.getHttpRuleStorage();
		// Any false condition here, such as a GET request or a missing session, lets the request
		// through without consulting the rule's URI list.
		if (storage != null && isSupportedHttpMethod(httpMethod) && hasSession(request) && storage.shouldValidateUriCSRFOrigins(ServletServiceEvent.getCurrentHttpRequestURI(event))) {
			try {
				CsrfRuleStorage csrfRuleStorage = storage.getCsrfStorage();
				// With an allow list, one pass reads the source headers and stops early on an
				// allowed host; a null result means such a host was found.
				if (csrfRuleStorage.hasAlwaysAllowedHosts()) {
					String[] sourceHosts = validateWithAllowedHosts(request, csrfRuleStorage);
					if (sourceHosts == null)
						return true;
					return validateWithHostHeaders(csrfRuleStorage, request, sourceHosts);
				}
				return validateWithHostHeaders(csrfRuleStorage, request);
			} catch (Throwable t) {
				if (BuiltInSelfTest.SERVLET.isEnabled()) {
					BuiltInSelfTest.SERVLET.fail(t);
				}
				return true;
			}
		} else
			return true;
	}

	/**
	 * Returns null as soon as a non-null source header is an allowed host; otherwise returns the
	 * values read, in SOURCE_HEADERS order with null for absent headers, so they are not read
	 * twice.
	 */
	private String[] validateWithAllowedHosts(Object request, CsrfRuleStorage csrfStorage) {
		String[] sourceHosts = new String[SOURCE_HEADERS.length];
		for (int i = 0; i < SOURCE_HEADERS.length; i++) {
			String sourceHeaderValue = servletRequestAccess.getHeader(request, SOURCE_HEADERS[i]);
			if (sourceHeaderValue != null && csrfStorage.isAllowedHost(sourceHeaderValue)) {
				return null;
			}
			sourceHosts[i] = sourceHeaderValue;
		}
		return sourceHosts;
	}

	private boolean validateWithHostHeaders(CsrfRuleStorage csrfRuleStorage, Object request) {
		String[] sourceHosts = new String[SOURCE_HEADERS.length];
		for (int i = 0; i < SOURCE_HEADERS.length; i++) {
			sourceHosts[i] = servletRequestAccess.getHeader(request, SOURCE_HEADERS[i]);
		}
		return validateWithHostHeaders(csrfRuleStorage, request, sourceHosts);
	}

	private boolean validateWithHostHeaders(CsrfRuleStorage csrfRuleStorage, Object request, String[] sourceHosts) {
		// ArraysUtils.containsElements decides whether any source value counts as present; if not,
		// the failure is logged with no origins or targets.
		if (!ArraysUtils.containsElements(sourceHosts)) {
			return applyAction(csrfRuleStorage, "Missing source origin");
		}

		String[] targetHosts = new String[TARGET_HEADERS.length];
		for (int i = 0; i < TARGET_HEADERS.length; i++) {
			String targetHost = servletRequestAccess.getHeader(request, TARGET_HEADERS[i]);
			if (targetHost != null) {
				// Only an index above zero cuts the port, so "example.com:8080" becomes
				// "example.com" while a value starting with ':' stays whole.
				int portDelimiterIndex = targetHost.indexOf(':');
				if (portDelimiterIndex > 0) {
					targetHost = targetHost.substring(0, portDelimiterIndex);
				}

				// Any non-null source value inside the target's domain, as judged by
				// DomainNameUtils.isUrlInDomain, passes the request at once.
				for (String sourceHost : sourceHosts) {
					if (sourceHost != null && DomainNameUtils.isUrlInDomain(sourceHost, targetHost)) {
						return true;
					}
				}

				// Kept only for the log; absent target headers leave their slot null.
				targetHosts[i] = targetHost;
			}
		}

		// Reached only when no source and target pair matched.
		return applyAction(csrfRuleStorage, "Source origin does not match target origin", sourceHosts, targetHosts);
	}

	/**
	 * Logs first, then returns the storage's isAllowed setting, so the configured rule, not this
	 * class, decides whether a failed request is blocked.
	 */
	private static boolean applyAction(CsrfRuleStorage csrfRuleStorage, String reason, String[] origins, String[] targets) {
		csrfRuleStorage.logEvent(reason, origins, targets);
		return csrfRuleStorage.isAllowed();
	}

	private static boolean applyAction(CsrfRuleStorage csrfRuleStorage, String reason) {
		return applyAction(csrfRuleStorage, reason, null, null);
	}
}
