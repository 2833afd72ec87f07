package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrSeverity;

/**
 * An action that also has a target, an attribute and settings. It is never equal to a plain
 * ArmrActionImpl, because the classes differ.
 */
public final class ArmrActionWithAttributeImpl extends ArmrActionImpl implements ArmrActionWithAttribute {
    private final ArmrActionTarget target;
    private final ArmrActionAttribute attribute;
    private final ArmrList configMap;

    /**
     * @param actionType allow, detect or protect
     * @param severity the severity of the events
     * @param log whether events are written
     * @param stacktrace the stacktrace setting, or null when there is none
     * @param logMessage the event message, empty for the built-in one
     * @param target what the action acts on, or null
     * @param attribute how it acts on it, or null
     * @param configMap the other settings of the action, as ArmrNamedValue
     */
    public ArmrActionWithAttributeImpl(ArmrActionType actionType, ArmrSeverity severity, ArmrBoolean log, ArmrConstant stacktrace, ArmrString logMessage,
                                       ArmrActionTarget target, ArmrActionAttribute attribute, ArmrList configMap) {
        // Goes through the package-private constructor of the base, so the three extra parts join
        // the values that equals and hashCode compare.
        super(actionType, severity, log, stacktrace, logMessage, target, attribute, configMap);
        this.target = target;
        this.attribute = attribute;
        this.configMap = configMap;
    }

    @Override
    public ArmrActionTarget getTarget() {
        return target;
    }

    @Override
    public ArmrActionAttribute getAttribute() {
        return attribute;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }
}
