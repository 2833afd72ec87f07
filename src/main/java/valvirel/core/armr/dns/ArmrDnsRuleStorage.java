/*
 * Holds DNS lookup rules and decides whether a lookup of a given hostname may go ahead. addRule
 * files each accepted rule under its lowercased target hostname, or under one wildcard entry for
 * rules on all targets, and merges it into that entry's specification. activate has to run after
 * the rules are added: it builds a handler for each entry through the shared builder, commits the
 * usage report and then drops the builder. checkAccess tries an exact hostname match first, then
 * the always-allowed hosts, then each parent domain, then the wildcard, and allows the lookup when
 * nothing matches.
 */
package valvirel.core.armr.dns;

import renlera.api.core.ArmrActionType;
import renlera.api.dns.ArmrDns;
import renlera.java.ArmrPrimitives;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.DataInputsArmrRuleReader;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.privileges.PrivilegedContext;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;

import sun.net.dns.ResolverConfiguration;

class ArmrDnsRuleStorage implements ArmrStorage<ArmrDns>, SimpleStorage {

    private final ArmrRuleEventService ruleEventService;

    /**
     * These are the resolver's nameservers plus loopback names. They are checked only after an
     * exact rule match fails, so an exact rule for "localhost" still applies.
     */
    private final Set<String> alwaysAllowedHosts;

    /**
     * Hostnames must be strictly shorter than this value, so the longest accepted name has 252
     * characters.
     */
    private static final int MAX_ALLOWED_LENGTH = 253;

    /**
     * The payload is the hostname exactly as passed to checkAccess. It is used both in the event
     * message and as the "hostname" system extension.
     */
    private static final EventPayloadHandler<ArmrDns, String> DNS_CEF_HANDLER =
            new EventPayloadHandler<ArmrDns, String>() {
        @Override
        public String getDefaultMessage(ArmrDns rule, String payload) {
            return Messages.Dns.lookupOf(payload);
        }

        @Override
        public void addPayloadExtensions(ArmrRuleEvent event, String payload) {
            event.addSystemExtension("hostname", payload);
        }
    };

    private final PrivilegedContext privilegedContext;

    /**
     * The parameter must be non-null. Empty strings, strings that are too long and "*" are
     * rejected; anything else must be the IPv6 loopback literal, a domain name or an IPv4 address,
     * as judged by NetworkUtils.
     */
    static boolean isParameterValid(String parameter) {
        return parameter.length() != 0
                && parameter.length() < MAX_ALLOWED_LENGTH
                && !parameter.equals("*")
                && (parameter.equals("0:0:0:0:0:0:0:1")
                    || NetworkUtils.isValidDomainName(parameter)
                    || NetworkUtils.isValidIPv4Address(parameter));
    }

    /**
     * Keys are trimmed, lowercased target hostnames, so they match the lowercased names that
     * checkAccess looks up.
     */
    private final Map<String, ApipDnsRuleWrapper> apipRules = new HashMap<String, ApipDnsRuleWrapper>();
    /**
     * This stays null until a rule on all targets is added, and it is consulted only when no host
     * or parent-domain entry matches.
     */
    private ApipDnsRuleWrapper apipWildcard;

    /**
     * The set records every accepted rule. isEmpty, equals and hashCode are based on it alone.
     */
    private final Set<ArmrDns> allRules = new HashSet<ArmrDns>();

    /**
     * The builder registers each accepted rule and later produces the handlers. activate sets it
     * to null.
     */
    private ApipOperationHandlerMaker<String, ArmrDns> builder;
    private ApipRuleUsageAndTaintReport<ArmrDns> compilationReport;

    ArmrDnsRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService,
                              PrivilegedContext privilegedContext, TaintSwitch taintSwitch,
                              TaintInformationService taintInformationService) {
        this.privilegedContext = privilegedContext;

        this.ruleEventService = ruleEventService;

        builder = new ApipOperationHandlerMaker<String, ArmrDns>(
                TaintOperationHandler.IDENTITY_EXTRACTOR, DNS_CEF_HANDLER,
                ruleLimiter, ruleEventService, taintSwitch, taintInformationService);

        alwaysAllowedHosts = getAlwaysAllowedHosts();
    }

    @Override
    public boolean addRule(ArmrDns rule) {
        // A tainted rule with an ALLOW action is reported as a link error, returns false and is
        // not stored.
        if (DataInputsArmrRuleReader.isTainted(rule) && rule.getAction().getActionType() == ArmrActionType.ALLOW) {
            ruleEventService.processRuleLinkError(rule, "Invalid ARMR DNS rule configuration, " +
                    "input is not supported when action is ALLOW.");
            return false;
        }

        // Wildcard rules skip hostname validation entirely and are merged into the single wildcard
        // entry.
        if (ArmrPrimitives.toJavaBoolean(rule.onAllTargets())) {
            if (apipWildcard == null) {
                apipWildcard = new ApipDnsRuleWrapper();
            }

            allRules.add(rule);

            builder.register(rule);
            apipWildcard.specification =
                    ApipHandlerSpecification.withRule(apipWildcard.specification, rule,
                            ArmrRulePriority.ACTION_AND_SEVERITY);
            return true;
        }

        String hostname = rule.getLookupTarget().toString().trim().toLowerCase();

        // The colon test comes before general validation, so IPv6 targets get their own error
        // message.
        if (hostname.contains(":")) {
            ruleEventService.processRuleLinkError(rule, "IPv6 addresses are not supported yet in ARMR DNS rules");
            return false;
        } else if (!isParameterValid(hostname)) {
            ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.invalidDnsLookupHostname(hostname));
            return false;
        }

        ApipDnsRuleWrapper wrapper = apipRules.get(hostname);

        if (wrapper == null) {
            wrapper = new ApipDnsRuleWrapper();
            apipRules.put(hostname, wrapper);
        }

        allRules.add(rule);

        builder.register(rule);
        // The rule is merged into any earlier specification for the same host using
        // ACTION_AND_SEVERITY priority. On the first rule for a host, the earlier specification is
        // null.
        wrapper.specification = ApipHandlerSpecification.withRule(wrapper.specification, rule,
                ArmrRulePriority.ACTION_AND_SEVERITY);

        return true;
    }

    public boolean checkAccess(String hostname) {
        // The lookup is allowed at once when no rules are stored, when the hostname is null or
        // empty, or when the call runs inside a privileged context.
        if (isEmpty() || StringUtils.isNullOrEmpty(hostname) || privilegedContext.isInsidePrivilegedContext()) {
            return true;
        }

        String originalHostName = hostname;
        // The lookup key is normalised by trimSuffixCharacter on '.' and then lowercased. Handlers
        // still receive the original name, so events show it unchanged.
        hostname = StringUtils.trimSuffixCharacter(originalHostName, '.');

        hostname = hostname.toLowerCase();

        ApipDnsRuleWrapper specificWrapper = apipRules.get(hostname);

        if (specificWrapper != null) {
            return specificWrapper.dnsHandler.checkAccess(originalHostName);
        }

        if (alwaysAllowedHosts.contains(hostname)) {
            return true;
        }

        // For "a.b.example.com" the walk tries "b.example.com", then "example.com", then "com".
        // The first entry found decides, so the most specific parent rule wins.
        String hostSuffix = getDnsSuffix(hostname);
        while (hostSuffix != null) {
            ApipDnsRuleWrapper suffixWrapper = apipRules.get(hostSuffix);

            if (suffixWrapper != null) {
                return suffixWrapper.dnsHandler.checkAccess(originalHostName);
            }
            hostSuffix = getDnsSuffix(hostSuffix);
        }

        if (apipWildcard != null) {
            return apipWildcard.dnsHandler.checkAccess(originalHostName);
        }

        return true;
    }

    @Override
    public void deactivate() {
        // Deactivation only clears the committed report; the stored rules and handlers stay as
        // they are.
        compilationReport.clear();
    }

    @Override
    public void activate() {
        // Handlers are built for every entry before the report is created, so the report covers
        // every registered rule.
        if (apipWildcard != null) {
            compile(apipWildcard);
        }
        for (ApipDnsRuleWrapper wrapper : this.apipRules.values()) {
            compile(wrapper);
        }
        compilationReport = builder.createReport();
        compilationReport.commit();

        builder = null;
    }

    private void compile(ApipDnsRuleWrapper apipWrapper) {
        apipWrapper.dnsHandler = builder.summonHandler(apipWrapper.specification);
    }


    private String getDnsSuffix(String hostname) {
        // For example, "example.com" gives "com", and "com" gives null, which ends the
        // parent-domain walk in checkAccess.
        int dotIdx = hostname.indexOf('.');
        return (dotIdx < 0) ? null : hostname.substring(dotIdx + 1);
    }

    @Override
    public boolean isEmpty() {
        return allRules.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof  ArmrDnsRuleStorage)) {
            return false;
        }

        ArmrDnsRuleStorage otherArmrDnsRuleStorage = (ArmrDnsRuleStorage) other;

        // Two storages are equal when they hold the same set of rules, regardless of their
        // compiled handlers or activation state.
        return allRules.equals(otherArmrDnsRuleStorage.allRules);
    }

    @Override
    public int hashCode() {
        return allRules.hashCode();
    }

    private Set<String> getAlwaysAllowedHosts() {
        Set<String> result = new HashSet<String>();
        // The nameservers come from the system resolver configuration through the internal
        // sun.net.dns API.
        result.addAll(ResolverConfiguration.open().nameservers());

        result.add("localhost");
        result.add("127.0.0.1");
        result.add("0:0:0:0:0:0:0:1");

        return result;
    }
}
