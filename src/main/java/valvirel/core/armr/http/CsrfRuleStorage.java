/*
 * Holds at most one HTTP CSRF source-origin rule and answers two questions about a request:
 * whether its URI path must be checked, and whether its Source-Origin host is permitted. addRule
 * validates the rule's hosts, include paths and exclude paths before changing any state. Only then
 * does it fill the exact and wildcard include tables, then the exclusions, then the allowed host
 * set. Exclusions are applied after includes because an exclusion of everything empties the
 * include tables, and shouldValidateUri consults exclusions first so they override any include.
 * clearRules resets everything so that a new rule can be added.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Class stores the definition of a CSRF rule for HTTP requests and implements validation and methods to check if a
 * request should be validated for a given URI and if the value of the HTTP header "Source-Origin" is allowed
 * according to the rule.
 */
public final class CsrfRuleStorage {

    private static final String PORT_DELIMITER = ":";
    /**
     * Exact include paths, normalized by lowercaseAndStripSlash, so "/Api/" is stored as "api".
     */
    private final HashSet<String> uris = new HashSet<>();
    /**
     * Include paths that had a wildcard, stored without it together with its location; the stored
     * value only has to be non-null for shouldValidateUri to count a match.
     */
    private final UriPathWithWildcardLookupTable<ArmrHttp> urisWithWildcard =
            new UriPathWithWildcardLookupTable<>();
    private final HashSet<String> excludedUris = new HashSet<>();
    private final UriPathWithWildcardLookupTable<Object> excludedUrisWithWildcard =
            new UriPathWithWildcardLookupTable<>();
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    /**
     * Starts as an empty set so that hasAlwaysAllowedHosts and isAllowedHost work before any rule
     * is added; addRule replaces it with a new set.
     */
    private Set<String> alwaysAllowedHosts = Collections.emptySet();
    /**
     * Set when an include path is a lone wildcard or trims down to nothing (for example "/");
     * cleared again if every URI is excluded.
     */
    private boolean validateAllUris;
    /**
     * Null means no rule is stored; verify uses this to reject a second rule.
     */
    private ArmrHttp csrfHttpRule;

    CsrfRuleStorage(ArmrRuleLimiter ruleLimiter,
                    ArmrRuleEventService ruleEventService) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    /**
     * Adds an HTTP rule to the storage. Before the rule is added it is being validated and the method returns whether
     * the rule is considered valid.
     */
    boolean addRule(ArmrHttp csrfHttpRule) {
        // Hosts are lowercased in place before validation, so both the checks and the stored set
        // see lowercase values.
        String[] hosts = HttpArmrRuleReader.getCSRFHosts(csrfHttpRule);
        StringUtils.toLowerCase(hosts);
        // Validation runs before any field changes, so a rejected rule leaves the storage as it
        // was.
        if (!verify(csrfHttpRule, hosts)) {
            return false;
        }
        this.csrfHttpRule = csrfHttpRule;
        // Includes must be added before exclusions, because addExcludedUris may clear what addUris
        // fills.
        addUris(csrfHttpRule);
        addExcludedUris(csrfHttpRule);
        alwaysAllowedHosts = new HashSet<>(Arrays.asList(hosts));
        return true;
    }

    private boolean verify(ArmrHttp csrfHttpRule, String[] hosts) {
        if (this.csrfHttpRule != null) {
            // Verify we don't have other rules defining the same CSRF rule
            ruleEventService.processRuleLinkError(csrfHttpRule,
                    "Rule duplicate, attempt to add an HTTP CSRF source origin validation rule");
            return false;
        }
        // Stops at the first invalid host and reports only that one.
        for (String host : hosts) {
            if (!validateIPv4OrDomainWithOptionalPort(host)) {
                ruleEventService.processRuleLinkError(csrfHttpRule, Messages.RulesValidation.httpCsrfInvalidHost(host));
                return false;
            }
        }
        // Includes are checked first; because of short-circuiting, errors in the exclude list are
        // only reported once every include path passes.
        if (!validateUriPathWildcards(csrfHttpRule, HttpArmrRuleReader.getUris(csrfHttpRule)) ||
            !validateUriPathWildcards(csrfHttpRule, getCsrfConfigurationOptionExcludeAsStrings(csrfHttpRule))) {
            return false;
        }
        return true;
    }

    private boolean validateUriPathWildcards(ArmrHttp csrfHttpRule, String[] uriPaths) {
        for (String uriPath : uriPaths) {
            if (!URIUtils.validateUriPathWildcards(uriPath)) {
                ruleEventService.processRuleLinkError(csrfHttpRule,
                                                                   Messages.RulesValidation.httpCsrfInvalidPath(uriPath));
                return false;
            }
        }
        return true;
    }

