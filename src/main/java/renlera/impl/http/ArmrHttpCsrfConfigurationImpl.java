/*
 * An immutable CSRF setting made of the algorithm and its option list.
 */
package renlera.impl.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.http.ArmrHttpCsrfConfiguration;
import renlera.impl.core.AbstractArmrObject;

public final class ArmrHttpCsrfConfigurationImpl extends AbstractArmrObject implements ArmrHttpCsrfConfiguration {
    private final ArmrConstant algorithm;
    private final ArmrList configMap;

    /**
     * @param algorithm same-origin or synchronized-tokens
     * @param configMap the options, as ArmrNamedValue
     */
    public ArmrHttpCsrfConfigurationImpl(ArmrConstant algorithm, ArmrList configMap) {
        // Both values take part in equality, so two settings with the same algorithm but different
        // options are not equal.
        super(algorithm, configMap);
        this.algorithm = algorithm;
        this.configMap = configMap;
    }

    @Override
    public ArmrConstant getAlgorithm() {
        return algorithm;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }
}
