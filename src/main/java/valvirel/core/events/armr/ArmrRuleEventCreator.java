package valvirel.core.events.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.events.TraceLogThrowable;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.servlet.ServletRequestHeaders;
import valvirel.core.servlet.ServletRequestInitialAttributes;
import valvirel.core.servlet.ServletRequestMetadataAttributes;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

/**
 * Translates rule event information into a separate data structure used to convert to
 * CEF compliant events.
 */
public final class ArmrRuleEventCreator {
    /**
     * Each stack frame is written on its own line.
     */
    private static final String STACKTRACE_DELIMITER = "\n";

    /**
     * Creates a system event representing an execution of an Armor rule, including
     * the action and message.
     *
     * @param rule the rule snapshot
     * @param customMessage the message used when the rule action has no log message
     * @return A {@link ArmrRuleEvent} instance
     */
    public static ArmrRuleEvent createRuleExecutionEvent(final ArmrActionableRule rule, final String customMessage) {
        // The CEF severity is parsed from the text form of the rule action's severity.
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.EXECUTE_RULE,
                CefSeverity.fromString(rule.getAction().getSeverity().toString()));
        final ArmrAction armorAction = rule.getAction();
        event.addSystemExtension("act", armorAction.getActionType().getName().toString());
        // The rule's own log message is used when it has one; otherwise customMessage is used.
        event.addSystemExtension("msg", getCustomEventMessageOrDefault(armorAction, customMessage));
        // The stack is captured here, so it shows the application frames that triggered the rule.
        // Valvirel frames are removed.
        addStackTrace(rule, event);
        // Must run on the request thread, because it reads the current servlet event.
        addHttpMetadataExtensions(event);
        return event;
    }

    /**
     * Creates a system event representing a failure during the execution of an Armor
     * rule, including the reason.
     *
     * @param rule the rule snapshot
     * @param eventMessage A relevant event message to record
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleExecutionFailureEvent(final ArmrRule rule, final String eventMessage, final CefSeverity severity) {
        // Failure events carry a reason extension but no stack trace or HTTP metadata.
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.EXECUTE_RULE, severity);
        outcomeFailure(event);
        event.addSystemExtension("reason", eventMessage);
        return event;
    }

    /**
     * Creates an event signifying that a rule was successfully loaded.
     *
     * @param rule the rule snapshot
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleLoadEvent(final ArmrRule rule) {
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LOAD_RULE, CefSeverity.LOW);
        outcomeSuccess(event);
        return event;
    }

    /**
     * @param rule the rule snapshot
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleLinkEvent(final ArmrRule rule) {
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
        outcomeSuccess(event);
        return event;
    }

    /**
     * @param rule the rule snapshot
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleLinkSkippedEvent(final ArmrRule rule, final String reason) {
        // Carries no outcome extension, unlike the other link events.
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
        // the message carries why the rule was skipped; the reason field marks it as skipped
        event.addSystemExtension("msg", reason);
        event.addSystemExtension("reason", "skipped");
        return event;
    }

    /**
     * @param rule the rule snapshot
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleLinkSuppressedEvent(final ArmrRule rule, final String duplicate) {
        // The duplicate text is recorded as the failure reason.
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
        outcomeFailure(event);
        event.addSystemExtension("reason", duplicate);
        return event;
    }

    /**
     * @param rule the rule snapshot
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleLinkError(final ArmrRule rule, final String eventMessage) {
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.VERY_HIGH);
        outcomeFailure(event);
        event.addSystemExtension("reason", eventMessage);
        return event;
    }

    /**
     * @param rule the rule snapshot
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleUninkEvent(final ArmrRule rule) {
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.UNLINK_RULE, CefSeverity.LOW);
        outcomeSuccess(event);
        return event;
    }

    /**
     * @param rule the rule snapshot
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleUnlinkFailureEvent(final ArmrRule rule, final String eventMessage) {
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.UNLINK_RULE, CefSeverity.VERY_HIGH);
        outcomeFailure(event);
        event.addSystemExtension("reason", eventMessage);
        return event;
    }

    /**
     * @param rule the rule snapshot
     * @return A {@link ArmrRuleEvent} instance
     */
    static ArmrRuleEvent createRuleUnloadEvent(final ArmrRule rule) {
        final ArmrRuleEvent event = new ArmrRuleEvent(rule, CefEventType.UNLOAD_RULE, CefSeverity.LOW);
        outcomeSuccess(event);
        return event;
    }

    /**
     * Adds the rule stack trace to the event instance, if the rule asks for a full stack trace.
     *
     * @param rule The rule instance
     * @param event The event instance
     */
    private static void addStackTrace(final ArmrActionableRule rule, final ArmrRuleEvent event) {
        // The stack trace is added only when the rule asks for the full trace, because capturing
        // it costs time.
        if (!ArmrRuleReader.isStacktraceFull(rule)) return;
        // The trace is captured inside this call, so it describes the current thread.
        final StackTraceElement[] stack = new TraceLogThrowable().getStackTrace();
        event.addSystemExtension("stacktrace", StringUtils.join(stack, STACKTRACE_DELIMITER));
    }

    /**
     * Adds the HTTP metadata of the current servlet event, if there is one.
     *
     * @param event the event being processed
     */
    private static void addHttpMetadataExtensions(final ArmrRuleEvent event) {
        // Does nothing when no servlet event is active on this thread.
        addHttpMetadataExtensions(event, ServletServiceEvent.getCurrentEvent());
    }

    /**
     * Adds the HTTP metadata of the given thread event; does nothing if it is {@code null}.
     *
     * @param event the event
     * @param startEvent the thread event holding the request data
     */
    static void addHttpMetadataExtensions(final ArmrRuleEvent event, final ThreadEvent startEvent) {
        // Every failure is caught here, so missing request data never prevents the rule event from
        // being created.
        try {
            if (null == startEvent) return;

            final ServletRequestInitialAttributes requestInitialAttributes = ServletServiceEvent
                    .getRequestInitialAttributes(startEvent);
            if (requestInitialAttributes != null) {
                event.addSystemExtension("httpRequestMethod", requestInitialAttributes.requestMethod);
                event.addSystemExtension("httpRequestUri", requestInitialAttributes.requestUri);
            }
            event.addSystemExtension("internalHttpRequestUri", ServletServiceEvent.getCurrentHttpRequestURI(startEvent));
            event.addSystemExtension("remoteIpAddress", ServletServiceEvent.getCurrentRequestRemoteIpAddress(startEvent));

            final String sessionId = ServletServiceEvent.getCurrentHttpSessionID(startEvent);
            // "Unknown" means there is no session id, so the key is left off.
            if (!"Unknown".equals(sessionId)) {
                event.addSystemExtension("httpSessionId", sessionId);
            }

            final ServletRequestMetadataAttributes requestMetadataAttributes = ServletServiceEvent
                    .getRequestMetadataAttributes(startEvent);
            if (requestMetadataAttributes != null) {
                event.addSystemExtension("httpRemoteUser", requestMetadataAttributes.remoteUser);

                // Cookies are added only when the CSV text is non-empty, so no blank httpCookies
                // extension appears.
                if (requestMetadataAttributes.requestCookiesCsv != null
                        && requestMetadataAttributes.requestCookiesCsv.length() != 0) {
                    event.addSystemExtension("httpCookies", requestMetadataAttributes.requestCookiesCsv);
                }
            }

            final ServletRequestHeaders servletRequestHeaders = ServletServiceEvent.getRequestHeaderAttributes(startEvent);
            // The forwarding headers are copied as given, even when a value is null.
            if (servletRequestHeaders != null) {
                event.addSystemExtension("cfConnectingIp", servletRequestHeaders.cfConnectingIp);
                event.addSystemExtension("cfConnectingIpv6", servletRequestHeaders.cfConnectingIpv6);
                event.addSystemExtension("xForwardedFor", servletRequestHeaders.xForwardedForCsv);
                event.addSystemExtension("xRealIp", servletRequestHeaders.xRealIp);
            }
        } catch (Throwable t) {
            // This only fails when the built-in self test is enabled; otherwise the error is
            // ignored.
            BuiltInSelfTest.ARMR.failIfEnabled(t, "Failed to write HTTP metadata extensions");
        }
    }

    /**
     * Returns the event message specified within the Armor rule itself, if
     * present; otherwise, the default event message is returned.
     */
    private static String getCustomEventMessageOrDefault(final ArmrAction action, final String eventMessage) {
        // The rule message wins whenever it is non-empty, even if customMessage is also given.
        return action.getLogMessage().isEmpty() == ArmrBoolean.TRUE ? eventMessage : action.getLogMessage().toString();
    }

    /**
     * Action was successful.
     *
     * @param event The event instance
     */
    private static void outcomeSuccess(final ArmrRuleEvent event) {
        // Uses the same "outcome" key as outcomeFailure; whichever runs last decides the value.
        event.addSystemExtension("outcome", "success");
    }

    /**
     * Action was unsuccessful.
     *
     * @param event The event instance
     */
    private static void outcomeFailure(final ArmrRuleEvent event) {
        event.addSystemExtension("outcome", "failure");
    }
}
