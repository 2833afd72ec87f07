/*
 * Wraps the XSS options list as a value object. The list goes to the AbstractArmrObject
 * constructor and is kept in a final field.
 */
package renlera.impl.http;

import renlera.api.ArmrList;
import renlera.api.http.ArmrHttpXssConfiguration;
import renlera.impl.core.AbstractArmrObject;

public final class ArmrHttpXssConfigurationImpl extends AbstractArmrObject implements ArmrHttpXssConfiguration {
    private final ArmrList configMap;

    /**
     * @param configMap the options, as ArmrNamedValue
     */
    public ArmrHttpXssConfigurationImpl(ArmrList configMap) {
        super(configMap);
        // Despite the name, this is a list of named values, not a map;
        // ArmrInterpreterUtils.findArmrNamedValue can look an option up by name.
        this.configMap = configMap;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }
}
