package renlera.api.http;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The XSS options, each an ArmrNamedValue.
 */
public interface ArmrHttpXssConfiguration extends ArmrObject {
    /**
     * The options, as a list of ArmrNamedValue.
     */
    ArmrList getConfigMap();
}
