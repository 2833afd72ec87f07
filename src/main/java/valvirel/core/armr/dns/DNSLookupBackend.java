/*
 * Answers DNS lookup checks against whichever rule storage was applied most recently. applyRules
 * builds a new storage from the rule services and the shared privilege and taint objects, and
 * ArmrStorageUtils.configureAndApply then loads the rules and updates the holder. isLookupAllowed
 * reads the holder and passes the hostname to the storage. While no storage is held, every lookup
 * is allowed.
 */
package valvirel.core.armr.dns;

import renlera.api.dns.ArmrDns;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.privileges.PrivilegedContext;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * backend that holds rules from policy
 */
public class DNSLookupBackend implements DNSLookupService, ArmrRulesBackend<ArmrDns> {

    /**
     * The holder comes from createSimpleHolder, and get may return null. The lookup path treats
     * null as "no rules".
     */
    private final StorageHolder<ArmrDnsRuleStorage> storageHolder = StorageHolder.createSimpleHolder();

    private final ArmrRuleServices armrRuleServices;
    private final PrivilegedContext privilegedContext;
    private final TaintSwitch taintSwitch;
    private final TaintInformationService taintInformationService;


    public DNSLookupBackend(ArmrRuleServices armrRuleServices, PrivilegedContext privilegedContext,
                            TaintSwitch taintSwitch, TaintInformationService taintInformationService) {
        this.armrRuleServices = armrRuleServices;
        this.privilegedContext = privilegedContext;
        this.taintSwitch = taintSwitch;
        this.taintInformationService = taintInformationService;
    }

    @Override
    public boolean isLookupAllowed(String host) {
        ArmrDnsRuleStorage armrDnsRuleStorage = storageHolder.get();
        // With no storage applied yet, lookups are not restricted.
        if (armrDnsRuleStorage == null) {
            return true;
        } else {
            return armrDnsRuleStorage.checkAccess(host);
        }
    }

    @Override
    public boolean applyRules(List<ArmrDns> rules) {
        // Each apply asks the factory for a new rule limiter and builds a completely fresh storage
        // instead of changing the current one.
        ArmrDnsRuleStorage storage = new ArmrDnsRuleStorage(
                armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
                armrRuleServices.getRuleEventService(), privilegedContext, taintSwitch, taintInformationService);

        // The result of configureAndApply is returned unchanged to the policy caller.
        return ArmrStorageUtils.configureAndApply(storage, rules, storageHolder);
    }

}
