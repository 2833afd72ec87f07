package renlera.api.core;

import renlera.api.ArmrObject;

import java.util.Locale;

/**
 * How an action with attribute acts on its target. toString() gives the keyword, e.g. "upgrade-tls".
 */
public enum ArmrActionAttribute implements ArmrObject {
    SECURE, UPGRADE_TLS, NEW_RESPONSE;

    @Override
    public String toString() {
        // Underscores become hyphens, so renaming a constant changes its keyword.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
