/*
 * Holds one rule event: the rule, event type and severity are fixed at construction, while three
 * extension collections are filled afterwards through the add methods. System and taint extensions
 * are maps, so adding the same key again replaces the earlier value. The getters return the live
 * collections rather than copies, so later additions stay visible to anyone holding them.
 */
package valvirel.core.events.armr;

import renlera.api.core.ArmrRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

/**
 * A rule event carrying system, taint and user extensions, which can be added
 * after construction.
 */
public final class ArmrRuleEvent {
    private final ArmrRule armrRule;
    private final CefEventType eventType;
    private final CefSeverity severity;
    private final Map<String, String> systemExtensions = new HashMap<>();
    /**
     * A taint key may also be a system key; DefaultArmrRuleEventService drops the taint value when
     * both are equal and otherwise writes it under a taintData-prefixed key.
     */
    private final Map<String, String> taintExtensions = new HashMap<>();
    /**
     * A list rather than a map, so a repeated name is kept here in insertion order;
     * DefaultArmrRuleEventService rejects the repeat once the key is already set.
     */
    private final List<UserExtension> userExtensions = new ArrayList<>();

    /**
     * Creates a new event without extensions.
     *
     * @param armrRule The original rule
     * @param eventType The CEF event type
     * @param severity The event severity
     */
    public ArmrRuleEvent(final ArmrRule armrRule, final CefEventType eventType, final CefSeverity severity) {
        this.armrRule = armrRule;
        this.eventType = eventType;
        this.severity = severity;
    }

    public void addSystemExtension(final String key, final String value) {
        this.systemExtensions.put(key, value);
    }

    public void addTaintExtension(final String key, final String value) {
        this.taintExtensions.put(key, value);
    }

    public void addUserExtension(final String key, final String value) {
        this.userExtensions.add(new UserExtension(key, value));
    }

    public ArmrRule getArmrRule() {
        return armrRule;
    }

    public CefEventType getEventType() {
        return eventType;
    }

    public CefSeverity getSeverity() {
        return severity;
    }

    public Map<String, String> getSystemExtensions() {
        return systemExtensions;
    }

    public Map<String, String> getTaintExtensions() {
        return taintExtensions;
    }

    public List<UserExtension> getUserExtensions() {
        return userExtensions;
    }

    /**
     * The private constructor means instances are only made by addUserExtension.
     */
    final static class UserExtension {
        private final String name;
        private final String value;

        private UserExtension(final String name, final String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
