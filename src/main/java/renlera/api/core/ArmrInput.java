package renlera.api.core;

import renlera.api.ArmrObject;

import java.util.Locale;

/**
 * The inputs whose taint a rule may require. The constants are the only instances, so they may be compared by identity.
 * toString() gives the keyword, e.g. "http".
 */
public enum ArmrInput implements ArmrObject {
    HTTP, DATABASE, DESERIALIZATION;

    @Override
    public String toString() {
        // Underscores become hyphens, e.g. DESERIALIZATION is written "deserialization".
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
