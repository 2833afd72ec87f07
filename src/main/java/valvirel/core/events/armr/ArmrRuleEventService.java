package valvirel.core.events.armr;

import renlera.api.core.ArmrRule;

import valvirel.core.events.cef.CefSeverity;

/**
 * Builds events for rule lifecycle steps through ArmrRuleEventCreator. Subclasses only decide how
 * processEvent delivers them.
 */
public abstract class ArmrRuleEventService {
    /**
     * Translates a raw Armor event to the underlying implementation type and performs the needed
     * processing tasks.
     *
     * @param event The current Armor system event
     * @param isHighFrequencyEvent {@code true} if the event might occur at a high frequency; {@code
     *            false} otherwise
     */
    public abstract void processEvent(final ArmrRuleEvent event, final boolean isHighFrequencyEvent);
    /**
     * The Valvirel interpreter encountered an error while attempting to execute the specified rule.
     *
     * @param rule The Armor rule throwing the error
     * @param reason The reason of the error
     * @param severity The severity of the event
     */
    public final void processRuleExecutionError(final ArmrRule rule, final String reason, final CefSeverity severity) {
        // All lifecycle events are passed as low-frequency; only processEvent callers can mark an
        // event as high-frequency.
        processEvent(ArmrRuleEventCreator.createRuleExecutionFailureEvent(rule, reason, severity), false);
    }
    /**
     * Notifies the caller that a rule was loaded.
     *
     * @param rule the rule snapshot
     */
    public final void processRuleLoad(final ArmrRule rule) {
        processEvent(ArmrRuleEventCreator.createRuleLoadEvent(rule), false);
    }
    /**
     * Notifies the caller that a rule was linked.
     *
     * @param rule the rule snapshot
     */
    public final void processRuleLink(final ArmrRule rule) {
        processEvent(ArmrRuleEventCreator.createRuleLinkEvent(rule), false);
    }
    /**
     * A rule was unable to be linked.
     *
     * @param rule A rule
     * @param reason eventMessage
     */
    public final void processRuleLinkError(final ArmrRule rule, final String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkError(rule, reason), false);
    }
    /**
     * A rule was not linked because it was skipped.
     *
     * @param rule A rule
     */
    public final void processRuleLinkSkipped(final ArmrRule rule, final String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkSkippedEvent(rule, reason), false);
    }
    /**
     * A rule was not linked because it was suppressed.
     *
     * @param rule A rule
     */
    public final void processRuleLinkSuppressed(final ArmrRule rule, final String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkSuppressedEvent(rule, reason), false);
    }
    /**
     * Notifies the caller that a rule was unlinked.
     *
     * @param rule the rule snapshot
     */
    public void processRuleUnlink(final ArmrRule rule) {
        // This is the only lifecycle method that is not final, so subclasses may change it.
        processEvent(ArmrRuleEventCreator.createRuleUninkEvent(rule), false);
    }
    /**
     * Notifies the caller that a rule was unable to be unlinked.
     *
     * @param rule the rule snapshot
     */
    public final void processRuleUnlinkFailure(final ArmrRule rule, final String reason) {
        processEvent(ArmrRuleEventCreator.createRuleUnlinkFailureEvent(rule, reason), false);
    }
    /**
     * A rule was unloaded.
     *
     * @param rule A rule
     */
    public final void processRuleUnload(final ArmrRule rule) {
        processEvent(ArmrRuleEventCreator.createRuleUnloadEvent(rule), false);
    }
}
