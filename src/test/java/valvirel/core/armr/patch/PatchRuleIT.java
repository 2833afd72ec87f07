package valvirel.core.armr.patch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.StartIT;

/**
 * Patch rules under the packaged agent: their code blocks are compiled by the JDK's javac when the
 * example application's class is loaded, and run inside its methods.
 */
class PatchRuleIT {

    /**
     * Each patch targets its own DemoApp method, so one patch's outcome can't hide another's. No
     * computed checksum can match the one listed for "Other build", so that patch is never
     * applied.
     */
    private static final String POLICY = String.join("\n",
            "app(\"Patch test\"):",
            "  requires(version: 1.0)",
            patch("No private keys", method("readFirstLine"),
                    "if (frame.loadStringParam(0).endsWith(\".pem\")) frame.raiseException(new SecurityException(\"no keys\"));"),
            patch("Faulty", method("query"), "throw new IllegalStateException(\"faulty patch\");"),
            patch("Broken", method("startProcess"), "undefined(frame);"),
            patch("Other build", method("connect") + ", checksums: [\"ffffffff\"]", "frame.returnObject(\"not connected\");"),
            "endapp",
            "");

    @TempDir
    static Path dir;

    /**
     * The console of one run with the JDK's compiler, which the first two tests read.
     */
    private static String console;

    /**
     * One run serves both of the first two tests, so the agent and application start only once for
     * them.
     */
    @BeforeAll
    static void runWithTheSystemCompiler() throws Exception {
        console = runUnderAgent(true);
    }

    @Test
    void patchCodeRunsInTheApplicationAndItsExceptionReachesTheCaller() {
        assertTrue(console.contains("|No private keys|Link Rule|"), console);
        // The key file ends in .pem, so the patch raises before the method reads it.
        assertTrue(console.contains("demo: file read: stopped by java.lang.SecurityException: no keys"), console);
    }

    @Test
    void faultyOrUnmatchedPatchesAreReportedAndTheApplicationRunsOn() {
        assertTrue(console.contains("|Faulty|Execute Rule|Very-High|"), console);
        assertTrue(console.contains("reason=java.lang.IllegalStateException: faulty patch"), console);
        // A patch that throws is reported, and the method still runs as if it were unpatched.
        assertTrue(console.contains("demo: jdbc query: 1 row(s) for alice"), console);
        // The compiler's message names the patched class and the line of the code block.
        assertTrue(console.contains("|Broken|Link Rule|Very-High|") && console.contains("reason=\\ndemo.DemoApp:2: error: cannot find symbol"),
                console);
        // Broken fails to compile, so startProcess runs unpatched.
        assertTrue(console.contains("demo: process start: exit 0, hello"), console);
        assertTrue(console.contains("msg=none of the configured checksums [\"ffffffff\"] match the computed checksum"), console);
        // With the checksum mismatch, connect runs normally instead of returning "not connected".
        assertTrue(console.contains("demo: socket connect: connected to"), console);
        assertTrue(console.contains("demo: done"), console);
    }

    @Test
    void withoutTheSystemCompilerPatchesFailToLinkForWantOfACompiler() throws Exception {
        String console = runUnderAgent(false);

        // Without the system compiler the agent looks for this jar, resolved against the working
        // directory, and it is absent.
        String missing = "Java compiler " + Paths.get("target", "valvirel", "compiler-17.jar").toAbsolutePath() + " not found";
        assertTrue(console.contains("[valvirel] WARNING: " + missing), console);
        assertTrue(console.contains("|No private keys|Link Rule|Very-High|") && console.contains("reason=" + missing), console);
        // No patch could be linked, so the key file's content "hi" is read as usual.
        assertTrue(console.contains("demo: file read: hi"), console);
    }

    /**
     * The quoted function name of a DemoApp method that takes a string and returns an object.
     */
    private static String method(String name) {
        // The JVM descriptor for a method that takes a String and returns an Object.
        return "\"demo/DemoApp." + name + "(Ljava/lang/String;)Ljava/lang/Object;\"";
    }

    /**
     * The statement sits on the second line of the code block, which the "demo.DemoApp:2" compiler
     * message in the Broken check depends on. location(entry) runs the block when the method is
     * entered.
     */
    private static String patch(String name, String function, String statement) {
        return String.join("\n",
                "  patch(\"" + name + "\"):",
                "    function(" + function + ")",
                "    location(entry)",
                "    code(language: java):",
                "      public void patch(JavaFrame frame) {",
                "          " + statement,
                "      }",
                "    endcode",
                "  endpatch");
    }

    private static String runUnderAgent(boolean useSystemCompiler) throws Exception {
        // Both runs share the static directory. The policy and key are rewritten each time, but
        // each run writes its own console file.
        Path policy = Files.writeString(dir.resolve("patch.armr"), POLICY);
        Path key = Files.writeString(dir.resolve("server.pem"), "hi\n");
        List<String> options = new ArrayList<>(List.of("-Doceanic.rules.local=" + policy));
        if (useSystemCompiler) {
            options.add("-Doceanic.UseSystemCompiler=true");
        }
        return StartIT.runUnderAgent(dir.resolve("console-" + useSystemCompiler + ".txt"), options, "alice", key.toString());
    }
}
