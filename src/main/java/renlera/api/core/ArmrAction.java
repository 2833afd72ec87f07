package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * What a rule does when it matches: its type and severity, and whether and how it logs.
 */
public interface ArmrAction extends ArmrObject {
    ArmrActionType getActionType();

    ArmrSeverity getSeverity();

    ArmrBoolean shouldLog();

    ArmrBoolean hasStacktrace();

    ArmrConstant getStacktrace();

    /**
     * The message of the action; an empty string when none was given.
     */
    ArmrString getLogMessage();
}
