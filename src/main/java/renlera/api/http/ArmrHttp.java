package renlera.api.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * An http rule. It has one security feature; the getters of the other features return null.
 */
public interface ArmrHttp extends ArmrActionableRule, ArmrDataInputsRule {
    /**
     * Only the getter of this feature returns a value. For CSRF, e.g., getCsrfConfiguration is set
     * and the other getters give null.
     */
    ArmrHttpFeaturePattern getSecurityFeature();

    /**
     * The URI patterns the rule applies to; empty means every URI.
     */
    ArmrList getUriValues();

    ArmrHttpInputValidation getInputValidation();

    ArmrHttpCsrfConfiguration getCsrfConfiguration();

    ArmrHttpXssConfiguration getXssConfiguration();

    ArmrHttpOpenRedirectConfiguration getOpenRedirectConfiguration();

    ArmrHttpInjectionType getInjectionType();
}
