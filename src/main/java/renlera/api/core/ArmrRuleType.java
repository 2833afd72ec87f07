package renlera.api.core;

import java.util.Locale;

/**
 * The kinds of rules. toString() gives the keyword the kind is written with, e.g. "rapidpatch".
 */
public enum ArmrRuleType {
    DNS, FILESYSTEM, HTTP, LIBRARY, MARSHAL, PATCH, PROCESS, SANITIZATION, SOCKET, SQL, RAPIDPATCH;

    @Override
    public String toString() {
        // There are no hyphens, so RAPIDPATCH is written "rapidpatch".
        return name().toLowerCase(Locale.ROOT);
    }
}
