/*
 * Builds a fresh process rule storage for each batch of rules and passes it, with the rules and
 * the holder, to ArmrStorageUtils.configureAndApply. getRuleStorage then reads whatever storage
 * that holder currently returns. The platform flags and services taken by the constructor are kept
 * only so they can be passed to every storage this backend builds.
 */
package valvirel.core.armr.process;

import renlera.api.process.ArmrProcess;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.file.ProcessRuleStorageProvider;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

public final class ProcessRuleBackend implements ProcessRuleStorageProvider, ArmrRulesBackend<ArmrProcess> {

    /**
     * The only state shared between applyRules and getRuleStorage; callers of getRuleStorage see
     * whatever the holder currently returns.
     */
    private final StorageHolder<ProcessRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
    private final ArmrRuleServices armrRuleServices;
    private final boolean allowWindowsSfn;
    private final SystemEventService systemEventService;
    private final TaintSwitch taintSwitch;
    private final TaintInformationService taintInformationService;
    private final boolean isWindows;

    public ProcessRuleBackend(ArmrRuleServices armrRuleServices,
                              boolean allowWindowsSfn,
                              SystemEventService systemEventService,
                              TaintSwitch taintSwitch,
                              TaintInformationService taintInformationService,
                              boolean isWindows) {
        this.armrRuleServices = armrRuleServices;
        this.allowWindowsSfn = allowWindowsSfn;
        this.systemEventService = systemEventService;
        this.taintSwitch = taintSwitch;
        this.taintInformationService = taintInformationService;
        this.isWindows = isWindows;
    }

    @Override
    public ProcessRuleStorage getRuleStorage() {
        return storageHolder.get();
    }

    @Override
    public boolean applyRules(List<ArmrProcess> rules) {
        // A new storage is built on every call rather than editing the current one, and its
        // limiter comes from the factory's newRuleLimiter call.
        ProcessRuleStorage storage = new ProcessRuleStorage(armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
                allowWindowsSfn,
                armrRuleServices.getRuleEventService(),
                systemEventService,
                taintSwitch,
                taintInformationService,
                isWindows);
        // The result is whatever configureAndApply reports for this storage, rule list and holder.
        return ArmrStorageUtils.configureAndApply(storage, rules, storageHolder);
    }

}
