/*
 * Caches one OperationHandler per rule and remembers every rule it has seen. register records a
 * rule without building a handler. summonHandler also registers the rule, then returns the cached
 * handler or creates and caches one. createReport splits the known rules into those that received
 * a handler (used) and the rest (unused).
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * Maker of operation handlers for rules of the specific type.
 */
public final class OperationHandlerMaker<R extends ArmrActionableRule, P> {

    private final EventPayloadHandler<R, P> cefPayloadHandler;
    /**
     * Both collections are hash based, so rules need consistent equals and hashCode; equal rules
     * share one handler.
     */
    private final Set<R> knownRules = new HashSet<>();
    private final Map<R, OperationHandler<P>> handlersForRules = new HashMap<>();
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    /**
     * Default constructor.
     *
     * @param cefPayloadHandler the handler to process event payloads.
     * @param ruleLimiter       to check limit
     * @param ruleEventService  to process the events
     */
    public OperationHandlerMaker(
            EventPayloadHandler<R, P> cefPayloadHandler,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService) {
        this.cefPayloadHandler = cefPayloadHandler;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    public void register(R rule) {
        this.knownRules.add(rule);
    }

    public Collection<R> getKnownRules() {
        // Returns the internal set itself, so changes made through it affect later reports.
        return this.knownRules;
    }

    public OperationHandler<P> summonHandler(R rule) {
        this.register(rule);
        // createHandler never returns null, so a null here means no handler has been built for
        // this rule yet.
        final OperationHandler<P> existingHandler = this.handlersForRules.get(rule);
        if (existingHandler != null) {
            return existingHandler;
        }

        OperationHandler<P> newHandler = OperationHandler.createHandler(
                rule,
                this.cefPayloadHandler,
                this.ruleLimiter,
                this.ruleEventService);

        this.handlersForRules.put(rule, newHandler);
        return newHandler;
    }

    public RuleUsageReport<R> createReport() {
        // Copies keep the report independent of later registrations. For example, known {a,b,c}
        // with handlers for {a} gives used {a} and unused {b,c}.
        Set<R> unusedRules = new HashSet<>(this.knownRules);
        Set<R> usedRules = new HashSet<>(this.handlersForRules.keySet());
        unusedRules.removeAll(usedRules);

        return new RuleUsageReport<>(usedRules, unusedRules, ruleEventService);
    }
}
