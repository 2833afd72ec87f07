/*
 * Static helpers that read an HTTP rule's URIs, input-validation target names and CSRF host names
 * as string arrays.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.http.ArmrHttp;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.utils.URIUtils;

public final class HttpArmrRuleReader {

    private static final String[] ALL_URIS_ARRAY = new String[]{URIUtils.ARMR_WILDCARD};

    /**
     * A rule without URIs is treated as applying to every URI, through a one-element array holding
     * the wildcard.
     */
    public static String[] getUris(final ArmrHttp rule) {
        final String[] uris = ArmrRuleReader.toStringArray(rule.getUriValues());
        return uris.length == 0 ? ALL_URIS_ARRAY : uris;
    }

    public static String[] getTargetNames(final ArmrHttp rule) {
        return ArmrRuleReader.toStringArray(rule.getInputValidation().getTargets());
    }

    static String[] getCSRFHosts(final ArmrHttp httpRule) {
        final ArmrList configMap = httpRule.getCsrfConfiguration().getConfigMap();
        // Looks up the hosts entry by key in the CSRF config map and casts it to a list.
        final ArmrList hosts = (ArmrList) ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.HOSTS_KEY, configMap);

        return ArmrRuleReader.toStringArray(hosts);
    }

}
