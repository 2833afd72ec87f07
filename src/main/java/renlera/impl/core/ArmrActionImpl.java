/*
 * Holds the settings of one rule action as immutable values. The public constructor serves plain
 * actions, and the package-private one lets ArmrActionWithAttributeImpl add a target, an attribute
 * and a config map. Every setting passed in goes into the equality values of AbstractArmrObject.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrSeverity;
import renlera.java.ArmrPrimitives;

public class ArmrActionImpl extends AbstractArmrObject implements ArmrAction {
    private final ArmrActionType actionType;
    private final ArmrSeverity severity;
    private final ArmrBoolean log;
    private final ArmrConstant stacktrace;
    private final ArmrString logMessage;

    /**
     * @param actionType allow, detect or protect
     * @param severity the severity of the events
     * @param log whether events are written
     * @param stacktrace the stacktrace setting, or null when there is none
     * @param logMessage the event message, empty for the built-in one
     */
    public ArmrActionImpl(ArmrActionType actionType, ArmrSeverity severity, ArmrBoolean log, ArmrConstant stacktrace, ArmrString logMessage) {
        // Filling the last three slots with null keeps eight values, so two plain actions with the
        // same five settings are equal.
        this(actionType, severity, log, stacktrace, logMessage, null, null, null);
    }

    /**
     * Package-private so that only classes in this package, such as ArmrActionWithAttributeImpl,
     * can set the extra three parts.
     */
    ArmrActionImpl(ArmrActionType actionType, ArmrSeverity severity, ArmrBoolean log, ArmrConstant stacktrace, ArmrString logMessage,
                   ArmrActionTarget target, ArmrActionAttribute attribute, ArmrList configMap) {
        // Target, attribute and configMap are stored here only for equality and hashing; the
        // subclass keeps its own fields for the getters.
        super(actionType, severity, log, stacktrace, logMessage, target, attribute, configMap);
        this.actionType = actionType;
        this.severity = severity;
        this.log = log;
        this.stacktrace = stacktrace;
        this.logMessage = logMessage;
    }

    @Override
    public ArmrActionType getActionType() {
        return actionType;
    }

    @Override
    public ArmrSeverity getSeverity() {
        return severity;
    }

    @Override
    public ArmrBoolean shouldLog() {
        return log;
    }

    @Override
    public ArmrBoolean hasStacktrace() {
        // No separate flag: a null stacktrace gives FALSE, and any constant gives TRUE.
        return ArmrPrimitives.toArmrBoolean(stacktrace != null);
    }

    @Override
    public ArmrConstant getStacktrace() {
        return stacktrace;
    }

    @Override
    public ArmrString getLogMessage() {
        return logMessage;
    }
}
