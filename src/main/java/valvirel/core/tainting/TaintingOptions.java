/*
 * Wraps an AgentOptions instance and exposes the debug settings that the tainting package needs as
 * typed getters. Instances come only from the static make factory, because the constructor is
 * private. Each getter looks up its DebugOptionsAgentConfig key in the wrapped options and returns
 * the stored value on every call, so nothing is cached here.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;

public class TaintingOptions {

    public static TaintingOptions make(final AgentOptions agentOptions) {
        return new TaintingOptions(agentOptions);
    }

    /**
     * Every getter reads through this reference, so it must be non-null for any getter to work.
     */
    private final AgentOptions agentOptions;

    private TaintingOptions(final AgentOptions agentOptions) {
        this.agentOptions = agentOptions;
    }

    /**
     * The getters have package access, so only code in valvirel.core.tainting reads these settings
     * through this class.
     */
    boolean detectFastObjectHeaderAccess() {
        return agentOptions.get(DebugOptionsAgentConfig.DETECT_FAST_OBJECT_HEADER_ACCESS).getValue();
    }

    boolean logTraceCollector() {
        return agentOptions.get(DebugOptionsAgentConfig.LOG_TRACE_COLLECTOR).getValue();
    }

    int maxTaintDataFlows() {
        return agentOptions.get(DebugOptionsAgentConfig.MAX_TAINT_DATA_FLOWS).getValue();
    }

    boolean runTraceCollectorAfterSystemCollector() {
        return agentOptions.get(DebugOptionsAgentConfig.RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR).getValue();
    }

    boolean runTraceCompaction() {
        return agentOptions.get(DebugOptionsAgentConfig.RUN_TRACE_COMPACTION).getValue();
    }

    int traceCollectorInterval() {
        return agentOptions.get(DebugOptionsAgentConfig.TRACE_COLLECTOR_INTERVAL).getValue();
    }

    int traceCollectorYield() {
        return agentOptions.get(DebugOptionsAgentConfig.TRACE_COLLECTOR_YIELD).getValue();
    }

    int traceCollectorYieldInterval() {
        return agentOptions.get(DebugOptionsAgentConfig.TRACE_COLLECTOR_YIELD_INTERVAL).getValue();
    }

    String[] traceMemoryTainting() {
        return agentOptions.get(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING).getValue();
    }

    boolean useAtomicTracing() {
        return agentOptions.get(DebugOptionsAgentConfig.USE_ATOMIC_TRACING).getValue();
    }

    boolean useFastObjectHeaderAccess() {
        return agentOptions.get(DebugOptionsAgentConfig.USE_FAST_OBJECT_HEADER_ACCESS).getValue();
    }

    boolean useObjectHeaderTracing() {
        return agentOptions.get(DebugOptionsAgentConfig.USE_OBJECT_HEADER_TRACING).getValue();
    }

    boolean useTraceCollector() {
        return agentOptions.get(DebugOptionsAgentConfig.USE_TRACE_COLLECTOR).getValue();
    }

    boolean useWeakTracing() {
        return agentOptions.get(DebugOptionsAgentConfig.USE_WEAK_TRACING).getValue();
    }
}
