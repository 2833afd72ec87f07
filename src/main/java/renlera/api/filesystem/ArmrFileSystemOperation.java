package renlera.api.filesystem;

import renlera.api.ArmrObject;

import java.util.Locale;

/**
 * toString() gives the keyword, e.g. "read".
 */
public enum ArmrFileSystemOperation implements ArmrObject {
    READ, WRITE, NOOP;

    @Override
    public String toString() {
        // The keyword is the lowercased name, e.g. "noop".
        return name().toLowerCase(Locale.ROOT);
    }
}
