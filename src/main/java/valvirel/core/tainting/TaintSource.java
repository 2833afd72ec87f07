/*
 * Lists the kinds of input that can introduce taint and derives the active set from agent options.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;

public enum TaintSource {
    HTTP_SERVLET,
    HTTP_COOKIE,
    DATABASE,
    JAVA_DESERIALIZATION,
    XML_DESERIALIZATION,
    BUILT_IN_SELF_TEST;

    public static final EnumSet<TaintSource> DEFAULT_SOURCES = EnumSet.of(HTTP_SERVLET, HTTP_COOKIE);
    public static final EnumSet<TaintSource> ALL_SOURCES = EnumSet.allOf(TaintSource.class);

    public static EnumSet<TaintSource> getActive(AgentOptions options) {
        // A copy, so removals never change the shared ALL_SOURCES; with internal sources off,
        // HTTP_SERVLET, HTTP_COOKIE and BUILT_IN_SELF_TEST remain.
        final EnumSet<TaintSource> active = EnumSet.copyOf(ALL_SOURCES);

        if (!options.get(DebugOptionsAgentConfig.USE_INTERNAL_SOURCES).getValue()) {
            active.remove(DATABASE);
            active.remove(JAVA_DESERIALIZATION);
            active.remove(XML_DESERIALIZATION);
        }

        return active;
    }
}
