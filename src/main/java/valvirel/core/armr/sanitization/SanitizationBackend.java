/*
 * Entry point for sanitization. applyRules builds a new storage for a rule list and passes it,
 * with the holder, to configureAndApply. The logAndSanitize overloads read the holder and delegate
 * to whatever storage it returns. When the holder returns null, sanitization counts as disabled
 * and every payload is reported SAFE without logging.
 */
package valvirel.core.armr.sanitization;

import renlera.api.sanitization.ArmrSanitization;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;

public final class SanitizationBackend implements ArmrRulesBackend<ArmrSanitization> {

    private final StorageHolder<SanitizationRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
    private final ArmrRuleServices armrRuleServices;

    public SanitizationBackend(ArmrRuleServices armrRuleServices) {
        this.armrRuleServices = armrRuleServices;
    }

    private SanitizationRuleStorage getRuleStorage() {
        return storageHolder.get();
    }

    @Override
    public boolean applyRules(List<ArmrSanitization> rules) {
        // Each apply gets its own limiter from the factory and shares the rule event service with
        // other backends.
        SanitizationRuleStorage storage = new SanitizationRuleStorage(armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
                armrRuleServices.getRuleEventService());
        return ArmrStorageUtils.configureAndApply(storage, rules, storageHolder);
    }

    public boolean isSanitizationEnabled() {
        // Enabled only means the holder currently returns a storage; that storage may still hold
        // no rules.
        return getRuleStorage() != null;
    }

    public SanitizerResult logAndSanitize(String[] payloads, LoggingDetails details, String uri) {
        SanitizationRuleStorage ruleStorage = getRuleStorage();
        // With no storage, nothing is logged and the payloads are not examined.
        if (ruleStorage == null) {
            return SanitizerResult.SAFE;
        }
        return ruleStorage.logAndSanitize(payloads, details, uri);
    }

    public SanitizerResult logAndSanitize(String payload, LoggingDetails details, String uri) {
        SanitizationRuleStorage ruleStorage = getRuleStorage();
        if (ruleStorage == null) {
            return SanitizerResult.SAFE;
        }
        return ruleStorage.logAndSanitize(payload, details, uri);
    }

}
