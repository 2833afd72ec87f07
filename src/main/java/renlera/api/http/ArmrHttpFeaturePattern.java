package renlera.api.http;

/**
 * The security feature of an http rule.
 */
public enum ArmrHttpFeaturePattern {
    /**
     * There is no toString override, so these print as their names, e.g. SET_HEADERS.
     */
    INPUT_VALIDATION, XSS, CSRF, OPEN_REDIRECT, SET_HEADERS, SESSION_FIXATION, RESPONSE_HEADER_INJECTION
}
