package renlera.api.socket;

import renlera.api.ArmrObject;

import java.util.Locale;

/**
 * The side of a socket. toString() gives the keyword, e.g. "client".
 */
public enum ArmrSocketType implements ArmrObject {
    CLIENT, SERVER;

    @Override
    public String toString() {
        // Locale.ROOT keeps the keyword stable under locales such as Turkish.
        return name().toLowerCase(Locale.ROOT);
    }
}
