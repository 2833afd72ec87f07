/*
 * Answers token-protection questions from the CSRF STP part of the HTTP rule storage, which is
 * fetched anew on each call rather than cached. When no rule storage is loaded, each method falls
 * back to a fixed default: rule off, no URI whitelisted, failures allowed, X-Requested-With
 * validation on, single token off, only POST protected, and the token name "_X-CSRF-TOKEN".
 */
package valvirel.core.servlet;

import valvirel.core.armr.http.CsrfStpRuleStorage;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;

public class CsrfStpBackend {

	private static final String TOMCAT_DEFAULT_SERVLET = "org.apache.catalina.servlets.DefaultServlet";
	/**
	 * Matched case-insensitively, so "http" and "https" are supported too.
	 */
	private static final String[] SCHEMES_SUPPORTED = { "HTTP", "HTTPS"};
	private final HttpRuleService httpRuleService;

	CsrfStpBackend(HttpRuleService httpRuleService) {
		this.httpRuleService = httpRuleService;
	}

	boolean isRuleEnabled() {
		HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
		if (httpRuleStorage == null) {
			return false;
		}
		return !httpRuleStorage.getCsrfStpStorage().isEmpty();
	}

	boolean isSchemeSupported(final String scheme) {
		for (String schemeSupported : SCHEMES_SUPPORTED) {
			if (schemeSupported.equalsIgnoreCase(scheme)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs the failing condition and returns the rule's isAllowed setting only when the STP
	 * storage holds rules; with no storage or an empty one the request is allowed without logging.
	 */
	boolean logAndApplyAction(String failingCondition) {
		HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
		if (httpRuleStorage != null) {
			CsrfStpRuleStorage csrfStpRuleStorage = httpRuleStorage.getCsrfStpStorage();
			if (!csrfStpRuleStorage.isEmpty()) {
				csrfStpRuleStorage.logEvent(failingCondition);
				return csrfStpRuleStorage.isAllowed();
			}
		}
		return true;
	}

	public boolean isURIWhitelisted(final String uri) {
		HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
		if (httpRuleStorage == null) {
			return false;
		}
		return httpRuleStorage.getCsrfStpStorage().isURIWhitelisted(uri);
	}

	/**
	 * Configured methods take priority; without them, or without storage, only POST is protected,
	 * matched case-insensitively through CSRFHttpMethod.resolve.
	 */
	public boolean isRuleEnforcingProtectionForMethod(String method) {
		HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
		if (httpRuleStorage != null) {
			CsrfStpRuleStorage csrfStpRuleStorage = httpRuleStorage.getCsrfStpStorage();
			if(csrfStpRuleStorage.areMethodsConfigured()) {
				return csrfStpRuleStorage.isMethodProtectionEnabled(method);
			}
		}
		//by default, only POST requests will be checked.
		return CSRFHttpMethod.POST == CSRFHttpMethod.resolve(method);
	}

	public boolean isValidateXRequestedWithHeaderEnabled() {
		HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
		if (httpRuleStorage == null) {
			return true;
		}
		return httpRuleStorage.getCsrfStpStorage().isValidateXRequestedWithHeaderEnabled();
	}

	public boolean isSingleTokenEnabled() {
		HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
		if (httpRuleStorage == null) {
			return false;
		}
		return httpRuleStorage.getCsrfStpStorage().isSingleTokenEnabled();
	}

	String getRequestCSRFTokenName() {
		HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
		if (httpRuleStorage != null) {
			return httpRuleStorage.getCsrfStpStorage().getCSRFTokenName();
		}
		return "_X-CSRF-TOKEN";
	}

	/**
	 * Compares the exact class name, so a subclass of the default servlet does not match.
	 */
	boolean isDefaultServlet(Object servlet) {
		return servlet.getClass().getName().equals(TOMCAT_DEFAULT_SERVLET);
	}

}