    private void addUris(ArmrHttp httpRule) {
        for (String uri : HttpArmrRuleReader.getUris(httpRule)) {
            UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);
            if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                validateAllUris = true;
            } else {
                String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);
                String uriTrimmed = lowercaseAndStripSlash(uriDecoded);
                // For example "/" becomes "" after trimming, which is treated like a lone
                // wildcard.
                if ("".equals(uriTrimmed)) {
                    validateAllUris = true;
                } else {
                    if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
                        uris.add(uriTrimmed);
                    } else {
                        urisWithWildcard.add(uriTrimmed, uriWildcardLocation, httpRule);
                    }
                }
            }
        }
    }

    private String[] getCsrfConfigurationOptionExcludeAsStrings(ArmrHttp csrfHttpRule) {
        return ArmrRuleReader.toStringArray(getCsrfConfigurationOptionExclude(csrfHttpRule));
    }

    /**
     * Returns the value of the first option named by EXCLUDE_KEY, cast to a list; with no such
     * option it returns ArmrList.EMPTY, so callers simply iterate nothing.
     */
    private ArmrList getCsrfConfigurationOptionExclude(ArmrHttp httpRule) {
        ArmrObjectIterator options = httpRule.getCsrfConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(options.hasNext())) {
            ArmrNamedValue namedValue = (ArmrNamedValue)options.next();
            if (ArmrHttpConstants.EXCLUDE_KEY.equals(namedValue.getName())) {
                return (ArmrList)namedValue.getArmrObject();
            }
        }
        return ArmrList.EMPTY;
    }

    private void addExcludedUris(ArmrHttp httpRule) {
        for (String excludedUri : getCsrfConfigurationOptionExcludeAsStrings(httpRule)) {
            UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(excludedUri);
            if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                allUrisAreExluded(); // Do not validate any URI, but at least there is a whitelist
            } else {
                String uriDecoded = URIUtils.extractUriPathWithoutWildcards(excludedUri, uriWildcardLocation);
                String uriTrimmed = lowercaseAndStripSlash(uriDecoded);
                if ("".equals(uriTrimmed)) {
                    allUrisAreExluded(); // Do not validate any URI, but at least there is a whitelist
                } else {
                    if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
                        excludedUris.add(uriTrimmed);
                    } else {
                        excludedUrisWithWildcard.add(uriTrimmed, uriWildcardLocation,
                                UriPathWithWildcardLookupTable.IS_EXCLUDED);
                    }
                }
            }
        }
    }

    /**
     * Drops all include state but keeps the exclusions and hosts; afterwards shouldValidateUri
     * returns false for every URI.
     */
    private void allUrisAreExluded() {
        validateAllUris = false;
        uris.clear();
        urisWithWildcard.clear();
    }

    static boolean validateIPv4OrDomainWithOptionalPort(String host) {
        String hostOnly;
        if (host.contains(PORT_DELIMITER)) {
            if (host.startsWith(PORT_DELIMITER) || host.endsWith(PORT_DELIMITER)) {
                return false;
            }
            // String.split takes a regular expression, but ":" has no special meaning in one.
            String[] parts = host.split(PORT_DELIMITER);
            if (parts.length > 2) {
                return false;
            }
            if (parts.length == 2 && !StringUtils.isUnsignedInteger(parts[1])) {
                return false;
            }
            hostOnly = parts[0];
        } else {
            hostOnly = host;
        }
        return NetworkUtils.isValidIPv4Address(hostOnly) || NetworkUtils.isValidDomainName(hostOnly);
    }

    boolean shouldValidateUri(String uri) {
        // Normalized the same way as the stored paths, so "/API/" matches the stored "api".
        String uriToCheck = lowercaseAndStripSlash(uri);
        if (excludedUris.contains(uriToCheck) ||
            excludedUrisWithWildcard.match(uriToCheck) != null) {
            // The excluded URIs always win
            return false;
        }
        // For example, with includes {"api"} and no exclusions, "/api" is checked and "/home" is
        // not unless validateAllUris is set.
        return validateAllUris || uris.contains(uriToCheck) || urisWithWildcard.match(uriToCheck) != null;
    }

    private static String lowercaseAndStripSlash(String uri) {
        // Lowercases, trims whitespace, then trims '/' characters, so " /Foo/Bar/ " becomes
        // "foo/bar".
        return StringUtils.trimCharacter(uri.toLowerCase().trim(), '/');
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    Set<String> getHosts() {
        return alwaysAllowedHosts;
    }

    public boolean hasAlwaysAllowedHosts() {
        return !alwaysAllowedHosts.isEmpty();
    }

    /**
     * Requires a stored rule; it is true unless the rule's action is PROTECT.
     */
    public boolean isAllowed() {
        return csrfHttpRule.getAction().getActionType() != ArmrActionType.PROTECT;
    }

    /**
     * An exact match of the lowercased hosts is tried first, then a domain check against each
     * host; with no hosts it returns false.
     */
    public boolean isAllowedHost(String sourceOriginHeaderValue) {
        if (alwaysAllowedHosts.contains(sourceOriginHeaderValue)) {
            return true;
        }
        for (String host : alwaysAllowedHosts) {
            if (DomainNameUtils.isUrlInDomain(sourceOriginHeaderValue, host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs only when the rule asks for logging; a null origins or targets array leaves that
     * extension out, and the limiter decides whether the event counts as above the limit.
     */
    public void logEvent(String reason, String[] origins, String[] targets) {
        if (ArmrRuleReader.shouldLog(csrfHttpRule)) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(csrfHttpRule, "CSRF Same Origin");
            event.addSystemExtension("reason", reason);
            if (origins != null) {
                event.addSystemExtension("httpHeadersOrigin", StringUtils.joinNoEmptyValues(origins, ","));
            }
            if (targets != null) {
                event.addSystemExtension("httpHeadersTarget", StringUtils.joinNoEmptyValues(targets, ","));
            }
            ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(csrfHttpRule));
        }
    }

    public boolean isEmpty() {
        return csrfHttpRule == null;
    }

    /**
     * Returns every field to its constructor state, after which addRule accepts a new rule.
     */
    void clearRules() {
        uris.clear();
        urisWithWildcard.clear();
        excludedUris.clear();
        excludedUrisWithWildcard.clear();
        alwaysAllowedHosts = Collections.emptySet();
        validateAllUris = false;
        csrfHttpRule = null;
    }
}
