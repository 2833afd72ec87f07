package renlera.impl.http;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpCsrfConfiguration;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.ArmrHttpOpenRedirectConfiguration;
import renlera.api.http.ArmrHttpXssConfiguration;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * An http rule with the configuration of its one feature; the getters of the other features
 * return null.
 */
public final class ArmrHttpImpl extends ArmrActionableRuleImpl implements ArmrHttp {
    private final ArmrList dataInputs;
    private final ArmrList uriValues;
    private final ArmrHttpFeaturePattern securityFeature;
    /**
     * One field holds whichever configuration the feature has; the typed getters below pick it out
     * by interface.
     */
    private final ArmrObject featureConfiguration;

    /**
     * @param app the app of the rule
     * @param ruleName the name of the rule
     * @param targetOSList the operating systems, {@code [any]} for all
     * @param metadata the metadata of the rule
     * @param action the action
     * @param dataInputs the ArmrInput constants, empty when there are none
     * @param uriValues the URI patterns, empty for every URI
     * @param securityFeature the feature of the rule
     * @param featureConfiguration the ArmrHttpInputValidation, ArmrHttpCsrfConfiguration,
     *        ArmrHttpXssConfiguration, ArmrHttpOpenRedirectConfiguration or ArmrHttpInjectionType of
     *        the feature, or null for a feature without one
     */
    public ArmrHttpImpl(ArmrApp app, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata, ArmrAction action,
                        ArmrList dataInputs, ArmrList uriValues, ArmrHttpFeaturePattern securityFeature, ArmrObject featureConfiguration) {
        // The configuration is among the values compared, so two rules with the same feature but
        // different settings are unequal.
        super(app, ruleName, ArmrRuleType.HTTP, targetOSList, metadata, action, dataInputs, uriValues, securityFeature, featureConfiguration);
        this.dataInputs = dataInputs;
        this.uriValues = uriValues;
        this.securityFeature = securityFeature;
        this.featureConfiguration = featureConfiguration;
    }

    /**
     * isInstance is false for null, so a feature without a configuration gives null from every
     * getter. A configuration that implemented two of these interfaces would be returned by both
     * getters.
     */
    private <T> T configuration(Class<T> type) {
        return type.isInstance(featureConfiguration) ? type.cast(featureConfiguration) : null;
    }

    @Override
    public ArmrList getDataInputs() {
        return dataInputs;
    }

    @Override
    public ArmrHttpFeaturePattern getSecurityFeature() {
        return securityFeature;
    }

    @Override
    public ArmrList getUriValues() {
        return uriValues;
    }

    @Override
    public ArmrHttpInputValidation getInputValidation() {
        return configuration(ArmrHttpInputValidation.class);
    }

    @Override
    public ArmrHttpCsrfConfiguration getCsrfConfiguration() {
        return configuration(ArmrHttpCsrfConfiguration.class);
    }

    @Override
    public ArmrHttpXssConfiguration getXssConfiguration() {
        return configuration(ArmrHttpXssConfiguration.class);
    }

    @Override
    public ArmrHttpOpenRedirectConfiguration getOpenRedirectConfiguration() {
        return configuration(ArmrHttpOpenRedirectConfiguration.class);
    }

    @Override
    public ArmrHttpInjectionType getInjectionType() {
        return configuration(ArmrHttpInjectionType.class);
    }
}
