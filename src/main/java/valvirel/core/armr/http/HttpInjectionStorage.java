/*
 * Maps each URI to a single injection rule and finds the rule for a request URI. addRule files
 * each URI of a rule as the lone wildcard, an exact path or a wildcard path, and refuses a URI
 * that is already taken. getRule checks exact paths, then wildcard paths, then the all-URI rule.
 * deactivate empties all three, after which isEmpty is true.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import java.util.HashMap;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

final class HttpInjectionStorage {

    /**
     * Direct map of uri and injection rule.
     */
    private final HashMap<String, ArmrHttp> headerInjectionTargets
            = new HashMap<String, ArmrHttp>();

    /**
     * Mapping between uri with wildcard and injection rule.
     */
    private final UriPathWithWildcardLookupTable<ArmrHttp> headerInjectionTargetsWithWildcard
            = new UriPathWithWildcardLookupTable<ArmrHttp>();

    /**
     * Rule which applies to all uris.
     */
    private ArmrHttp allUrisRule;

    private final ArmrRuleEventService ruleEventService;

    public HttpInjectionStorage(final ArmrRuleEventService ruleEventService) {
        this.ruleEventService = ruleEventService;
    }

    /**
     * Returns false at the first URI that is already taken, after reporting it. URIs of the same
     * rule handled before that one stay registered.
     */
    public boolean addRule(final ArmrHttp httpRule) {
        final String[] uris = HttpArmrRuleReader.getUris(httpRule);
        for (String uri : uris) {
            final UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);
            if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                if (allUrisRule != null) {
                    logDuplicateRule(httpRule, uri);
                    return false;
                }
                allUrisRule = httpRule;
            } else {
                // Both exact and wildcard entries are keyed by this wildcard-free path.
                final String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);
                switch (uriWildcardLocation) {
                    case NONE:
                        if (headerInjectionTargets.containsKey(uriDecoded)) {
                            logDuplicateRule(httpRule, uriDecoded);
                            return false;
                        } else {
                            headerInjectionTargets.put(uriDecoded, httpRule);
                        }
                        break;
                    default:
                        // A wildcard path is refused if any stored wildcard entry already matches
                        // its wildcard-free part, not only when the key is identical.
                        if (headerInjectionTargetsWithWildcard.match(uriDecoded) != null) {
                            logDuplicateRule(httpRule, uriDecoded);
                            return false;
                        } else {
                            headerInjectionTargetsWithWildcard.add(uriDecoded, uriWildcardLocation, httpRule);
                        }
                        break;
                }
            }
        }
        return true;
    }

    private void logDuplicateRule(final ArmrHttp httpRule, final String uri) {
        ruleEventService.processRuleLinkError(httpRule,
                Messages.RulesValidation.duplicateInjectionRule(httpRule.getRuleName(), uri));
    }

    /**
     * Looks up the rule for an exact uri first, then for a wildcard uri, then the rule for all uris.
     */
    ArmrHttp getRule(final String uri) {
        // An exact entry wins over a wildcard match, which wins over the all-URI rule; the result
        // is null when none applies.
        ArmrHttp rule = headerInjectionTargets.get(uri);
        if (rule != null) {
            return rule;
        }

        rule = headerInjectionTargetsWithWildcard.match(uri);
        if (rule != null) {
            return rule;
        }

        return allUrisRule;
    }

    /**
     * @return true if all internal state of {@link HttpInjectionStorage} was cleared
     * after {@link #deactivate()}.
     */
    boolean isEmpty() {
        // All three stores must be empty, so a leftover all-URI rule on its own makes this false.
        return headerInjectionTargets.isEmpty()
                && headerInjectionTargetsWithWildcard.isEmpty()
                && allUrisRule == null;
    }


    void deactivate() {
        headerInjectionTargets.clear();
        headerInjectionTargetsWithWildcard.clear();
        allUrisRule = null;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same three parts that equals compares.
        return ObjectsUtils.hash(headerInjectionTargets) +
               headerInjectionTargetsWithWildcard.hashCode() +
               ObjectsUtils.hash(allUrisRule);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof HttpInjectionStorage)) {
            return false;
        }

        final HttpInjectionStorage otherStorage = (HttpInjectionStorage) other;
        return ObjectsUtils.equals(headerInjectionTargets, otherStorage.headerInjectionTargets)
               && headerInjectionTargetsWithWildcard.equals(otherStorage.headerInjectionTargetsWithWildcard)
               && ObjectsUtils.equals(allUrisRule, otherStorage.allUrisRule);
    }
}
