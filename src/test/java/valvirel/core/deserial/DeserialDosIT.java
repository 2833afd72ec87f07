/*
 * Runs DeserialApp under the packaged agent once per action, each run with its own freshly written
 * policy file, then checks the console output for one rule event and for how the read ended.
 */
package valvirel.core.deserial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testapp.DeserialApp;
import valvirel.core.StartIT;

/**
 * A deserialisation DoS rule under the packaged agent: a stream that reads more than
 * DeserialMaxRead bytes is reported with that limit, and stopped under protect.
 */
class DeserialDosIT {

    @TempDir
    Path dir;

    @Test
    void readingPastTheByteLimitIsReportedWithItAndStoppedUnderProtect() throws Exception {
        for (String action : new String[] {"detect", "protect"}) {
            Path policy = Files.writeString(dir.resolve(action + ".armr"), String.join("\n",
                    "app(\"Deserial test\"):",
                    "  requires(version: 1.0)",
                    "  marshal(\"Large streams\"):",
                    "    deserialize(java, dos)",
                    "    " + action + "(severity: High)",
                    "  endmarshal",
                    "endapp",
                    ""));

            // The app is asked to read 1048576 bytes, sixteen times the 65536 limit set here, so
            // the rule must fire.
            String console = StartIT.runUnderAgent(dir.resolve(action + ".txt"),
                    List.of("-Doceanic.rules.local=" + policy, "-Doceanic.DeserialMaxRead=65536"), DeserialApp.class, "1048576");

            // Counting matching lines, rather than testing contains, also fails if the event is
            // reported twice.
            assertEquals(1, console.lines().filter(line -> line.contains("|Large streams|Execute Rule|High|")
                    && line.contains(" bytesLimit=65536 ") && line.contains(" act=" + action + " ")).count(), console);
            // Under detect the whole stream is read; under protect the read ends in an
            // IOException.
            assertTrue(console.contains(action.equals("detect") ? "deserial: read 1048576 bytes" : "deserial: stopped by java.io.IOException"),
                    console);
        }
    }
}
