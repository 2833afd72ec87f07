/*
 * Checks that VMLog, set up with a directory, a level and category names, writes one file per run,
 * named after the agent boot timestamp and the process id. The file holds only messages in the
 * chosen categories. The agent interface supplies the timestamp, and logging is switched off again
 * after each test.
 */
package valvirel.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.AgentInterfaceSpi;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.Capability;

class DebugLogTest {

    @TempDir
    Path dir;

    @AfterEach
    void logNothing() {
        // A null directory, level 0 and no categories replace the static setup a test made, so it
        // does not carry into the next test.
        VMLog.configureInstance(null, 0, new String[0]);
    }

    @Test
    void aDebugLogDirectoryGetsAFileOfTheRunWithTheChosenCategoriesOnly() throws Exception {
        // Only the boot timestamp capability is answered, with 42, and every other capability is
        // null; the 42 becomes "ts42" in the file name read below.
        AgentInterface.setSpi(new AgentInterfaceSpi() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getCapability(Capability<T> capability) {
                return capability == Capabilities.AGENT_BOOT_TIMESTAMP ? (T) Long.valueOf(42) : null;
            }
        });
        // SQLI is not among the names, so its debug message is left out; the unknown name adds no
        // line, and exactly two lines are expected.
        VMLog.configureInstance(dir.toString(), 1, new String[] {"ARMR", "RULES_UPDATER_SERVICE", "UNKNOWN"});

        VMLog.info(LogCategory.ARMR, "rules read");
        VMLog.debug(LogCategory.SQLI, "not logged");
        VMLog.debugWithTrace(LogCategory.RULES_UPDATER_SERVICE, "reloaded");

        // The pid is the part of the runtime name before "@".
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        List<String> lines = Files.readAllLines(new File(dir.toFile(), "vm_ts42_pid" + pid + ".log").toPath());
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).endsWith(": [INFO.ARMR] rules read"), lines.get(0));
        // debugWithTrace adds the callers after the message, and this test class is one of them.
        assertTrue(lines.get(1).contains(": [DEBUG.RULES_UPDATER_SERVICE] reloaded <CALLERS: " + getClass().getName()), lines.get(1));
    }
}
