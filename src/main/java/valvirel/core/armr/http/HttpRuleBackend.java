/*
 * Entry point for checking request parameters, cookies, headers and methods, and for CRLF
 * injection checks, against the HTTP rules currently applied. applyRules builds a fresh
 * HttpRuleStorage and hands it to the storage holder. Every other method reads the current storage
 * from the holder. For request values it takes the URI from the current thread's servlet event and
 * delegates to the storage. With no storage, values pass through unchanged, the cookie CRLF check
 * is requested, and CRLF validation returns false.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.StringUtils;

/**
 * Backend implementation for HTTP rules which validate request parameters, headers, cookies and methods.
 */
public final class HttpRuleBackend implements ArmrRulesBackend<ArmrHttp>, HttpRuleService {

    /**
     * get may return null, which every reader checks. Each method reads it once, so a whole call
     * works against one storage.
     */
    private final StorageHolder<HttpRuleStorage> storageHolder = StorageHolder.createComplexHolder();

    private final ArmrRuleServices armrRuleServices;

    private final TaintSwitch taintSwitch;

    private final TaintInformationService taintInformationService;

    public HttpRuleBackend(final ArmrRuleServices armrRuleServices,
                           final TaintSwitch taintSwitch,
                           final TaintInformationService taintInformationService) {
        this.armrRuleServices = armrRuleServices;
        this.taintSwitch = taintSwitch;
        this.taintInformationService = taintInformationService;
    }

    @Override
    public boolean applyRules(final List<ArmrHttp> rules) {
        final HttpRuleStorage storage = new HttpRuleStorage(
                armrRuleServices.getRuleLimiterFactory(),
                armrRuleServices.getRuleEventService(),
                taintSwitch,
                taintInformationService);
        return ArmrStorageUtils.configureAndApply(storage, rules, storageHolder);
    }

    @Override
    public boolean isInputValidationEnabled() {
        final HttpRuleStorage storage = getHttpRuleStorage();
        return storage != null && storage.hasInputValidationRules();
    }

    @Override
    public String[] validateParameter(final String name, final String[] values) {
        // A null array yields null, while with no storage the array is returned unchanged.
        if (values == null) {
            return null;
        }

        final HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return values;
        }

        // One rejected value rejects the whole array: if the storage returns null for any value
        // the result is null, otherwise the original array is returned.
        for (String value : values) {
            if (validateParameter(storage, name, value) == null) {
                return null;
            }
        }
        return values;
    }

    @Override
    public HttpRuleStorage getHttpRuleStorage() {
        return storageHolder.get();
    }

    @Override
    public String validateParameter(final String name, final String value) {
        if (value == null) {
            return null;
        }

        final HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return value;
        }
        return validateParameter(storage, name, value);
    }

    /**
     * Takes the storage as a parameter so the array variant checks every value against the single
     * storage it read.
     */
    private static String validateParameter(final HttpRuleStorage storage, final String name, final String value) {
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        // Rules are looked up by the URI of the request being served on this thread.
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
        return storage.validateParameter(uri, name, value);
    }

    @Override
    public String getValidatedCookieHeader(final String cookieHeader) {
        // A null or empty header is returned as is.
        if (StringUtils.isNullOrEmpty(cookieHeader)) {
            return cookieHeader;
        }

        // Each pair keeps its original text, including any space after ';', because accepted pairs
        // are appended verbatim.
        final String[] cookiePairs = cookieHeader.split(";");
        final StringBuilder validatedCookieHeader = new StringBuilder();

        boolean foundInvalid = false;
        for (String cookiePair : cookiePairs) {
            // Splits on the first '=' only, so a value containing '=' stays whole; only the name
            // is trimmed.
            final String[] cookieNameValue = cookiePair.split("=", 2);
            final String cookieName = cookieNameValue[0].trim();
            // a pair without '=' has no value part
            final String cookieValue = cookieNameValue.length > 1 ? cookieNameValue[1] : "";

            final String validatedValue = validateRequestCookie(cookieName, cookieValue);

            if (validatedValue != null) {
                validatedCookieHeader.append(cookiePair).append(';');
            } else {
                foundInvalid = true;
            }
        }

        // When nothing was rejected the original header is returned, keeping its exact formatting.
        if (!foundInvalid) {
            return cookieHeader;
        }
        // Example: "a=1; b=x; c=3" with b rejected appends "a=1;" and " c=3;", giving "a=1; c=3;".
        // That string is trimmed of whitespace and then passed to trimCharacter with ';'.
        return StringUtils.trimCharacter(validatedCookieHeader.toString().trim(), ';');
    }

    @Override
    public String validateRequestCookie(final String name, final String value) {
        // The value is forwarded to the storage as given, null included.
        final HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return value;
        }

        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
        return storage.validateCookie(uri, name, value);
    }

    @Override
    public String validateRequestHeader(final String name, final String value) {
        // Null stays null even when no storage is applied.
        if (value == null) {
            return null;
        }

        final HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return value;
        }

        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
        return storage.validateHeader(uri, name, value);
    }

    @Override
    public String validateMethod(final String method) {
        // Null stays null even when no storage is applied.
        if (method == null) {
            return null;
        }

        final HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return method;
        }

        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        final String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
        return storage.validateMethod(uri, method);
    }

    @Override
    public boolean shouldPerformCRLFInjectionAttackOnCookies() {
        final HttpRuleStorage storage = getHttpRuleStorage();
        // With no storage the check is still requested.
        return storage == null || storage.shouldPerformCRLFInjectionAttackOnCookies();
    }

    @Override
    public boolean validateCRLFInjectionAttackOnCookies(final String type,
                                                        final String name,
                                                        final String input) {
        return validateCRLFInjectionAttack(ArmrHttpInjectionType.COOKIES, type, name, input);
    }

    @Override
    public boolean validateCRLFInjectionAttackOnHeaders(final String type,
                                                        final String name,
                                                        final String input) {
        return validateCRLFInjectionAttack(ArmrHttpInjectionType.HEADERS, type, name, input);
    }

    /**
     * Shared by the cookie and header variants, which differ only in the injection location;
     * returns false when no storage is applied.
     */
    private boolean validateCRLFInjectionAttack(final ArmrHttpInjectionType injectionLocation,
                                                final String type, final String name, final String input) {
        final HttpRuleStorage storage = getHttpRuleStorage();
        if (storage == null) {
            return false;
        }

        return storage.validateCRLFInjectionAttack(injectionLocation, type, name, input);
    }

}
