/*
 * Maps redirect target hosts to open-redirect rule wrappers in an FqdnLookupTable. A rule that
 * lists no hosts is stored under the ANY_HOST key as a fallback. getRuleWrapper tries the redirect
 * location first and then the fallback. addRule accepts a rule only if none of its hosts is
 * already taken and collects its taint sources. activate enables tainting for those sources, and
 * deactivate disables them and clears the table.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.HashSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.ObjectsUtils;

public class OpenRedirectStorage {

    /**
     * Key for the single rule that applies to any host; it is used both to store a host-less rule
     * and as the lookup fallback.
     */
    private static final String ANY_HOST = "";

    private final FqdnLookupTable<OpenRedirectRuleWrapper> domainRules = new FqdnLookupTable<>();
    private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final TaintSwitch taintSwitch;

    OpenRedirectStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService, TaintSwitch taintSwitch)
    {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.taintSwitch = taintSwitch;
    }

    public OpenRedirectRuleWrapper getRuleWrapper(String redirectLocation) {

        OpenRedirectRuleWrapper matchingRule = domainRules.get(redirectLocation);
        if (matchingRule != null) {
            return matchingRule;
        }

        // try to match any host
        return domainRules.get(ANY_HOST);
    }

    public boolean isEmpty() {
        return domainRules.isEmpty();
    }

    /**
     * A rule without hosts claims the ANY_HOST slot, and a second host-less rule is rejected. For
     * a rule with hosts, every host is checked before any is stored, so a rejected rule leaves the
     * table unchanged. The HashSet collapses a host listed twice in the same rule into one entry.
     */
    boolean addRule(ArmrHttp rule) {

        ArmrList hosts = rule.getOpenRedirectConfiguration().getHosts();
        if (ArmrPrimitives.toJavaBoolean(hosts.isEmpty())) {
            if (domainRules.get(ANY_HOST) != null) {
                ruleEventService.processRuleLinkError(rule, "Rule duplicate, only one Redirect rule is allowed");
                return false;
            }

            domainRules.put(ANY_HOST, new OpenRedirectRuleWrapper(rule, ruleLimiter, ruleEventService));
        } else {
            ArmrObjectIterator hostsIterator = hosts.getObjectIterator();
            HashSet<String> hostnames = new HashSet<>();
            while (ArmrPrimitives.toJavaBoolean(hostsIterator.hasNext())) {
                String host = hostsIterator.next().toString();

                if (domainRules.get(host) != null) {
                    ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.duplicateOpenRedirectRule(host));
                    return false;
                }

                hostnames.add(host);
            }

            for (String host : hostnames) {
                domainRules.put(host, new OpenRedirectRuleWrapper(rule, ruleLimiter, ruleEventService));
            }
        }

        configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(rule.getDataInputs()));
        return true;
    }

    void deactivate() {
        // Tainting must be disabled before the set is cleared; otherwise setTaintingDisabled would
        // receive an empty set.
        taintSwitch.setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
        domainRules.clear();
    }

    /**
     * Returns false and leaves tainting untouched when no rule has been added.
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
        if (this == other)
            return true;
        if (!(other instanceof OpenRedirectStorage)) {
            return false;
        }
        OpenRedirectStorage otherStorage = (OpenRedirectStorage)other;
        // Equality and hashCode use only the host table, not the collected taint sources.
        return ObjectsUtils.equals(domainRules, otherStorage.domainRules);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(domainRules);
    }
}
