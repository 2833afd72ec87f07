package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The CSRF options. The algorithm matches SAME_ORIGIN_KEY or SYNCHRONIZED_TOKENS_KEY by value.
 */
public interface ArmrHttpCsrfConfiguration extends ArmrObject {
    /**
     * same-origin or synchronized-tokens.
     */
    ArmrConstant getAlgorithm();

    /**
     * The options, as a list of ArmrNamedValue.
     */
    ArmrList getConfigMap();
}
