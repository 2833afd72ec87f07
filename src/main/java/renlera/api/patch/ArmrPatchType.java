package renlera.api.patch;

import renlera.api.ArmrObject;

import java.util.Locale;

/**
 * The kinds of patch locations. toString() gives the keyword, e.g. "callreturn".
 */
public enum ArmrPatchType implements ArmrObject {
    ENTRY, EXIT, ERROR, CALLSITE, CALL, CALLRETURN, READSITE, READ, READRETURN, WRITESITE, WRITE, WRITERETURN, LINE, INSTRUCTION;

    @Override
    public String toString() {
        // The keyword is the lowercased name, with no hyphens, e.g. "readreturn".
        return name().toLowerCase(Locale.ROOT);
    }
}
