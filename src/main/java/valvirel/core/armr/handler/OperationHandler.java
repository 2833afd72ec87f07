/*
 * Base for per-rule access checks on a payload. createHandler chooses the handler from the rule: a
 * logging handler when the rule logs, otherwise one of two shared stateless instances that always
 * allow or always deny without reading the payload or the extensions.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

public abstract class OperationHandler<P> {

    public abstract boolean checkAccess(P payload, ArmrRuleEventExtensionContainer ruleExtensions);

    /**
     * A raw type, so one instance serves every payload type; createHandler hands it back unchecked
     * as OperationHandler<P>.
     */
    private static final OperationHandler DENY = new OperationHandler() {
        @Override
        public boolean checkAccess(Object payload, ArmrRuleEventExtensionContainer cefExtensions) {
            return false;
        }
    };

    private static final OperationHandler ALLOW = new OperationHandler() {
        @Override
        public boolean checkAccess(Object payload, ArmrRuleEventExtensionContainer cefExtensions) {
            return true;
        }
    };

    protected OperationHandler() {}

    static <R extends ArmrActionableRule, P> OperationHandler<P> createHandler(
            R rule,
            EventPayloadHandler<R, P> cefPayloadHandler,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService) {
        // Allow-or-detect rules let the operation through. For example, a detect rule that logs
        // gets a LoggingOperationHandler that returns true.
        final boolean shouldAllow = ArmrRuleReader.isAllowedOrDetect(rule);
        if (ArmrRuleReader.shouldLog(rule)) {
            return new LoggingOperationHandler<>(
                    rule,
                    cefPayloadHandler,
                    ruleLimiter,
                    ruleEventService,
                    shouldAllow);
        }

        return (shouldAllow ? ALLOW : DENY);
    }
}
