/*
 * Integration tests that launch the example application in a child JVM with the packaged agent and
 * check the combined console output. Policies are written to the JUnit temporary directory and
 * passed through system properties; runMain builds the command line, waits for the child to end
 * and fails on a timeout or a non-zero exit. The public runUnderAgent overloads let other tests
 * reuse the launch with their own options, arguments or test main classes.
 */
package valvirel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the example application in a child JVM under the packaged agent, as the README's start
 * command does, and reads its console.
 */
public class StartIT {

    /**
     * These relative paths resolve against the working directory, so the agent and example must
     * already be built under target.
     */
    private static final Path AGENT_JAR = Paths.get("target", "valvirel", "valvirel.jar");
    /**
     * The example needs both its compiled classes and the H2 jar, joined with the platform's path
     * separator.
     */
    private static final String EXAMPLE_CLASS_PATH = Paths.get("target", "examples", "classes") + File.pathSeparator
            + Paths.get("target", "examples", "lib", "h2.jar");
    /**
     * The example prints this line when it finishes, so its presence shows the application ran to
     * the end.
     */
    private static final String EXAMPLE_DONE = "demo: done";

    /**
     * Two rules of different kinds; their names are the ones the first test looks for in the
     * console.
     */
    private static final String POLICY = String.join("\n",
            "app(\"Start test\"):",
            "  requires(version: 1.0)",
            "  process(\"No shells\"):",
            "    exec(\"/bin/sh\")",
            "    protect(severity: High)",
            "  endprocess",
            "  dns(\"Paste sites\"):",
            "    lookup(\"pastebin.com\")",
            "    detect(severity: Low)",
            "  enddns",
            "endapp",
            "");

    @TempDir
    Path dir;

    @Test
    void startsWithPolicyAndRunsTheApplication() throws Exception {
        String console = runUnderAgent(Files.writeString(dir.resolve("start.armr"), POLICY));

        assertTrue(console.contains("New ARMR policy has been applied"), console);
        for (String rule : new String[] {"No shells", "Paste sites"}) {
            // Each rule must show both a load and a link entry, matched between the pipes that
            // separate console fields.
            assertTrue(console.contains("|" + rule + "|Load Rule|"), console);
            assertTrue(console.contains("|" + rule + "|Link Rule|"), console);
        }
        assertTrue(console.contains(EXAMPLE_DONE), console);
    }

    @Test
    void reportsPolicySyntaxErrorAndRunsTheApplication() throws Exception {
        // Misspelling the closing keyword makes the policy a syntax error; the application must
        // still run to completion.
        Path policy = Files.writeString(dir.resolve("broken.armr"), POLICY.replace("endprocess", "endproces"));

        String console = runUnderAgent(policy);

        assertTrue(console.contains("|Syntax Error|"), console);
        assertTrue(console.contains("file=" + policy), console);
        assertTrue(console.contains(EXAMPLE_DONE), console);
    }

    @Test
    void startsFromAnAgentHomeWhosePathHasASpace() throws Exception {
        Path home = dir.resolve("agent home");
        // Copies the whole agent directory so the jar keeps whatever files sit beside it.
        try (Stream<Path> files = Files.walk(AGENT_JAR.getParent())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk yields a directory before its contents, so each directory is created
                // before files are copied into it; the first path is the directory itself, whose
                // relative path is empty and so resolves to the home directory.
                Files.copy(file, home.resolve(AGENT_JAR.getParent().relativize(file).toString()));
            }
        }

        String console = runMain(dir.resolve("console.txt"), home.resolve(AGENT_JAR.getFileName()),
                List.of("-Doceanic.UseSystemCompiler=true", "-Doceanic.rules.local=" + Files.writeString(dir.resolve("start.armr"), POLICY)),
                EXAMPLE_CLASS_PATH, "demo.DemoApp");

        assertTrue(console.contains("New ARMR policy has been applied"), console);
        assertTrue(console.contains(EXAMPLE_DONE), console);
    }

    private String runUnderAgent(Path policy) throws Exception {
        // Same options as the test above, without extra arguments, and with the console written to
        // a fixed file in the temporary directory.
        return runUnderAgent(dir.resolve("console.txt"), List.of("-Doceanic.UseSystemCompiler=true", "-Doceanic.rules.local=" + policy));
    }

    /**
     * Runs the example application with the arguments in a child JVM under the packaged agent with
     * the JVM options, and returns its console once it has ended with exit code 0.
     */
    public static String runUnderAgent(Path consoleFile, List<String> options, String... arguments) throws Exception {
        return runMain(consoleFile, AGENT_JAR, options, EXAMPLE_CLASS_PATH, "demo.DemoApp", arguments);
    }

    /**
     * Runs a test application, whose main class uses JDK classes only, as the example above.
     */
    public static String runUnderAgent(Path consoleFile, List<String> options, Class<?> mainClass, String... arguments) throws Exception {
        return runMain(consoleFile, AGENT_JAR, options, Paths.get("target", "test-classes").toString(), mainClass.getName(), arguments);
    }

    private static String runMain(Path consoleFile, Path agentJar, List<String> options, String classPath, String mainClass, String... arguments)
            throws Exception {
        // Uses the java launcher of the JVM running the tests, so the child runs on the same Java
        // version.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + agentJar));
        // Options come before -cp and the main class, so the child JVM takes them as JVM options
        // rather than program arguments.
        command.addAll(options);
        command.addAll(List.of("-cp", classPath, mainClass));
        command.addAll(List.of(arguments));
        // Standard error is merged into standard output and both go to the file, so the console is
        // read only after the child has ended.
        Process child = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(consoleFile.toFile())
                .start();

        boolean ended = child.waitFor(10, TimeUnit.MINUTES);
        if (!ended) {
            // A child still running after ten minutes is killed and waited for, so the file is
            // complete before it is read.
            child.destroyForcibly().waitFor();
        }
        String console = Files.readString(consoleFile);
        // The check on ended comes after the read so the failure message includes the console.
        assertTrue(ended, "the application did not end:\n" + console);
        assertEquals(0, child.exitValue(), console);
        return console;
    }
}
