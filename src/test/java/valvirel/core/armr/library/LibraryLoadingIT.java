package valvirel.core.armr.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testapp.LibraryApp;
import valvirel.core.StartIT;

/**
 * Library rules under the packaged agent, on copies of a small library that the JDK ships: loads
 * from a protected directory are refused, loads from a detected one go on and are reported, and
 * with a detect rule in force a library on no rule is refused as not on the whitelist.
 */
class LibraryLoadingIT {

    @TempDir
    Path dir;

    @Test
    void loadsAreRefusedOrReportedAsTheRulesSayAndTheApplicationRunsOn() throws Exception {
        // The library is copied rather than used in place, so that every load goes to a file under
        // the test directory and the rules alone decide what happens.
        Path library = Paths.get(System.getProperty("java.home"), "lib", System.mapLibraryName("syslookup"));
        Path blocked = Files.createDirectory(dir.resolve("blocked"));
        Path watched = Files.createDirectory(dir.resolve("watched"));
        // The names come from mapLibraryName, so the copies can also be loaded by bare name
        // through java.library.path.
        String one = Files.copy(library, blocked.resolve(System.mapLibraryName("one"))).toString();
        String two = Files.copy(library, watched.resolve(System.mapLibraryName("two"))).toString();
        // This copy lies outside both ruled directories, so no library rule names it.
        String three = Files.copy(library, dir.resolve(System.mapLibraryName("three"))).toString();
        // This is a text file with a library's name, placed in the detected directory.
        String bad = Files.writeString(watched.resolve(System.mapLibraryName("bad")), "not a library").toString();
        Path policy = Files.writeString(dir.resolve("library.armr"), String.join("\n",
                "app(\"Library test\"):",
                "  requires(version: 1.0)",
                "  library(\"Blocked\"):",
                "    load(\"" + blocked + "/*\")",
                "    protect(severity: High)",
                "  endlibrary",
                "  library(\"Watched\"):",
                "    load(\"" + watched + "/*\")",
                "    detect(severity: Medium)",
                "  endlibrary",
                "endapp",
                ""));

        // Both directories are on the library path: name:one finds its file in the protected
        // directory and name:two in the detected one.
        String console = StartIT.runUnderAgent(dir.resolve("console.txt"),
                List.of("-Doceanic.rules.local=" + policy, "-Djava.library.path=" + blocked + File.pathSeparator + watched),
                LibraryApp.class, "system:" + one, "runtime:" + one, "name:one", "name:two", "system:" + bad, "system:" + three);

        // There are three ways to load the same protected file, and each is refused with the
        // message the JDK gives for a library it can't load.
        for (String refused : new String[] {"system:" + one, "runtime:" + one, "name:one"}) {
            assertTrue(console.contains("library: " + refused + ": Can't load library: " + one + "\n"), console);
        }
        // Each of the three refusals gives exactly one protect event.
        assertEquals(3, console.lines().filter(line -> line.contains("|Blocked|Execute Rule|High|") && line.contains(" act=protect ")).count(),
                console);
        assertTrue(console.contains("library: name:two: loaded"), console);
        assertTrue(console.lines().anyMatch(line -> line.contains("|Watched|Execute Rule|Medium|") && line.contains(" path=" + two + " ")),
                console);
        // A file that is no library is allowed by the rule, and the JDK's own error reaches the application.
        assertTrue(console.contains("library: system:" + bad + ": " + bad + ": "), console);
        // With a detect rule in force, a library that matches no rule is refused and reported.
        assertTrue(console.contains("|" + three + " is not on the whitelist|Execute Rule|High|"), console);
        assertTrue(console.contains("library: system:" + three + ": Can't load library: " + three + "\n"), console);
        // The application ran to its end despite the refused loads.
        assertTrue(console.contains("library: done"), console);
    }
}
