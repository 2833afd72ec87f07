/*
 * Builds SQL injection rule storage and exposes the SQLIBackend it contains. applyRules creates a
 * new SqlRuleStorage from the debug flag, a limiter, the rule event service, the taint services
 * and the allowed payload matcher, then passes it with the holder to
 * ArmrStorageUtils.configureAndApply. getSQLIBackend reads the holder on each call and returns
 * null while it holds no storage.
 */
package valvirel.core.armr.sqli;

import renlera.api.sql.ArmrSql;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.sql.SQLIBackend;
import valvirel.core.sql.SQLIBackendProvider;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

public final class SqlBackend implements ArmrRulesBackend<ArmrSql>, SQLIBackendProvider {

    private final boolean isDebug;
    private final ArmrRuleServices armrRuleServices;
    private final TaintSwitch taintSwitch;
    private final TaintInformationService taintInformationService;
    /**
     * Passed unchanged to every storage built, so each rule set shares the same set of allowed SQL
     * injection payloads.
     */
    private final TextMatcherBySubstringCaseSensitive allowedSqliPayloads;
    private final StorageHolder<SqlRuleStorage> storageHolder = StorageHolder.createComplexHolder();

    public SqlBackend(boolean isDebug, ArmrRuleServices armrRuleServices, TaintSwitch taintSwitch,
                      TaintInformationService taintInformationService, TextMatcherBySubstringCaseSensitive allowedSqliPayloads) {
        this.isDebug = isDebug;
        this.armrRuleServices = armrRuleServices;
        this.taintSwitch = taintSwitch;
        this.taintInformationService = taintInformationService;
        this.allowedSqliPayloads = allowedSqliPayloads;
    }

    @Override
    public SQLIBackend getSQLIBackend() {
        SqlRuleStorage storage = storageHolder.get();
        // Callers must handle null, which comes back whenever the holder has no storage.
        return storage != null ? storage.getBackend() : null;
    }

    @Override
    public boolean applyRules(List<ArmrSql> rules) {
        // A limiter is requested on every call, and the debug flag and matcher given to the
        // constructor are reused for each new storage.
        SqlRuleStorage sqlRuleStorage = new SqlRuleStorage(isDebug, armrRuleServices.getRuleLimiterFactory()
                .newRuleLimiter(), armrRuleServices.getRuleEventService(), taintSwitch, taintInformationService, allowedSqliPayloads);
        return ArmrStorageUtils.configureAndApply(sqlRuleStorage, rules, storageHolder);
    }

}
