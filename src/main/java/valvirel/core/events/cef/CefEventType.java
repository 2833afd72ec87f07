/*
 * Names CEF event types: eight predefined constants plus any custom name. Equality and hashing use
 * only the name, so a custom instance built with a predefined name equals that constant.
 * fromString returns the shared constant for a known name and a new instance for any other name.
 */
package valvirel.core.events.cef;

/**
 * CEF event types. Unknown names are represented as custom event types.
 */
public class CefEventType {

    public static final CefEventType              LOAD_RULE     = new CefEventType("Load Rule");
    public static final CefEventType              LINK_RULE     = new CefEventType("Link Rule");
    public static final CefEventType              EXECUTE_RULE  = new CefEventType("Execute Rule");
    public static final CefEventType              UNLINK_RULE   = new CefEventType("Unlink Rule");
    public static final CefEventType              UNLOAD_RULE   = new CefEventType("Unload Rule");
    public static final CefEventType              RELOAD_RULES  = new CefEventType("Reload Rules");
    public static final CefEventType              SYNTAX_ERROR  = new CefEventType("Syntax Error");
    public static final CefEventType              WARNING       = new CefEventType("Warning");

    /**
     * Lookup table for fromString. Its order differs from the declaration order, but it is only
     * searched linearly.
     */
    private final static CefEventType[] NON_CUSTOM_TYPES = {LOAD_RULE,
                                                            LINK_RULE,
                                                            EXECUTE_RULE,
                                                            UNLINK_RULE,
                                                            UNLOAD_RULE,
                                                            SYNTAX_ERROR,
                                                            RELOAD_RULES,
                                                            WARNING,
                                                            };

    private final String                              name;

    public static CefEventType fromString(String name){
        // A null name yields null here instead of the constructor's NullPointerException.
        if(name == null){
            return null;
        }
        for (CefEventType event : NON_CUSTOM_TYPES) {
            // The match is exact and case-sensitive, so "load rule" does not resolve to LOAD_RULE
            // and becomes a custom type.
            if(name.equals(event.name)){
                return event;
            }
        }
        // Each unknown name gives a fresh instance, so compare types with equals, not ==.
        return new CefEventType(name);
    }

    private CefEventType(String name) {
        // Keeping name non-null lets hashCode and equals dereference it without checks.
        if (name == null) {
            throw new NullPointerException("name of CEF event type cannot be null");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof CefEventType)) {
            return false;
        }
        CefEventType otherEvent = (CefEventType) obj;
        return name.equals(otherEvent.name);
    }
}
