/*
 * Builds and publishes the rule storage for socket rules. Each applyRules call creates a new
 * ArmrSocketRuleStorage from a limiter, the shared rule event service, the privileged context and
 * the taint services, then passes it with the holder to ArmrStorageUtils.configureAndApply.
 * getRuleStorage reads whatever the holder currently contains, which is what
 * SocketRuleStorageProvider callers see.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.network.SocketRuleStorageProvider;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.privileges.PrivilegedContext;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

public final class SocketRuleBackend implements SocketRuleStorageProvider, ArmrRulesBackend<ArmrSocket> {

    /**
     * The one place the current storage lives; getRuleStorage reads it and every applyRules call
     * passes it to configureAndApply.
     */
    private final StorageHolder<ArmrSocketRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
    private final ArmrRuleServices armrRuleServices;
    private final PrivilegedContext privilegedContext;
    private final TaintSwitch taintSwitch;
    private final TaintInformationService taintInformationService;

    public SocketRuleBackend(ArmrRuleServices armrRuleServices, PrivilegedContext privilegedContext,
            TaintSwitch taintSwitch, TaintInformationService taintInformationService) {
        this.armrRuleServices = armrRuleServices;
        this.privilegedContext = privilegedContext;
        this.taintSwitch = taintSwitch;
        this.taintInformationService = taintInformationService;
    }

    @Override
    public ArmrSocketRuleStorage getRuleStorage() {
        return storageHolder.get();
    }

    @Override
    public boolean applyRules(List<ArmrSocket> rules) {
        // A limiter is requested from the factory on every call, so each new storage gets the one
        // the factory hands out at that moment rather than reusing an earlier one.
        ArmrSocketRuleStorage socketRuleStorage = new ArmrSocketRuleStorage(armrRuleServices.getRuleLimiterFactory()
                .newRuleLimiter(), armrRuleServices.getRuleEventService(), privilegedContext, taintSwitch,
                taintInformationService);
        // The boolean from configureAndApply is returned unchanged as the result of applying the
        // rule list.
        return ArmrStorageUtils.configureAndApply(socketRuleStorage, rules, storageHolder);
    }

}
