package valvirel.core.agent.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
}
