package valvirel.core.agent.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvirel.core.Messages;
import valvirel.core.agent.AgentInitializationSteps;

class OptionParsingTest {

    @Test
    void booleansTakeOnlyTrueOrFalseAndFallBackToTheDefault() {
        FixedOptionKey<Boolean> key = UserOptionsAgentConfig.HIDE_AGENT_CLASS_PATH;
        assertEquals(Boolean.FALSE, key.parse(OptionSource.OCEANIC, "FALSE").getValue());
        assertEquals(Boolean.TRUE, key.parse(OptionSource.OCEANIC, "no").getValue());
        assertEquals(OptionSource.OCEANIC, key.parse(OptionSource.OCEANIC, "no").getSource());
    }

    @Test
    void integersAreDecodedAndBadTextGivesTheDefault() {
        FixedOptionKey<Integer> key = UserOptionsAgentConfig.COMPACT_CONSTANT_POOL_THRESHOLD;
        assertEquals(16, key.parse(OptionSource.OCEANIC, "0x10").getValue());
        assertEquals(49150, key.parse(OptionSource.OCEANIC, "ten").getValue());
    }

    @Test
    void listsSplitOnCommasWithBackslashEscapes() {
        FixedOptionKey<String[]> key = UserOptionsAgentConfig.DISABLE_MODULES;
        assertArrayEquals(new String[] {"a", "b,c", "d", "e\\f"}, key.parse(OptionSource.OCEANIC, "a, b\\,c,,d,e\\f").getValue());
        assertArrayEquals(new String[0], key.parse(OptionSource.OCEANIC, "").getValue());
    }

    @Test
    void startupOptionsTakeTheFirstSourceAndReportUnknownQuotedAndDeprecatedOnes() {
        String firstSource = OptionSource.AGENT_STARTUP_OPTIONS.iterator().next().fullAttributeName("");
        AgentOptions options = AgentInitializationSteps.getAgentOptions(Map.of(
                firstSource + "rules.local", "/first.armr",
                "oceanic.rules.local", "/second.armr",
                "oceanic.Bogus", "1",
                "oceanic.rules.dir", "\"/policies\"",
                "oceanic.agent.name", "shop"), OptionSource.AGENT_STARTUP_OPTIONS);

        FixedOptionValue<String> policy = options.get(UserOptionsAgentConfig.LOCAL_POLICY_FILE_PATH);
        assertEquals("/first.armr", policy.getValue());
        assertEquals(firstSource + "rules.local", policy.getFullPropertyName());

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            AgentOptions.reportProblems(options);
        } finally {
            System.setErr(stderr);
        }
        assertEquals(List.of(
                Messages.unrecognizedFlag("oceanic.Bogus", "1"),
                Messages.doubleQuotedFlag("oceanic.rules.dir"),
                Messages.deprecatedFlag("oceanic.agent.name", "shop")), err.toString(StandardCharsets.UTF_8).lines().toList());
    }
}
