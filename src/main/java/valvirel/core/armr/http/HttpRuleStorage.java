/*
 * Sorts incoming HTTP rules by security feature into separate sub-storages and records every
 * accepted rule in one set. Callers add rules, then call activate, which commits or activates some
 * sub-storages and then emits a link event for each recorded rule; deactivate clears every
 * sub-storage, emits unlink and unload events, and resets the set. The validate methods delegate
 * to input validation, and if it throws they return the input unchanged. The CRLF check finds the
 * injection rule for the current request URI, looks for tainted newline characters, and optionally
 * logs an event. Equality and hashing depend only on the set of recorded rules.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.ComplexStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.http.validation.HttpInputValidationStorage;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.StringUtils;

public final class HttpRuleStorage implements ArmrStorage<ArmrHttp>, ComplexStorage {

	/**
	 * Holds session-fixation rules; the message passed in is reported when a rule is rejected as a
	 * duplicate.
	 */
	private final ArmrSingleRuleStorage<ArmrHttp> authenticateStorage;
	private final CsrfRuleStorage csrfStorage;
	private final CsrfStpRuleStorage csrfStpStorage;
	private final HttpInputValidationStorage inputValidationStorage;
	private final OpenRedirectStorage openRedirectStorage;
	private final HttpInjectionStorage headersInjectionStorage;
	private final HttpInjectionStorage cookiesInjectionStorage;
	private final HttpXssStorage xssStorage;
	private final HeaderRuleStorage headerRuleStorage;

	/**
	 * Every rule a sub-storage accepted. The set is replayed for link events on activate and for
	 * unlink and unload events on deactivate, and it alone decides equals and hashCode.
	 */
	private final Set<ArmrHttp> rulesInStorage;
	/**
	 * This limiter is used only for CRLF injection events; each sub-storage below is built from
	 * its own factory call.
	 */
	private final ArmrRuleLimiter ruleLimiter;
	private final ArmrRuleEventService ruleEventService;
	private final TaintInformationService taintInformationService;
	/**
	 * Set to false on the first accepted rule and reset only by deactivate, so it never checks the
	 * sub-storages themselves.
	 */
	private boolean isEmpty;

	HttpRuleStorage(
		ArmrRuleLimiterFactory ruleLimiterFactory,
		ArmrRuleEventService ruleEventService,
		TaintSwitch taintSwitch,
		TaintInformationService taintInformationService
	) {
		this.ruleLimiter = ruleLimiterFactory.newRuleLimiter();
		this.ruleEventService = ruleEventService;
		this.taintInformationService = taintInformationService;
		this.authenticateStorage = new ArmrSingleRuleStorage<>(
			ruleEventService,
			"Rule duplicate, only one http-session rule is allowed"
		);
		this.csrfStorage = new CsrfRuleStorage(ruleLimiterFactory.newRuleLimiter(), ruleEventService);
		this.csrfStpStorage = new CsrfStpRuleStorage(ruleLimiterFactory.newRuleLimiter(), ruleEventService);
		this.inputValidationStorage = new HttpInputValidationStorage(ruleLimiterFactory.newRuleLimiter(), ruleEventService);
		this.openRedirectStorage = new OpenRedirectStorage(ruleLimiterFactory.newRuleLimiter(), ruleEventService, taintSwitch);
		this.headersInjectionStorage = new HttpInjectionStorage(ruleEventService);
		this.cookiesInjectionStorage = new HttpInjectionStorage(ruleEventService);
		this.xssStorage = new HttpXssStorage(ruleLimiterFactory.newRuleLimiter(), ruleEventService, taintSwitch);
		this.headerRuleStorage = new HeaderRuleStorage(ruleLimiterFactory.newRuleLimiter(), ruleEventService);

		this.rulesInStorage = new HashSet<>();
		this.isEmpty = true;
	}

	@Override
	public boolean addRule(ArmrHttp httpRule) {
		boolean ruleAdded = false;
		// A rule with an unknown feature, injection type or CSRF algorithm gets a link error and
		// leaves ruleAdded false.
		switch (httpRule.getSecurityFeature()) {
			case INPUT_VALIDATION:
				ruleAdded = this.inputValidationStorage.addRule(httpRule);
				break;
			case OPEN_REDIRECT:
				ruleAdded = this.openRedirectStorage.addRule(httpRule);
				break;
			case RESPONSE_HEADER_INJECTION:
				// The injection type picks the storage: HEADERS goes to the header storage and
				// COOKIES to the cookie storage.
				if (ArmrHttpInjectionType.HEADERS == httpRule.getInjectionType()) {
					ruleAdded = this.headersInjectionStorage.addRule(httpRule);
				} else if (ArmrHttpInjectionType.COOKIES == httpRule.getInjectionType()) {
					ruleAdded = this.cookiesInjectionStorage.addRule(httpRule);
				} else {
					this.ruleEventService.processRuleLinkError(
						httpRule,
						Messages.RulesValidation.unknownHttpInjectionType(httpRule.getInjectionType())
					);
				}
				break;
			case CSRF:
				// The CSRF algorithm picks the storage: SAME_ORIGIN_KEY goes to csrfStorage and
				// SYNCHRONIZED_TOKENS_KEY goes to csrfStpStorage.
				ArmrConstant algorithm = httpRule.getCsrfConfiguration().getAlgorithm();
				if (ArmrHttpConstants.SAME_ORIGIN_KEY.equals(algorithm)) {
					ruleAdded = this.csrfStorage.addRule(httpRule);
				} else if (ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY.equals(algorithm)) {
					ruleAdded = this.csrfStpStorage.addRule(httpRule);
				} else {
					this.ruleEventService.processRuleLinkError(
						httpRule,
						"http rule not supported yet"
					);
				}
				break;
			case SESSION_FIXATION:
				ruleAdded = this.authenticateStorage.addRule(httpRule);
				break;
			case XSS:
				ruleAdded = this.xssStorage.addRule(httpRule);
				break;
			case SET_HEADERS:
				ruleAdded = this.headerRuleStorage.addRule(httpRule);
				break;
			default:
				this.ruleEventService.processRuleLinkError(
					httpRule,
					"http rule not supported yet"
				);
		}
		// Only accepted rules are recorded, so a rejected rule never receives link, unlink or
		// unload events.
		if(ruleAdded) {
			this.rulesInStorage.add(httpRule);
			this.isEmpty = false;
		}
		return ruleAdded;
	}

	public CsrfRuleStorage getCsrfStorage() {
		return this.csrfStorage;
	}

	public CsrfStpRuleStorage getCsrfStpStorage() {
		return this.csrfStpStorage;
	}

	public OpenRedirectStorage getOpenRedirectStorage() {
		return this.openRedirectStorage;
	}

	public HttpXssStorage getHttpXssStorage() {
		return this.xssStorage;
	}

	public HeaderRuleStorage getHeaderRuleStorage() {
		return this.headerRuleStorage;
	}

	/**
	 * Catches every Throwable, including Errors, and reports it through the self-test hook; if
	 * that call returns, the unvalidated value is passed back so the request can go on.
	 */
	String validateParameter(String uri, String name, String value) {
		try {
			return this.inputValidationStorage.validateParameter(uri, name, value);
		} catch (Throwable t) {
			BuiltInSelfTest.HTTP_INPUT.failIfEnabled(
							t,
							"Failed to perform input validation for parameter (name: " + name + ", value:" + value + ")"
					);
			return value;
		}
	}

	/**
	 * Same fallback as validateParameter: a failure returns the cookie value unchanged.
	 */
	String validateCookie(String uri, String name, String value) {
		try {
			return this.inputValidationStorage.validateCookie(uri, name, value);
		} catch (Throwable t) {
			BuiltInSelfTest.HTTP_INPUT.failIfEnabled(
							t,
							"Failed to perform input validation for cookie (name: " + name + ", value:" + value + ")"
					);
			return value;
		}
	}

	/**
	 * Same fallback as validateParameter: a failure returns the header value unchanged.
	 */
	String validateHeader(String uri, String name, String value) {
		try {
			return this.inputValidationStorage.validateHeader(uri, name, value);
		} catch (Throwable t) {
			BuiltInSelfTest.HTTP_INPUT.failIfEnabled(
							t,
							"Failed to perform input validation for header (name: " + name + ", value:" + value + ")"
					);
			return value;
		}
	}

	/**
	 * On failure the original method string is returned unchanged.
	 */
	String validateMethod(String uri, String method) {
		try {
			return this.inputValidationStorage.validateMethod(uri, method);
		} catch (Throwable t) {
			BuiltInSelfTest.HTTP_INPUT.failIfEnabled(
							t,
							"Failed to perform input validation for method: " + method
					);
			return method;
		}
	}

	ArmrHttp getHeaderInjectionRule(String uri) {
		return this.headersInjectionStorage.getRule(uri);
	}

	private ArmrHttp getCookiesInjectionRule(String uri) {
		return this.cookiesInjectionStorage.getRule(uri);
	}

	@Override
	public boolean isEmpty() {
		return isEmpty;
	}

	public boolean hasAuthenticateSessionRule() {
		return ! this.authenticateStorage.isEmpty();
	}

	boolean hasInputValidationRules() {
		return ! this.inputValidationStorage.isEmpty();
	}

	boolean hasCSRFRules() {
		return ! this.csrfStorage.isEmpty();
	}

	boolean hasHeaderInjectionRules() {
		return ! this.headersInjectionStorage.isEmpty();
	}

	boolean hasCookiesInjectionRules() {
		return ! this.cookiesInjectionStorage.isEmpty();
	}

	/**
	 * Returns false without consulting the storage for a null URI or when there are no same-origin
	 * CSRF rules; a thrown check also counts as "do not validate".
	 */
	public boolean shouldValidateUriCSRFOrigins(String uri) {
		if(null == uri || this.csrfStorage.isEmpty()) {
			return false;
		}
		try {
			return this.csrfStorage.shouldValidateUri(uri);
		} catch (Throwable t) {
			BuiltInSelfTest.HTTP_CSRF.failIfEnabled(t, "Failed to check if URI should be validated");
			return false;
		}
	}

	/**
	 * The order matters because link events are emitted only after all three steps succeed; if any
	 * of them throws, the method returns false and no rule is linked. The CSRF, injection and
	 * header storages are not touched here.
	 */
	@Override
	public boolean activate() {
		try {
			this.inputValidationStorage.commit();
			this.openRedirectStorage.activate();
			this.xssStorage.activate();
			
			logRuleLinkEvents();
			return true;
		} catch (Throwable t) {
			BuiltInSelfTest.ARMR.failIfEnabled(t, "Failed to commit the HTTP rule storage");
			return false;
		}
	}

	/**
	 * Every sub-storage is cleared before the recorded rules are unlinked and unloaded, and the
	 * set is emptied last, so a later activate links nothing until rules are added again.
	 */
	@Override
	public void deactivate() {
		this.authenticateStorage.clearRules();
		this.openRedirectStorage.deactivate();
		this.headersInjectionStorage.deactivate();
		this.cookiesInjectionStorage.deactivate();
		this.csrfStorage.clearRules();
		this.csrfStpStorage.clearRules();
		this.inputValidationStorage.clear();
		this.xssStorage.deactivate();
		this.headerRuleStorage.clear();
		
		for(ArmrHttp rule : this.rulesInStorage) {
			this.ruleEventService.processRuleUnlink(rule);
			this.ruleEventService.processRuleUnload(rule);
		}
		this.rulesInStorage.clear();
		this.isEmpty = true;
	}

	/**
	 * Returns true only when an injection rule matches the current request URI, the input holds a
	 * tainted newline, and the rule is a protect rule. For example, if "a\nb" has taint data at
	 * index 1 and a HEADERS rule applies, the result follows ArmrRuleReader.isProtect.
	 */
	boolean validateCRLFInjectionAttack(
		ArmrHttpInjectionType injectionLocation,
		String type,
		String name,
		String input
	) {
		ArmrHttp rule = getInjectionRule(injectionLocation);
		if(null == rule) {
			return false;
		}
		if( ! containsTaintedCRLF(input)) {
			return false;
		}
		// Logging does not depend on the result: a detect-only rule still logs here but returns
		// false. processEvent is told whether the rule is above its limit.
		if(rule.getAction().shouldLog() == ArmrBoolean.TRUE) {
			ArmrRuleEvent event =
				ArmrRuleEventCreator.createRuleExecutionEvent(rule, "HTTP response header injection");
			event.addSystemExtension("componentType", type);
			event.addSystemExtension("componentName", name);
			event.addSystemExtension("componentValue", input);
			this.ruleEventService.processEvent(event, this.ruleLimiter.isAboveLimit(rule));
		}
		return ArmrRuleReader.isProtect(rule);
	}

	/**
	 * True when a cookie injection rule applies to the current request URI.
	 */
	boolean shouldPerformCRLFInjectionAttackOnCookies() {
		return getInjectionRule(ArmrHttpInjectionType.COOKIES) != null;
	}

	/**
	 * The URI comes from the servlet event bound to the current thread, so this only gives a
	 * useful result during request handling.
	 */
	private ArmrHttp getHeaderInjectionRule() {
		if( ! hasHeaderInjectionRules()) {
			return null;
		}
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
		return getHeaderInjectionRule(uri);
	}

	private ArmrHttp getCookieInjectionRule() {
		if( ! hasCookiesInjectionRules()) {
			return null;
		}
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
		return getCookiesInjectionRule(uri);
	}

	/**
	 * Any other injection type is reported to the self-test hook and yields null, which makes
	 * validateCRLFInjectionAttack return false.
	 */
	private ArmrHttp getInjectionRule(ArmrHttpInjectionType injectionType) {
		if(injectionType == ArmrHttpInjectionType.COOKIES) {
			return getCookieInjectionRule();
		} else if(injectionType == ArmrHttpInjectionType.HEADERS) {
			return getHeaderInjectionRule();
		} else {
			BuiltInSelfTest.ARMR.failIfEnabled(injectionType, "COOKIES and HEADERS are the only possibilities");
			return null;
		}
	}

	private void logRuleLinkEvents() {
		for(ArmrHttp storedRule : this.rulesInStorage) {
			this.ruleEventService.processRuleLink(storedRule);
		}
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		// Two storages are equal when they accepted the same rules, whatever their sub-storage
		// state.
		if( ! (other instanceof HttpRuleStorage)) {
			return false;
		}
		HttpRuleStorage otherStorage = (HttpRuleStorage)other;
		return this.rulesInStorage.equals(otherStorage.rulesInStorage);
	}

	@Override
	public int hashCode() {
		return rulesInStorage.hashCode();
	}

	/**
	 * Assumes taintData has an entry for each character of input, where null means untainted. In
	 * "ab\n", only a non-null taintData[2] makes the result true; an untainted newline is ignored.
	 */
	private boolean containsTaintedCRLF(String input) {
		if(StringUtils.isNullOrEmpty(input)) {
			return false;
		}

		TaintData[] taintData = this.taintInformationService.getTaintData(input);
		int inputLength = input.length();

		for(int i = 0; i < inputLength; i++) {
			char c = input.charAt(i);
			if(null != taintData[i] && StringUtils.isNewLine(c)) {
				return true;
			}
		}

		return false;
	}
}
