package valvirel.core;

/**
 * Tells the agent's own classes apart from those of the application and the JDK.
 */
public final class Packages {

    /**
     * Package prefixes of the agent, of its policy model and of the libraries it carries under its
     * own names.
     */
    private static final String[] AGENT_PACKAGES = { "valvirel.core.", "renlera.", "oceanic." };

    private Packages() {
    }

    /**
     * Accepts a dotted class name as well as a slashed member symbol such as "a/b/C.m()V"; '.' and
     * '/' are taken as the same separator, so both forms of one package match.
     */
    public static boolean isAgentPackageInt(String classNameOrSymbol) {
        // A null name belongs to no package, so it is never counted as the agent's.
        if (classNameOrSymbol == null) {
            return false;
        }
        for (String prefix : AGENT_PACKAGES) {
            if (startsWithPackage(classNameOrSymbol, prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithPackage(String name, String prefix) {
        int length = prefix.length();
        // A name shorter than the prefix cannot match, and this check keeps charAt in range.
        if (name.length() < length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            char p = prefix.charAt(i);
            // Only a '.' in the prefix may match a '/' in the name, so "valvirel/core/X.m()V"
            // matches "valvirel.core.". The trailing dot keeps "renleraX.Y" from matching
            // "renlera.".
            if (c != p && !(p == '.' && c == '/')) {
                return false;
            }
        }
        return true;
    }
}
