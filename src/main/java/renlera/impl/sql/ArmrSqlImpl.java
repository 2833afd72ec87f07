package renlera.impl.sql;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrVendor;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * An SQL rule: the common rule parts plus the data inputs, the database vendor and the injection
 * type it applies to. Its rule type is always SQL.
 */
public final class ArmrSqlImpl extends ArmrActionableRuleImpl implements ArmrSql {
    private final ArmrList dataInputs;
    private final ArmrVendor vendor;
    private final ArmrSqlInjectionType sqlInjectionType;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param dataInputs the ArmrInput constants, empty when there are none
     * @param vendor the database vendor and its settings
     * @param sqlInjectionType the injection attempts the rule applies to
     */
    public ArmrSqlImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action,
                       ArmrList dataInputs, ArmrVendor vendor, ArmrSqlInjectionType sqlInjectionType) {
        // The type is fixed to SQL here, and the three SQL parts are also passed to the base
        // constructor after the common ones, in the same order as the fields.
        super(app, ruleName, ArmrRuleType.SQL, targetOSList, metadata, action, dataInputs, vendor, sqlInjectionType);
        this.dataInputs = dataInputs;
        this.vendor = vendor;
        this.sqlInjectionType = sqlInjectionType;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    @Override
    public ArmrVendor getVendor() {
        return vendor;
    }

    @Override
    public ArmrSqlInjectionType getSqlInjectionType() {
        return sqlInjectionType;
    }
}
