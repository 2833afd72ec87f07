/*
 * Builds an execution event for its rule on each checkAccess. The payload handler supplies the
 * message and the payload extensions, and the caller's extensions are added after them. The event
 * is submitted with the rule's limit status, and the allow or deny result fixed at construction is
 * returned.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * Handler that emits a rule execution event on every check, built with the payload handler, and returns a fixed
 * result.
 */
final class LoggingOperationHandler<R extends ArmrActionableRule, P> extends OperationHandler<P> {

    private final R rule;
    private final EventPayloadHandler<R, P> eventPayloadHandler;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final boolean checkResult;

    LoggingOperationHandler(
            R rule,
            EventPayloadHandler<R, P> cefPayloadHandler,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService,
            boolean checkResult) {

        this.rule = rule;
        this.eventPayloadHandler = cefPayloadHandler;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.checkResult = checkResult;
    }

    @Override
    public boolean checkAccess(P payload, ArmrRuleEventExtensionContainer ruleExtensions) {
        ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(
                this.rule,
                eventPayloadHandler.getDefaultMessage(this.rule, payload));
        eventPayloadHandler.addPayloadExtensions(event, payload);
        // The caller's container, such as the combined one from TaintOperationHandler, is applied
        // after the payload extensions.
        ruleExtensions.addExtensions(event);
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(this.rule));
        // The verdict never depends on the payload; it is the value createHandler derived from the
        // rule's action.
        return this.checkResult;
    }
}
