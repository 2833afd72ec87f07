package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The metadata entries of a rule, each an ArmrNamedValue.
 */
public interface ArmrMetadata extends ArmrObject {
    /**
     * Every next() gives an ArmrNamedValue. Whether it is logged depends on isLoggable.
     */
    ArmrObjectIterator getObjectIterator();

    /**
     * TRUE when the entry of that name may be written to the rule's events.
     */
    ArmrBoolean isLoggable(ArmrConstant name);
}
