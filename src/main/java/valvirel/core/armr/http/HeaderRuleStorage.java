/*
 * Stores header rules, each a header name and value, per URI pattern, and for a request URI
 * resolves one rule per header name. addRule splits each rule into one HeaderRuleWrapper per URI
 * and header, and files it as an exact URI, a wildcard URI or a rule for every URI.
 * uriToHeaderNames records the lowercase header names under each key, so a second rule for the
 * same header and key is reported and skipped. getRulesForUri merges the three groups in order:
 * the exact URI first, then the most specific wildcard match, then the all-URI rules for names
 * still missing.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Storage for header rules (header name + value), looked up by request URI.
 */
public class HeaderRuleStorage {

    /**
     * Handed, with the event service, to every wrapper created here, so each wrapper can log its
     * own executions.
     */
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    /**
     * uri to headerName(lower case) to handle duplication rules
     */
    private final HashMap<String, ArrayList<String>> uriToHeaderNames = new HashMap<String, ArrayList<String>>();

    /**
     * header rules which apply to all uris, i.e. {*}
     */
    private final ArrayList<HeaderRuleWrapper> allUrisRules = new ArrayList<HeaderRuleWrapper>();

    /**
     * uri to header rules(header + value) mapping
     */
    private final HashMap<String, ArrayList<HeaderRuleWrapper>> headerRules
            = new HashMap<String, ArrayList<HeaderRuleWrapper>>();

    /**
     * uri to header rules(header + value) mapping, in this map we will have only uris which contain a wildcard(*)
     */
    private final UriPathWithWildcardLookupTable<ArrayList<HeaderRuleWrapper>> headerRulesWithWildcard
            = new UriPathWithWildcardLookupTable<>();


    /**
     * Used both as the uriToHeaderNames key for all-URI rules and as the path stored in those
     * rules' wrappers.
     */
    private static final String ANY_URI = URIUtils.ARMR_WILDCARD;

    /**
     * An empty URI is treated like a lone wildcard, so its rule goes to allUrisRules.
     */
    private static final String EMPTY_URI = "";

    HeaderRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }


    /**
     * Always returns true. A duplicate drops only that header for that URI, and the rule's other
     * headers and URIs are still added. Header names keep their case in the wrapper but are
     * compared in lowercase, so "X-Id" and "x-id" under the same key count as duplicates.
     */
    boolean addRule(final ArmrHttp httpRule) {
        final ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) httpRule.getAction();

        // A rule without URIs yields a single wildcard entry, so it lands with the all-URI rules.
        final String[] uris = HttpArmrRuleReader.getUris(httpRule);
        for (String uri : uris) {

            // A new iterator is taken for each URI, so every URI sees all headers of the action's
            // config map.
            final ArmrObjectIterator headerIterator = actionWithAttribute.getConfigMap().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(headerIterator.hasNext())) {
                final ArmrNamedValue header = (ArmrNamedValue) headerIterator.next();

                final String headerName = header.getName().toString();
                final String headerNameLowerCase = headerName.toLowerCase();
                final String headerValue = header.getArmrObject().toString();

                final UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);

                if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation) || EMPTY_URI.equals(uri)) {
                    if (uriToHeaderNames.containsKey(ANY_URI) && uriToHeaderNames.get(ANY_URI)
                            .contains(headerNameLowerCase)) {
                        logDuplicateRule(httpRule, headerName);
                        // continue skips only this header and moves on to the next one for the
                        // same URI.
                        continue;
                    }

                    addEntryForUriAndHeader(ANY_URI, headerNameLowerCase);
                    allUrisRules.add(new HeaderRuleWrapper(httpRule, headerName, headerValue,
                            ANY_URI, ruleLimiter, ruleEventService));
                } else {

                    // For wildcard URIs this wildcard-free path is the key for duplicate checks
                    // and for the lookup table, while the wrapper keeps the original uri as its
                    // path.
                    final String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);

                    switch (uriWildcardLocation) {
                        case NONE:
                            // Exact URIs are keyed by the raw uri in both uriToHeaderNames and
                            // headerRules.
                            if (uriToHeaderNames.containsKey(uri) && uriToHeaderNames.get(uri)
                                    .contains(headerNameLowerCase)) {
                                logDuplicateRule(httpRule, headerName);
                                continue;
                            }

                            addEntryForUriAndHeader(uri, headerNameLowerCase);

                            //for uri with no wildcard
                            ArrayList<HeaderRuleWrapper> headerRulesForUri = headerRules.get(uri);
                            if (headerRulesForUri == null) {
                                headerRulesForUri = new ArrayList<HeaderRuleWrapper>();
                                headerRules.put(uri, headerRulesForUri);
                            }

                            headerRulesForUri.add(new HeaderRuleWrapper(httpRule, headerName,
                                    headerValue, uri, ruleLimiter, ruleEventService));

                            break;

                        default:
                            if (uriToHeaderNames.containsKey(uriDecoded) && uriToHeaderNames.get(uriDecoded)
                                    .contains(headerNameLowerCase)) {
                                logDuplicateRule(httpRule, headerName);
                                continue;
                            }

                            addEntryForUriAndHeader(uriDecoded, headerNameLowerCase);

                            //for uris with wildcard
                            ArrayList<HeaderRuleWrapper> ruleWrappers
                                    = headerRulesWithWildcard.match(uriDecoded);
                            // match may return a list already registered under another wildcard
                            // path that matches this one. The new wrapper is appended to that
                            // list, and the same list is then registered under this path too,
                            // which is why getRulesForUri checks each wrapper's own path.
                            if (ruleWrappers == null) {
                                ruleWrappers = new ArrayList<HeaderRuleWrapper>();
                            }
                            ruleWrappers.add(new HeaderRuleWrapper(httpRule, headerName,
                                    headerValue, uri, ruleLimiter, ruleEventService));

                            headerRulesWithWildcard.add(uriDecoded, uriWildcardLocation, ruleWrappers);
                            break;

                    }
                }

            }
        }

        return true;
    }

    /**
     * Returns at most one rule per lowercase header name. The list order is unspecified because it
     * comes from a HashMap's values.
     */
    public List<HeaderRuleWrapper> getRulesForUri(String requestUri) {
        final HashMap<String, HeaderRuleWrapper> returnRules = new HashMap<String, HeaderRuleWrapper>();

        //first read from rule for simple uri
        List<HeaderRuleWrapper> rules = headerRules.get(requestUri);
        // Duplicates were rejected when rules were added, so each lowercase name occurs at most
        // once in this list.
        if (rules != null) {
            for (HeaderRuleWrapper rule : rules) {
                returnRules.put(rule.getHeaderNameInLowerCase(), rule);
            }
        }

        //secondly read from rules with wildcard
        rules = headerRulesWithWildcard.match(requestUri);
        if (rules != null) {
            for (HeaderRuleWrapper ruleWithWildcard : rules) {
                // Paths that matched one another when added share one list, so a rule counts only
                // where its own path matches too.
                if (!ruleWithWildcard.matchesPath(requestUri)) {
                    continue;
                }
                String headerName = ruleWithWildcard.getHeaderNameInLowerCase();
                if (!returnRules.containsKey(headerName) ||
                        returnRules.get(headerName).getPath().contains(ANY_URI) &&
                        returnRules.get(headerName).getPath().indexOf(ANY_URI)
                                <= ruleWithWildcard.getPath().indexOf(ANY_URI)) {
                    returnRules.put(headerName, ruleWithWildcard);
                }
            }
        }

        //lastly use rules {*}
        for (HeaderRuleWrapper ruleWithOnlyWildcard : allUrisRules) {
            // All-URI rules only fill in header names that no exact or wildcard rule supplied.
            if (!returnRules.containsKey(ruleWithOnlyWildcard.getHeaderNameInLowerCase())) {
                returnRules.put(ruleWithOnlyWildcard.getHeaderNameInLowerCase(), ruleWithOnlyWildcard);
            }
        }

        return new ArrayList<HeaderRuleWrapper>(returnRules.values());
    }

    /**
     * Every stored wrapper also adds a name under its key, so this is true exactly when no header
     * rule is stored.
     */
    public boolean isEmpty() {
        return uriToHeaderNames.isEmpty();
    }

    /**
     * Compares all four collections. Wrappers are equal by their rule alone, so the header names
     * and values inside them do not affect the result.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof HeaderRuleStorage)) {
            return false;
        }

        final HeaderRuleStorage otherStorage = (HeaderRuleStorage) other;
        return ObjectsUtils.equals(headerRules, otherStorage.headerRules)
                && headerRulesWithWildcard.equals(otherStorage.headerRulesWithWildcard)
                && allUrisRules.equals(otherStorage.allUrisRules)
                && uriToHeaderNames.equals(otherStorage.uriToHeaderNames);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(uriToHeaderNames, headerRules, headerRulesWithWildcard, allUrisRules);
    }

    /**
     * Returns the storage to the state of a new instance, after which isEmpty is true.
     */
    void clear() {
        headerRules.clear();
        headerRulesWithWildcard.clear();
        allUrisRules.clear();
        uriToHeaderNames.clear();
    }

    /**
     * Creates the list for a key on first use. Callers check for the name first, so each name
     * appears once per key.
     */
    private void addEntryForUriAndHeader(final String uri, final String headerName) {
        ArrayList<String> headers = uriToHeaderNames.get(uri);
        if (headers == null) {
            headers = new ArrayList<String>();
            uriToHeaderNames.put(uri, headers);
        }

        headers.add(headerName);
    }

    /**
     * Reports the duplicate as a link error on the rule through the event service rather than
     * throwing.
     */
    private void logDuplicateRule(final ArmrHttp armrRowHTTPRule, final String headerName) {
        ruleEventService.processRuleLinkError(armrRowHTTPRule,
                Messages.RulesValidation.duplicateHeaderRule(headerName));
    }

}
