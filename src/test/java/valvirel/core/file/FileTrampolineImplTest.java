/*
 * Builds FileProtectionBackend, ProcessRuleBackend and PathTraversalBackend instances from rule
 * text and wires them into newly allocated FileTrampolineImpl and NioTrampolineImpl objects. Each
 * test then calls the static FileTrampoline and NioTrampoline methods the way rewritten
 * application code would. Each test calls install first, and install replaces the installed
 * implementations, so rules never carry over from one test to the next. A refused call throws the
 * exception type the JDK uses for a missing or forbidden file, and the NIO hooks return null for
 * an allowed call.
 */
package valvirel.core.file;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.process.ArmrProcess;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.env.BootCheck;
import valvirel.core.env.ModuleSupport;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.nio.NioTrampolineImpl;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.trampolines.NioTrampoline;
import valvirel.core.utils.ArmrTestPolicy;
import valvirel.core.utils.UnsafeUtils;

/**
 * Files, NIO paths and processes go through the file trampolines to the filesystem and process
 * rules, read from ARMR text into the backends the agent builds. The word "tainted" in a string and
 * the character before it count as request data.
 */
class FileTrampolineImplTest {

    @TempDir
    Path dir;

    /**
     * Every rule event the backends report is added here through ArmrTestPolicy.reportingTo; the
     * indexes used below follow the order of the refused or detected calls.
     */
    private final List<ArmrRuleEvent> events = new ArrayList<>();

    @BeforeAll
    static void installModuleSupport() {
        // Both hooks are overridden to do nothing, so no module opens are attempted during these
        // tests.
        ModuleSupport.install(new ModuleSupport() {
            @Override
            protected void addOpensForJREImpl(String[] packageNames) {
            }

            @Override
            protected void addOpensForClassImpl(Class<?> clazz) {
            }
        });
    }

    @Test
    void readAndWriteRulesRefuseTheStreamsAndReportThePath() throws Exception {
        final File secret = dir.resolve("secret.txt").toFile();
        install("  filesystem(\"secret\"):\n    read(\"" + secret + "\")\n    protect(severity: High)\n  endfilesystem\n"
                + "  filesystem(\"out\"):\n    write(\"" + dir + "/out/*\")\n    detect(severity: Low)\n  endfilesystem\n"
                + "  filesystem(\"logs\"):\n    write(\"" + dir + "/logs/*\")\n    protect(severity: Low)\n  endfilesystem\n");

        // A read rule in protect mode makes the open fail as if the file were absent, with the
        // JDK's usual message.
        final FileNotFoundException read = assertThrows(FileNotFoundException.class, () -> FileTrampoline.java_io_FileInputStream(secret));
        assertEquals(secret + " (No such file or directory)", read.getMessage());
        assertEquals("secret", events.get(0).getArmrRule().getRuleName().toString());
        assertEquals(secret.getPath(), extension(0, "path"));
        assertFalse(FileTrampoline.exists(secret));
        // A path that no rule names passes the check even though the file does not exist.
        assertDoesNotThrow(() -> FileTrampoline.java_io_FileInputStream(dir.resolve("other.txt").toFile()));

        final File log = dir.resolve("logs/a.log").toFile();
        // Writes under logs/ are refused with a permission message instead of a not-found one.
        assertEquals("Permission denied to write " + log, assertThrows(IOException.class, () -> FileTrampoline.java_io_FileOutputStream(log)).getMessage());
        // A detect rule reports the write and lets it happen.
        assertDoesNotThrow(() -> FileTrampoline.java_io_FileOutputStream(dir.resolve("out/a.txt").toFile()));
        assertEquals("detect", extension(events.size() - 1, "act"));
    }

    @Test
    void nioPathsAreMatchedAsAbsolutePaths() throws Exception {
        // The rule is written in absolute form while the call passes a relative path, so matching
        // depends on the hook resolving it against the working directory.
        final Path relative = Paths.get("target", "nio-secret.txt");
        install("  filesystem(\"secret\"):\n    read(\"" + relative.toAbsolutePath() + "\")\n    protect(severity: High)\n  endfilesystem\n");

        assertThrows(NoSuchFileException.class, () -> NioTrampoline.files_newInputStream(null, null, relative, new Object[0]));
        assertEquals(relative.toAbsolutePath().toString(), extension(0, "path"));
        // null means the hook lets the call through.
        assertNull(NioTrampoline.files_newInputStream(null, null, Paths.get("target", "other.txt"), new Object[0]));
        // Writing is not governed by a read rule.
        assertNull(NioTrampoline.files_newOutputStream(null, null, relative, new Object[0]));
    }

