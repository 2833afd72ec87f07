package renlera.api.http;

import renlera.api.ArmrObject;

import java.util.Locale;

/**
 * What response header injection is checked in. toString() gives the keyword, e.g. "headers".
 */
public enum ArmrHttpInjectionType implements ArmrObject {
    HEADERS, COOKIES;

    @Override
    public String toString() {
        // The keyword is the lowercased name, e.g. "cookies".
        return name().toLowerCase(Locale.ROOT);
    }
}
