/*
 * Collects the socket rules that target one address for one socket rule type, groups them by
 * target port, and compiles them into operation handlers that are looked up per port. put()
 * registers each rule with the handler maker. It then merges the rule either into a single
 * wildcard specification, when its start port is 0, or into one specification per port of its
 * range. commit() turns these specifications into handlers, creates and commits the compilation
 * report and then drops the maker, so every put() must come before commit(), and clear() only
 * works after it. get() prefers the port's own handler and falls back to the wildcard one.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * Handler for all ArmrSocket rules of one host, split by target port.
 */
final class ApipHostHandler {
    private static final int MAX_PORT = 65535;

    private final SocketRuleType socketRuleType;

    /**
     * Set to null by commit(), so a later put() or a second commit() fails on it.
     */
    private ApipOperationHandlerMaker<SocketDescriptor, ArmrSocket> compiler;
    /**
     * Created by commit(); clear() depends on it.
     */
    private ApipRuleUsageAndTaintReport<ArmrSocket> compilationReport;

    // cumulative specification of the rules that match any port
    private ApipHandlerSpecification<ArmrSocket> wildcardRule;
    // array indexed by the port number
    private ApipHandlerSpecification<ArmrSocket>[] portRules;

    /**
     * Built by commit() from wildcardRule; stays null when no rule had start port 0.
     */
    private ApipOperationHandler<SocketDescriptor> wildcardHandler;
    // array indexed by the port number
    private ApipOperationHandler<SocketDescriptor>[] portHandlers;

    ApipHostHandler(final SocketRuleType socketRuleType, final ArmrRuleLimiter ruleLimiter,
                    final ArmrRuleEventService ruleEventService, final TaintSwitch taintSwitch,
                    final TaintInformationService taintInformationService) {

        this.socketRuleType = socketRuleType;
        final EventPayloadHandler<ArmrSocket, SocketDescriptor> cefHandler = new SocketRuleEventPayloadHandler(socketRuleType);
        this.compiler = new ApipOperationHandlerMaker<>(SocketDescriptor.TAINT_EXTRACTOR, cefHandler, ruleLimiter, ruleEventService, taintSwitch, taintInformationService);
    }

    /**
     * A start port of 0 marks a rule that matches any port, and toPort is then ignored. Otherwise
     * both ends are inclusive and must lie in 0..65535 to index the array. Example: put(80, 81, r)
     * merges r into portRules[80] and portRules[81].
     */
    void put(final int fromPort, final int toPort, final ArmrSocket armrSocket) {

        this.compiler.register(armrSocket);

        if (fromPort == 0) {
            this.wildcardRule = merge(this.wildcardRule, armrSocket);
            return;
        }

        // The array is allocated only when a port-specific rule arrives, so hosts with only
        // wildcard rules never allocate it.
        if (this.portRules == null) {
            // at most 65536 (MAX_PORT + 1) specifications
            this.portRules = new ApipHandlerSpecification[MAX_PORT + 1];
        }

        for (int i = fromPort; i <= toPort; i++) {
            this.portRules[i] = merge(this.portRules[i], armrSocket);
        }
    }

    /**
     * Wildcard rules are not merged into the per-port specifications, so a port with its own
     * handler is decided by its port rules alone. Example: with rules for ports 0 and 80, get(80)
     * returns the port 80 handler, get(443) the wildcard one, and null means no rule applies.
     */
    ApipOperationHandler<SocketDescriptor> get(final int port) {
        if (this.portHandlers != null) {
            final ApipOperationHandler<SocketDescriptor> portHandler = this.portHandlers[port];
            if (portHandler != null) {
                return portHandler;
            }
        }
        return this.wildcardHandler; // could be null
    }

    void commit() {
        if (this.wildcardRule != null) {
            this.wildcardHandler = compiler.summonHandler(this.wildcardRule);
        }

        // configurePortHandlers() still needs the maker, so it has to run before the maker is
        // dropped below.
        if (this.portRules != null) {
            configurePortHandlers();
        }

        this.compilationReport = compiler.createReport();
        this.compilationReport.commit();

        this.compiler = null;
    }

    void clear() {
        this.compilationReport.clear();
    }

    /**
     * Configures {@link #portHandlers}. Preconditions: {@link #portRules} is initialized,
     * rules were compiled by the {@link #compiler}.
     */
    @SuppressWarnings("unchecked")
    private void configurePortHandlers() {
        this.portHandlers = new ApipOperationHandler[this.portRules.length];

        // Walks the registered rules instead of all 65536 slots, so handlers are built only for
        // ports that some rule names.
        for (final ArmrSocket rule : this.compiler.getKnownRules()) {
            final ArmrSocketOperation armrSocketOperation = rule.getSocketOperation();
            final ArmrSocketType armrSocketType = socketRuleType.getArmrSocketType();

            final int fromPort = ArmrPrimitives.toJavaInt(armrSocketOperation.getTargetFromPort(armrSocketType));
            final int toPort = ArmrPrimitives.toJavaInt(armrSocketOperation.getTargetToPort(armrSocketType));

            if (fromPort == 0) {
                // one wildcard handler is enough
                continue;
            }

            for (int port = fromPort; port <= toPort; port++) {
                // Overlapping ranges reach the same port more than once; the null check builds
                // each port's handler just once from its already merged specification.
                if (this.portHandlers[port] == null) {
                    this.portHandlers[port] = compiler.summonHandler(this.portRules[port]);
                }
            }
        }
    }

    private static ApipHandlerSpecification<ArmrSocket> merge(final ApipHandlerSpecification<ArmrSocket> apiSpec, final ArmrSocket newRule) {
        return ApipHandlerSpecification.withRule(apiSpec, newRule, ArmrRulePriority.ALLOW_OR_MOST_RESTRICTIVE);
    }
}