    @Test
    void anOpenWithoutReadWriteOrAppendReadsAndIsReadChecked() throws Exception {
        final Path secret = dir.resolve("secret.txt");
        install("  filesystem(\"secret\"):\n    read(\"" + secret + "\")\n    protect(severity: High)\n  endfilesystem\n");

        assertThrows(NoSuchFileException.class, () -> NioTrampoline.files_newInputStream(null, null, secret, new Object[] { LinkOption.NOFOLLOW_LINKS }));
        // FileChannel.open reads when neither WRITE nor APPEND is given, so CREATE alone is caught
        // by the read rule, while adding WRITE makes it a write that this rule does not cover.
        assertThrows(NoSuchFileException.class, () -> NioTrampoline.fileChannel_open(null, null, secret, EnumSet.of(StandardOpenOption.CREATE), new Object[0]));
        assertNull(NioTrampoline.fileChannel_open(null, null, secret, EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE), new Object[0]));
    }

    @Test
    void aFileInAWriteProtectedFolderIsNeitherMovedAwayNorCreatedAsATempFile() throws Exception {
        final Path logs = dir.resolve("logs");
        install("  filesystem(\"logs\"):\n    write(\"" + logs + "/*\")\n    protect(severity: Low)\n  endfilesystem\n");

        // Moving a file out of logs/ changes that folder, so the write rule refuses it even though
        // the target lies outside.
        assertThrows(NoSuchFileException.class, () -> NioTrampoline.files_move(null, null, logs.resolve("a.log"), dir.resolve("a.log"), new Object[0]));
        // Copying only reads the source.
        assertNull(NioTrampoline.files_copy(null, null, logs.resolve("a.log"), dir.resolve("a.log"), new Object[0]));
        // A temp file requested inside logs/ is refused the same way.
        assertThrows(NoSuchFileException.class, () -> NioTrampoline.files_createTempFilePSS(null, null, logs, "a", ".log", new Object[0]));
        assertEquals(logs.resolve("a.log").toString(), extension(1, "path"));
        assertThrows(NoSuchFileException.class, () -> NioTrampoline.files_createTempDirectoryPS(null, null, logs, "tmp", new Object[0]));
    }

    @Test
    void processRuleMatchesTheProgramThatALinkPointsTo() throws Exception {
        final Path shell = dir.resolve("real-shell");
        Files.write(shell, "#!/bin/sh\nexit 0\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(shell.toFile().setExecutable(true));
        // The rule names the real shell while the command runs it through a symbolic link, so the
        // hook must resolve the link before matching.
        final Path link = Files.createSymbolicLink(dir.resolve("sh"), shell);
        install("  process(\"No shells\"):\n    exec(\"" + shell.toRealPath() + "\")\n    protect(severity: Very-High)\n  endprocess\n");

        final IOException refused = assertThrows(IOException.class,
                () -> FileTrampoline.exec(Runtime.getRuntime(), new String[] { link.toString(), "-c", "true" }));
        // The refusal imitates the JDK's own message for a program that cannot be started, and
        // names the command as given.
        assertEquals("Cannot run program \"" + link + "\"", refused.getMessage());
        // path holds the resolved program, while commandLine keeps the arguments as the
        // application passed them.
        assertEquals(shell.toRealPath().toString(), extension(0, "path"));
        assertEquals(link + " -c true", extension(0, "commandLine"));
        // canExecute also answers false for the protected program.
        assertFalse(FileTrampoline.canExecute(shell.toRealPath().toFile()));
        // An empty command gets the JDK's own error.
        final IllegalArgumentException empty = assertThrows(IllegalArgumentException.class, () -> FileTrampoline.exec(Runtime.getRuntime(), ""));
        assertEquals("Empty command", empty.getMessage());
    }

    @Test
    void aBareCommandIsLookedUpOnThePathOfThisProcess() throws Exception {
        File shell = null;
        // Takes the first executable sh along this process's PATH and uses its canonical file, the
        // form in which the rule is written.
        for (String directory : System.getenv("PATH").split(File.pathSeparator)) {
            if (shell == null && new File(directory, "sh").canExecute()) {
                shell = new File(directory, "sh").getCanonicalFile();
            }
        }
        install("  process(\"No shells\"):\n    exec(\"" + shell + "\")\n    protect(severity: Very-High)\n  endprocess\n");

        // The environment given to the new process does not change where the JDK finds the program.
        assertThrows(IOException.class, () -> FileTrampoline.exec(Runtime.getRuntime(), new String[] { "sh", "-c", "true" }, new String[] { "A=1" }));
        // The builder's PATH points at the temp directory, which holds no sh, yet the program is
        // still found through this process's PATH.
        final ProcessBuilder builder = new ProcessBuilder("sh", "-c", "true");
        builder.environment().put("PATH", dir.toString());
        assertThrows(IOException.class, () -> FileTrampoline.start(builder));
        // The second event, the one from start, still names the shell found on this process's
        // PATH.
        assertEquals(shell.getPath(), extension(1, "path"));
    }

    @Test
    void taintedTraversalIsRefusedAndTheSamePathFromTheApplicationPasses() throws Exception {
        install("  filesystem(\"Path traversal\"):\n    traversal(relative, absolute)\n    input(http)\n    protect(severity: High)\n  endfilesystem\n"
                + "  filesystem(\"uploads\"):\n    read(\"" + dir + "/*\")\n    input(http)\n    protect(severity: High)\n  endfilesystem\n");

        // Through the taint proxy, "tainted" and the slash before it count as request data, so the
        // ../ steps in this relative path come from a request.
        final FileNotFoundException relative = assertThrows(FileNotFoundException.class,
                () -> FileTrampoline.java_io_FileInputStream(new File("files/tainted/../../secret.txt")));
        assertEquals("Invalid file path", relative.getMessage());
        assertEquals("Path traversal", events.get(0).getArmrRule().getRuleName().toString());
        assertEquals("HTTP_SERVLET", events.get(0).getTaintExtensions().get("taintSource"));
        // An absolute path whose request data begins at its root is refused as well, because the
        // rule lists absolute.
        assertThrows(FileNotFoundException.class, () -> FileTrampoline.java_io_FileInputStream(new File("/tainted/secret.txt")));
        // The same ../ steps without request data pass.
        assertDoesNotThrow(() -> FileTrampoline.java_io_FileInputStream(new File("files/plain/../../secret.txt")));
        // A class loader resource named from request data finds nothing.
        assertSame(ReturnAction.RETURN_NULL, FileTrampoline.findResource(null, null, "static/tainted/../../config.properties"));
        // The same walk out of static/ without request data gets Action.NOP.
        assertSame(Action.NOP, FileTrampoline.findResource(null, null, "static/../config.properties"));

        // A read rule with input applies only to a path made from request data.
        assertThrows(FileNotFoundException.class, () -> FileTrampoline.java_io_FileInputStream(dir.resolve("tainted.txt").toFile()));
        // Index 3 follows the three traversal events: the two refused streams and the refused
        // resource.
        assertEquals("uploads", events.get(3).getArmrRule().getRuleName().toString());
        assertDoesNotThrow(() -> FileTrampoline.java_io_FileInputStream(dir.resolve("plain.txt").toFile()));
        // Four events in all; the plain traversal, the plain resource and plain.txt report
        // nothing.
        assertEquals(4, events.size());
    }

    @Test
    void apiRulesApplyOnlyWhileAMatchingRequestIsServed() throws Exception {
        final File secret = dir.resolve("secret.txt").toFile();
        final File tool = dir.resolve("tool").toFile();
        Files.write(tool.toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(tool.setExecutable(true));
        install("  filesystem(\"API secret\"):\n    read(\"" + secret + "\")\n    api(\"/api/\", \"/admin\")\n    protect(severity: High)\n  endfilesystem\n"
                + "  process(\"No tools in requests\"):\n    exec(\"" + tool + "\")\n    api(any)\n    protect(severity: High)\n  endprocess\n");

        // startEvent opens a request on this thread, its URI decides which api rules apply, and
        // endEvent in finally closes it even if an assertion fails.
        final ThreadEvent request = ServletServiceEvent.startEvent();
        try {
            ServletServiceEvent.setCurrentHttpRequestURI(request, "/api/orders");
            assertThrows(FileNotFoundException.class, () -> FileTrampoline.java_io_FileInputStream(secret));
            assertFalse(FileTrampoline.canExecute(tool));
            // The rule lists /admin, yet /administrator does not match while /admin/users does, so
            // whole path segments are compared rather than any text prefix.
            ServletServiceEvent.setCurrentHttpRequestURI(request, "/administrator");
            assertDoesNotThrow(() -> FileTrampoline.java_io_FileInputStream(secret));
            ServletServiceEvent.setCurrentHttpRequestURI(request, "/admin/users");
            assertThrows(FileNotFoundException.class, () -> FileTrampoline.java_io_FileInputStream(secret));
        } finally {
            request.endEvent();
        }
        // With no request in progress neither rule applies, not even the one with api(any).
        assertDoesNotThrow(() -> FileTrampoline.java_io_FileInputStream(secret));
        assertTrue(FileTrampoline.canExecute(tool));
        // The events come from the two refused reads and the refused canExecute.
        assertEquals(3, events.size());
    }

    private String extension(int event, String key) {
        // Reads one system extension of the event at the given position in events.
        return events.get(event).getSystemExtensions().get(key);
    }

    /**
     * Wires the file and NIO trampolines to backends holding the given rules, as the agent does.
     * The trampolines refuse construction outside the bootstrap loader, so they are allocated and
     * their fields are set as their constructors would.
     */
    private void install(String rules) throws Exception {
        // Every backend built here shares these services, so all their rule events land in the
        // events list.
        final ArmrRuleServices services = ArmrTestPolicy.reportingTo(events);
        final Object taint = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TaintSwitch.class, TaintInformationService.class },
                (proxy, method, args) -> {
                    // Only the two enablement checks answer true; every other boolean method
                    // answers false.
                    if (method.getReturnType() == boolean.class) {
                        return method.getName().equals("isTaintingEnabled") || method.getName().equals("isTaintSourceEnabled");
                    }
                    // For getTaintData on a String, at is the position of "tainted"; any other
                    // call, or a string without the word, gets null, meaning no taint.
                    final int at = method.getName().equals("getTaintData") && args[0] instanceof String ? ((String) args[0]).indexOf("tainted") : -1;
                    if (at < 0) {
                        return null;
                    }
                    final TaintData[] data = new TaintData[((String) args[0]).length()];
                    // Marks from one character before the word to the end of the string, clamped
                    // at 0; for "files/tainted/x" at is 6, so index 5 onward, the slash included,
                    // carries HTTP_SERVLET data.
                    Arrays.fill(data, Math.max(0, at - 1), data.length, new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
                    return data;
                });
        final TaintInformationService taintInformation = (TaintInformationService) taint;
        final SystemEventService systemEvents = new SystemEventService() {
            @Override
            public void processEngineEvent(EngineEvent event) {
            }

            @Override
            public void processSystemEvent(SystemEvent event) {
            }
        };
        final FileProtectionBackend files = new FileProtectionBackend(services, false, systemEvents,
                (TaintSwitch) taint, taintInformation, new StandaloneContextController(), false);
        files.applyRules(ArmrTestPolicy.rules(ArmrFileSystem.class, rules));
        final ProcessRuleBackend processes = new ProcessRuleBackend(services, false, systemEvents,
                (TaintSwitch) taint, taintInformation, false);
        processes.applyRules(ArmrTestPolicy.rules(ArmrProcess.class, rules));
        // The traversal check uses the same taint proxy and the file backend, so traversal and
        // read rules see the same request marks.
        final PathTraversalBackend traversal = new PathTraversalBackend(taintInformation, files);

        // allocateInstance skips the constructor, so every field the tests reach is set by hand
        // before the object is stored in the static impl field.
        final Object file = UnsafeUtils.allocateInstance(FileTrampolineImpl.class);
        set(FileTrampolineImpl.class, file, "bootCheck", new BootCheck() {
            @Override
            public boolean isBooted() {
                return true;
            }

            @Override
            public boolean isNotBooted() {
                return false;
            }
        });
        set(FileTrampolineImpl.class, file, "pathTraversalProtectionService", traversal);
        set(FileTrampolineImpl.class, file, "fileProtectionService", files);
        set(FileTrampolineImpl.class, file, "fileRuleExecUtils", new FileRuleExecUtils(processes));
        set(FileTrampolineImpl.class, file, "deserialBackend", new DeserialBackend(services, new String[0], new DeserialConfiguration(0)));
        set(FileTrampoline.class, null, "impl", file);

        // The NIO trampoline gets the same traversal and file backends, so a rule applies to
        // java.io and java.nio paths alike.
        final Object nio = UnsafeUtils.allocateInstance(NioTrampolineImpl.class);
        set(NioTrampolineImpl.class, nio, "pathTraversalProtectionService", traversal);
        set(NioTrampolineImpl.class, nio, "fileProtectionService", files);
        set(NioTrampoline.class, null, "impl", nio);
    }

    /**
     * Takes the declaring class explicitly because the trampolines' static impl fields are set
     * with a null target.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
