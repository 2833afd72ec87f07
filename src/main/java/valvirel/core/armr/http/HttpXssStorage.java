/*
 * Holds the HTTP XSS rules keyed by URI path and answers which rule applies to a request URI.
 * Protect entries live in an exact-path map, a wildcard table and a single catch-all for a bare
 * wildcard URI. Exclude entries live in a parallel pair of tables and are wrapped with the ALLOW
 * action. Lookups check the exclude tables before any protect entry, so a matching exclusion takes
 * precedence. addRule fills the tables and gathers taint sources, activate switches tainting on
 * for those sources, and deactivate switches them off and empties every table.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.HashMap;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Class responsible for storing XSS rules and setting taints.
 */
public final class HttpXssStorage {

    /**
     * Protect rules for URIs without a wildcard, keyed by the extracted path and found by exact
     * string match.
     */
    private final HashMap<String, HttpXssRuleWrapper> rules = new HashMap<>();
    private final UriPathWithWildcardLookupTable<HttpXssRuleWrapper> rulesWithWildcard = new UriPathWithWildcardLookupTable<>();

    /**
     * Exclude counterparts of the two protect tables; every wrapper stored here carries
     * ArmrActionType.ALLOW instead of the rule's own action.
     */
    private final HashMap<String, HttpXssRuleWrapper> excludeRules = new HashMap<>();
    private final UriPathWithWildcardLookupTable<HttpXssRuleWrapper> excludeRulesWithWildcard = new UriPathWithWildcardLookupTable<>();

    /**
     * Union of the data-input taint sources of every rule that addRule accepted; it is what
     * activate enables and deactivate disables.
     */
    private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final TaintSwitch taintSwitch;
    /**
     * Single rule for a URI that is only a wildcard, returned when no exact or wildcard entry
     * matches; set either by a protect URI or, with ALLOW, by an exclude URI.
     */
    private HttpXssRuleWrapper allUrisRule;

    HttpXssStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService, TaintSwitch taintSwitch) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.taintSwitch = taintSwitch;
    }

    /**
     * Returns the first match in this order: exact exclude, wildcard exclude, exact protect,
     * wildcard protect, catch-all, else null. Because exclusions are checked first, a wildcard
     * exclusion that covers an exact protect path still yields the ALLOW wrapper for that path.
     */
    public HttpXssRuleWrapper getRuleWrapper(String requestUri) {
        HttpXssRuleWrapper excludeRuleWrapper = getMatchingExcludeRule(requestUri);
        if (excludeRuleWrapper != null) {
            return excludeRuleWrapper;
        }

        HttpXssRuleWrapper ruleWrapper = getMatchingProtectRule(requestUri);
        if (ruleWrapper != null) {
            return ruleWrapper;
        }

        return null;
    }

    private HttpXssRuleWrapper getMatchingProtectRule(String requestUri) {
        // The isEmpty checks only skip lookups on empty tables and do not change the result.
        if (!rules.isEmpty()) {
            HttpXssRuleWrapper rule = rules.get(requestUri);
            if (rule != null) {
                return rule;
            }
        }

        if (!rulesWithWildcard.isEmpty()) {
            HttpXssRuleWrapper rule = rulesWithWildcard.match(requestUri);
            if (rule != null) {
                return rule;
            }
        }
        // Null when no bare-wildcard rule was added, in which case getRuleWrapper returns null for
        // an unmatched URI.
        return allUrisRule;
    }

    private HttpXssRuleWrapper getMatchingExcludeRule(String requestUri) {

        if (!excludeRules.isEmpty()) {
            HttpXssRuleWrapper rule = excludeRules.get(requestUri);
            if (rule != null) {
                return rule;
            }
        }

        if (!excludeRulesWithWildcard.isEmpty()) {
            HttpXssRuleWrapper rule = excludeRulesWithWildcard.match(requestUri);
            if (rule != null) {
                return rule;
            }
        }

        return null;
    }

    /**
     * Consults only the exact-path protect map; wildcard, catch-all and exclude entries are not
     * checked.
     */
    public boolean containsRuleForUriPath(String uriPath) {
        return rules.containsKey(uriPath);
    }

    /**
     * Protect URIs are added before exclude URIs, so a path listed in both the URIs and the
     * excludes of the same rule is already in rules when the exclude check runs, and the rule is
     * rejected. Taint sources are recorded only when both steps succeed.
     */
    boolean addRule(ArmrHttp rule) {

        if (!addUris(rule)) {
            return false;
        }

        if (!addExcludedUris(rule)) {
            return false;
        }

        configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(rule.getDataInputs()));
        return true;
    }

    private boolean addUris(ArmrHttp httpRule) {

        for (String uri : HttpArmrRuleReader.getUris(httpRule)) {
            UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);
            // A bare-wildcard protect URI is rejected whenever the catch-all is already set, even
            // if it was set through an exclusion.
            if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                if (allUrisRule != null) {
                    logDuplicateRule(httpRule, uri);
                    return false;
                }
                allUrisRule = new HttpXssRuleWrapper(httpRule, ruleLimiter, ruleEventService);
                continue;
            }

            // The table key is the path returned by extractUriPathWithoutWildcards; for wildcard
            // entries the wildcard location is passed alongside it to the table.
            String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);

            if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
                if (rules.containsKey(uriDecoded)) {
                    logDuplicateRule(httpRule, uriDecoded);
                    return false;
                }
                rules.put(uriDecoded, new HttpXssRuleWrapper(httpRule, ruleLimiter, ruleEventService));
            } else {
                // Duplicates are detected with match, so a new wildcard path is refused whenever
                // an existing wildcard entry already matches it, not only when the paths are
                // identical.
                if (rulesWithWildcard.match(uriDecoded) != null) {
                    logDuplicateRule(httpRule, uriDecoded);
                    return false;
                }
                rulesWithWildcard.add(uriDecoded, uriWildcardLocation, new HttpXssRuleWrapper(httpRule, ruleLimiter, ruleEventService));
            }
        }
        return true;
    }

    private boolean addExcludedUris(ArmrHttp httpRule) {

        for (String uri : getXssConfigurationOptionExcludeAsStrings(httpRule)) {
            UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);

            if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                // A bare-wildcard exclusion replaces the catch-all in three cases: when it is
                // unset, when it came from this same rule, or when the existing one is allowed or
                // detect-only. Only a blocking catch-all from another rule causes rejection.
                if (allUrisRule != null && !allUrisRule.getRule().equals(httpRule) && !allUrisRule.isAllowedOrDetect()) {
                    logDuplicateRule(httpRule, uri);
                    return false;
                }
                // The bare wildcard is stored only as the catch-all, not in the exclude tables
                // below.
                allUrisRule = new HttpXssRuleWrapper(httpRule, ArmrActionType.ALLOW, ruleLimiter, ruleEventService);
                continue;
            }

            String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);

            if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
                // An exact exclusion is rejected when the path already has an exact exclude or
                // exact protect entry; exact and wildcard entries are never compared with each
                // other.
                if (excludeRules.containsKey(uriDecoded) || rules.containsKey(uriDecoded)) {
                    logDuplicateRule(httpRule, uriDecoded);
                    return false;
                }
                excludeRules.put(uriDecoded, new HttpXssRuleWrapper(httpRule, ArmrActionType.ALLOW, ruleLimiter, ruleEventService));
            } else {
                if (excludeRulesWithWildcard.match(uriDecoded) != null || rulesWithWildcard.match(uriDecoded) != null) {
                    logDuplicateRule(httpRule, uriDecoded);
                    return false;
                }
                excludeRulesWithWildcard.add(uriDecoded, uriWildcardLocation, new HttpXssRuleWrapper(httpRule, ArmrActionType.ALLOW, ruleLimiter,
                        ruleEventService));
            }
        }
        return true;
    }

    private String[] getXssConfigurationOptionExcludeAsStrings(ArmrHttp xssHttpRule) {
        return ArmrRuleReader.toStringArray(getXssConfigurationOptionExclude(xssHttpRule));
    }

    /**
     * Scans the XSS configuration map for the first entry named EXCLUDE_KEY and casts its value to
     * ArmrList. Without such an entry, ArmrList.EMPTY is returned and addExcludedUris loops zero
     * times.
     */
    private ArmrList getXssConfigurationOptionExclude(ArmrHttp rule) {
        ArmrObjectIterator options = rule.getXssConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(options.hasNext())) {
            ArmrNamedValue namedValue = (ArmrNamedValue)options.next();
            if (ArmrHttpConstants.EXCLUDE_KEY.equals(namedValue.getName())) {
                return (ArmrList)namedValue.getArmrObject();
            }
        }
        return ArmrList.EMPTY;
    }

    /**
     * Reports the conflict as a rule link error naming the duplicated path and the rule; every
     * caller then returns false.
     */
    private void logDuplicateRule(ArmrHttp rule, String uriDuplicate) {
        ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.duplicateXssHtmlRule(uriDuplicate, rule.getRuleName().toString()));
    }

    /**
     * Counts protect entries only, with the catch-all counted as one; exclude tables are left out.
     * For example, 2 exact paths, 1 wildcard path and a catch-all give 4.
     */
    int size() {
        return rules.size() + rulesWithWildcard.getAllValues().size() + ((allUrisRule == null) ? 0 : 1);
    }

    void deactivate() {
        // Tainting must be disabled before the set is cleared; clearing first would hand
        // setTaintingDisabled an empty set.
        taintSwitch.setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
        rules.clear();
        rulesWithWildcard.clear();
        excludeRules.clear();
        excludeRulesWithWildcard.clear();
        allUrisRule = null;
    }

    /**
     * Returns false without touching tainting when nothing at all is stored, exclusions included.
     */
    boolean activate() {
        if (isEmpty()) {
            return false;

        }

        taintSwitch.setTaintingEnabled(configuredTaintSources);
        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HttpXssStorage)) {
            return false;
        }
        HttpXssStorage otherStorage = (HttpXssStorage)other;
        // Equality and hashCode compare only the exact protect map, the wildcard protect table and
        // the catch-all; exclude tables and taint sources are ignored.
        return ObjectsUtils.equals(rules, otherStorage.rules) && rulesWithWildcard.equals(otherStorage.rulesWithWildcard) && ObjectsUtils.equals(allUrisRule, otherStorage.allUrisRule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(rules) + rulesWithWildcard.hashCode() + ObjectsUtils.hash(allUrisRule);
    }

    public boolean isEmpty() {
        return rules.isEmpty() && rulesWithWildcard.isEmpty() && excludeRules.isEmpty() && excludeRulesWithWildcard.isEmpty() && allUrisRule == null;
    }
}
