package renlera.api.http;

import renlera.api.ArmrObject;

import java.util.Locale;

/**
 * What input validation applies to. toString() gives the keyword, e.g. "method".
 */
public enum ArmrHttpValidationType implements ArmrObject {
    METHOD, PARAMETERS, COOKIES, HEADERS;

    @Override
    public String toString() {
        // The keyword is the lowercased name, e.g. "parameters".
        return name().toLowerCase(Locale.ROOT);
    }
}
