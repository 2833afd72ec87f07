package valvirel.core.patch.cg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testapp.GreeterApp;
import valvirel.core.StartIT;

/**
 * The archives of the patch directory patch the application under the packaged agent from its
 * start, next to the patches of rapidpatch rules; an archive that cannot be read is reported and
 * the later ones still load.
 */
class PatchDirectoryIT {

    private static final String POLICY = String.join("\n",
            "app(\"Patch directory test\"):",
            "  requires(version: 1.0)",
            "  rapidpatch(\"Empty class patch\"):",
            "    class(\"demo/DemoApp\", \"H4sIAAAAAAACA9v3ftc+BgYGRgYmRgaelNTcfH0XIOFYUMDA2MAAAwBUzcD7JQAAAA==\")",
            "  endrapidpatch",
            "endapp",
            "");

    @TempDir
    Path dir;

    @Test
    void archivesPatchTheApplicationNextToRapidPatchRulesAndAnUnreadableOneIsReported() throws Exception {
        byte[] compiled;
        try (InputStream in = GreeterApp.class.getResourceAsStream("GreeterApp.class")) {
            compiled = in.readAllBytes();
        }
        // The patch is built for the checksum of this class as compiled.
        int checksum = RapidPatchChecksumTest.canonicalText(compiled).finishAndGetHash();
        Path patches = Files.createDirectory(dir.resolve("patches"));
        // A compiled class is no class patch; its archive sorts before the good one.
        archive(patches.resolve("a-compiled.zip"), compiled);
        archive(patches.resolve("b-greet.zip"), RapidPatchChecksumTest.greetPatch("testapp/GreeterApp", checksum));
        Path policy = Files.writeString(dir.resolve("rapid.armr"), POLICY);

        // The patch folder and the local rules reach the agent as system properties of the started
        // program.
        String console = StartIT.runUnderAgent(dir.resolve("console.txt"),
                List.of("-Doceanic.rapidpatch.patchDirectory=" + patches, "-Doceanic.rules.local=" + policy), GreeterApp.class);

        // The rapidpatch rule is linked alongside the archives.
        assertTrue(console.contains("|Empty class patch|Link Rule|"), console);
        // The second archive still patched the class after the first one failed.
        assertTrue(console.contains("greeting: new"), console);
        // The unreadable archive is named together with the reason it could not be loaded.
        assertTrue(console.contains("Class patches of '" + patches.resolve("a-compiled.zip")
                + "' could not be loaded: Invalid patch file magic cafebabe"), console);
    }

    private static void archive(Path zip, byte[] classPatch) throws Exception {
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
            // The entry is named after the class path, with ".classpatch" in place of ".class".
            entries.putNextEntry(new ZipEntry("testapp/GreeterApp.classpatch"));
            entries.write(classPatch);
        }
    }
}
