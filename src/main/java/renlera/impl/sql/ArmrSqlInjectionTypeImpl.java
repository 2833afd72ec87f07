package renlera.impl.sql;

import renlera.api.ArmrBoolean;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.impl.core.AbstractArmrObject;

/**
 * The three switches of the injection type of an SQL rule, each held as a rule language boolean
 * rather than a Java boolean.
 */
public final class ArmrSqlInjectionTypeImpl extends AbstractArmrObject implements ArmrSqlInjectionType {
    private final ArmrBoolean onSuccessfulAttempt;
    private final ArmrBoolean onFailedAttempt;
    private final ArmrBoolean permitQueryProvided;

    /**
     * @param onSuccessfulAttempt whether successful injections are handled
     * @param onFailedAttempt whether failed injections are handled
     * @param permitQueryProvided whether a query provided entirely by the input is let through
     */
    public ArmrSqlInjectionTypeImpl(ArmrBoolean onSuccessfulAttempt, ArmrBoolean onFailedAttempt, ArmrBoolean permitQueryProvided) {
        // Values go to the base constructor in parameter order: successful, failed, then permit.
        // The getters below are listed in a different order.
        super(onSuccessfulAttempt, onFailedAttempt, permitQueryProvided);
        this.onSuccessfulAttempt = onSuccessfulAttempt;
        this.onFailedAttempt = onFailedAttempt;
        this.permitQueryProvided = permitQueryProvided;
    }

    @Override
    public ArmrBoolean onFailedAttempt() {
        return onFailedAttempt;
    }

    @Override
    public ArmrBoolean onSuccessfulAttempt() {
        return onSuccessfulAttempt;
    }

    @Override
    public ArmrBoolean shouldPermitQueryProvided() {
        return permitQueryProvided;
    }
}
