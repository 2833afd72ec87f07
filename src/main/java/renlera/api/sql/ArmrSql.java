/*
 * A SQL rule with an action and data inputs, giving its database vendor and its injection
 * settings.
 */
package renlera.api.sql;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

public interface ArmrSql extends ArmrActionableRule, ArmrDataInputsRule {
    ArmrVendor getVendor();

    ArmrSqlInjectionType getSqlInjectionType();
}
