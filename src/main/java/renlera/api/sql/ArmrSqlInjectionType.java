package renlera.api.sql;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

/**
 * The injection settings of an sql rule, each given as an ArmrBoolean.
 */
public interface ArmrSqlInjectionType extends ArmrObject {
    ArmrBoolean onFailedAttempt();

    ArmrBoolean onSuccessfulAttempt();

    /**
     * TRUE when a query provided entirely by the input is let through.
     */
    ArmrBoolean shouldPermitQueryProvided();
}
