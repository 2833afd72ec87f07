package renlera.api.core;

import renlera.api.ArmrObject;

import java.util.Locale;

/**
 * What an action with attribute acts on. toString() gives the keyword, e.g. "http-response".
 */
public enum ArmrActionTarget implements ArmrObject {
    CONNECTION, HTTP_RESPONSE;

    @Override
    public String toString() {
        // Underscores become hyphens, so HTTP_RESPONSE is written "http-response".
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
