/*
 * Runtime self-test switches, one per checked area, that are turned on by option commands and,
 * when a check fails in an enabled area, build a text report and stop the JVM. configure reads the
 * commands once, setting each constant's enabled flag and the static report directory, then may
 * log a table of the flags through showSettings. Callers use the failIfEnabled variants, which
 * call fail only when their constant is enabled. fail writes the test name, cause, host jar
 * identity with a CRC32, the current stack and the names of all live threads into one in-memory
 * buffer. publishReportAndShutdown then logs that buffer, writes it to a file if a directory was
 * configured, and halts.
 */
package valvirel.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

import jdk.internal.vm.annotation.DontInline;

import valvirel.core.Main;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.config.FlagValueType;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.TraceExceptions;
import valvirel.core.utils.StringUtils;

/***
 * Self-Test framework checking critical conditions at runtime.
 * A failed check reports the condition and halts the JVM.
 *
 */
public enum BuiltInSelfTest {

    API_PROTECT("API Protection"),
    ARMR("ARMR Engine"),
    ARMR_PATCH("Patch"),
    CLASSLOADING("Class Loading"),
    DE_ESCALATION("Privilege De-escalation"),
    ENVIRONMENT("Environment"),
    HTTP_INPUT("HTTP Input"),
    HTTP_CSRF("HTTP CSRF"),
    LEXING("Tainted Lexical Analysis"),
    LOGGING("Security Logging"),
    NET("Network"),
    RECOMPILER("Recompiler"),
    REFLECTION("Reflection"),
    SERVLET("Servlet API"),
    SQL("SQL API"),
    TAINTDATA("Memory Tainting Metadata"),
    TAINTING("Memory Tainting"),
    TO_STRING("toString usage limited to debugging"),
    TRAMPOLINES("Trampolines"),
    XXE("External XML Entities")
    ;

    /**
     * Commands accepted in the option value, compared ignoring case: "show" logs the flag table,
     * "all" or "*" enable every constant, and "file=<dir>" sets the report directory; any other
     * non-empty text is taken as a constant name.
     */
    private static final String SHOW_COMMAND = "show";
    private static final String ALL_COMMAND = "all";
    private static final String STAR_COMMAND = "*";
    private static final String FILE_COMMAND = "file=";

    // name parts of the report file written to the configured directory
    private static final String REPORT_FILE_PREFIX = "WRTK-BIST-";
    /**
     * Includes milliseconds, so two reports written in the same second still get different file
     * names.
     */
    private static final String REPORT_FILE_TIME_FORMAT = "yyyyMMdd-HHmmss-SSS";
    private static final String REPORT_FILE_SUFFIX = ".log";

    /**
     * Canonical path of the writable directory given by "file="; while null, reports go only to
     * the console logger.
     */
    private static String reportDirectory = null;

    /**
     * Set only by a call with a non-empty command array, so an empty first call does not block a
     * later real one; after that the flags are fixed.
     */
    private static boolean configured = false;
    /**
     * Commands apply in order, so later ones win for the same constant: "all" followed by "-sql"
     * leaves SQL disabled, while "-sql" followed by "all" leaves it enabled. Bad commands are
     * logged as severe and the remaining commands are still processed.
     */
    public static void configure(FixedOptionValue<String []> enableCommands) {
        if (enableCommands.getValue().length == 0) {
            return;
        }
        if (configured) {
            return; // configuration not allowed to be updated after first call
        }
        configured = true;
        boolean showSettings = false;
        // for each location where some command have been specified
        for (String cmd : enableCommands.getValue()) {
            // Trimming lets " show " match, and a command that is blank after trimming falls
            // through every branch because of the length check.
            cmd = cmd.trim();
            if (cmd.equalsIgnoreCase(SHOW_COMMAND)) {
                showSettings = true;
            } else if (cmd.equalsIgnoreCase(ALL_COMMAND) || cmd.equalsIgnoreCase(STAR_COMMAND)) {
                for (BuiltInSelfTest builtInSelfTest : BuiltInSelfTest.class.getEnumConstants()) {
                    builtInSelfTest.enable();
                }
            } else if (cmd.regionMatches(true, 0, FILE_COMMAND, 0, FILE_COMMAND.length())) {
                // match "file=..." ignoring case and trying to interpret rest as a directory
                String path = cmd.substring(FILE_COMMAND.length(), cmd.length());
                // The text after "file=" keeps its original case and must name an existing,
                // writable directory; otherwise the problem is logged and reportDirectory keeps
                // its previous value.
                try {
                    File file = new File(path);
                    if (! file.isDirectory()) {
                        throw new IOException("Invalid directory");
                    }
                    if (! file.canWrite()) {
                        throw new IOException("Cannot write to directory");
                    }
                    // Stored in canonical form so later report files resolve against a fixed
                    // absolute directory.
                    reportDirectory = file.getCanonicalPath();
                } catch (IOException invalid) {
                    String message = invalid.getMessage();
                    ConsoleLogger.getInstance().severe("Invalid " + FILE_COMMAND + path + " for " 
                                + enableCommands.getFullPropertyName() + (message != null ? message : invalid.toString()));
                }
            } else if (cmd.length() > 0) {
                try {
                    // A leading '-' disables and anything else enables, matched against the
                    // constant name rather than the description: "-xxe" disables XXE and
                    // "to_string" enables TO_STRING. An unknown name makes valueOf throw
                    // IllegalArgumentException, which the catch below logs.
                    boolean disable = cmd.charAt(0) == '-';
                    String optionUpperCase = cmd.substring(disable ? 1 : 0, cmd.length()).toUpperCase();
                    BuiltInSelfTest category = Enum.valueOf(BuiltInSelfTest.class, optionUpperCase);
                    if (disable) {
                        category.disable();
                    } else {
                        category.enable();
                    }
                } catch (IllegalArgumentException invalid) {
                    ConsoleLogger.getInstance().severe("Invalid option '" + cmd + "' for " + enableCommands.getFullPropertyName());
                }
            }
        }
        // Check if anything was enabled
        for (BuiltInSelfTest next : BuiltInSelfTest.values()) {
            // Any enabled constant forces the flag table to be shown; the break keeps the debug
            // line to a single entry.
            if (next.isEnabled()) {
                showSettings = true;
                ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "Enabled " + enableCommands.getFullPropertyName());
                break;
            }
        }
        // Also reached when only "show" was given and nothing is enabled, so the all-false table
        // is still logged.
        if (showSettings) {
            showSettings();
        }
    }

    /**
     * Logs which flag are enabled as info
     */
    private static final void showSettings() {
        // One row per constant: the lowercased constant name (the same form configure accepts),
        // the flag as "true" or "false", and the description.
        OptionsTableBuffer tableBuffer = new OptionsTableBuffer("Built-In-Self-Test Flags");
        for (BuiltInSelfTest test : BuiltInSelfTest.class.getEnumConstants()) {
            String command = test.toString().toLowerCase();
            String value = String.valueOf(test.enabled);
            String description = test.description;
            tableBuffer.addOptionTableInfo(FlagValueType.BOOLEAN, command, value, description);
        }
        tableBuffer.logInfo();
    }

    // member data

    private boolean enabled;
    /**
     * Used as the table text and as the default cause of the no-argument failIfEnabled.
     */
    private final String description;

    /**
     * enabled starts false; enable and disable are private, and configure is their only caller.
     */
    BuiltInSelfTest(String desc) { description = desc; }
    private void enable() {
        enabled = true;
    }
    private void disable() {
        enabled = false;
    }
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * Passing the description makes the report's "Caused by:" line name the checked area.
     */
    public void failIfEnabled() { failIfEnabled(description); }
    /**
     * Returns normally when disabled; when enabled, fail ends in Runtime.halt, which does not
     * return normally.
     */
    @DontInline
    public void failIfEnabled(Object cause) {
        if (isEnabled()) {
            fail(cause);
        }
    }
    /**
     * Returns the exception rather than throwing it, so the caller throws it. When disabled this
     * is the only effect; when enabled the halt in fail comes first.
     */
    @DontInline
    public UnsupportedOperationException failIfEnabledWithThrow(Object cause) {
        if (isEnabled()) {
            fail(cause);
        }
        return unsupported(cause);
    }
    /**
     * A null cause yields an exception with a null message and no cause.
     */
    @DontInline
    public UnsupportedOperationException failIfEnabledWithThrow() {
        return failIfEnabledWithThrow(null);
    }
    /**
     * Details are joined with single spaces into one "Detail:" line that appears before the cause.
     */
    @DontInline
    public void failIfEnabled(Object cause, String ... details) {
        if (isEnabled()) {
            fail(cause, details);
        }
    }

    /**
     * A Throwable cause supplies both the message and the chained cause, and other objects supply
     * only their toString. The empty catch absorbs failures from getMessage or toString, so
     * building the exception itself cannot throw.
     */
    private UnsupportedOperationException unsupported(Object cause) {
        String message = null;
        Throwable throwable = null;
        try {
            if (cause instanceof Throwable) {
                throwable = (Throwable)cause;
                message = throwable.getMessage();
            } else if (cause != null) {
                message = cause.toString();
            }
        } catch (Throwable e) {
        }
        // For example, cause "bad header" gives message "bad header" with no chained cause.
        return new UnsupportedOperationException(message, throwable);
    }

    /**
     * Reports a failure cause
     * @param cause a string or throwable to indicate the cause
     */
    @DontInline
    public void fail(Object cause) {
        // The cast selects the varargs overload with null details, so the report has no "Detail:"
        // line.
        fail(cause, (String [])null);
    }

    @DontInline
    public UnsupportedOperationException failWithThrow(Object cause) {
        return failWithThrow(cause, (String [])null);
    }

    /**
     * Report order: test name, detail and cause, host binary, current thread stack, process info.
     * Building everything in memory first lets it be logged as one severe message and written as
     * one file.
     */
    @DontInline
    public void fail(Object cause, String ... details) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
        PrintStream ps = new PrintStream(buffer);
        printTestInfo(ps, this);
        printDetailAndCause(ps, cause, details);
        ps.print("Host binary: ");
        // A failure while locating the agent jar does not stop the rest of the report from being
        // built.
        try {
            printBinaryInfo(ps, Main.getAgentJarFile());
        } catch (Exception e) {}
        printCurrentThreadInfo(ps);
        printProcessInfo(ps);
        // Does not return normally, because the report is followed by a JVM halt.
        publishReportAndShutdown(buffer.toByteArray());
    }

    /**
     * The returned exception is reached only if fail comes back, which happens only when the halt
     * did not take effect.
     */
    public UnsupportedOperationException failWithThrow(Object cause, String ... details) {
        fail(cause, details);
        return unsupported("JVM shutdown failed");
    }

    private static void printTestInfo(PrintStream ps, BuiltInSelfTest test) {
        // No space separates the two parts, so a failing SQL check prints
        // "...BuiltInSelfTest.SQL".
        ps.print("An invalid condition was detected for BuiltInSelfTest.");
        ps.println(test.name());
    }

    /**
     * Prints "unknown" for a missing or non-regular file; otherwise prints a line shaped like
     * "<title> version <version>, <vendor>" at <path> (CRC32:<hex>). The quoted part comes from
     * the jar manifest, and each manifest attribute that is absent is left out.
     */
    private static void printBinaryInfo(PrintStream ps, File binFile) {
        if (binFile == null || ! binFile.isFile()) {
            ps.println("unknown");
            return;
        }
        // display info which may be information about the runtime jar-file
        try {
            JarFile jar = new JarFile(binFile);
            // An IOException opening the jar drops only the quoted manifest part; the path and
            // checksum are still printed.
            Attributes attributes = jar.getManifest().getMainAttributes();
            String title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            StringBuilder buffer = new StringBuilder();
            buffer.append('"');
            if (title != null) {
                buffer.append(title);
            }
            String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            if (version != null)  {
                buffer.append(" version " + version);
            }
            String vendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            if (vendor != null) {
                buffer.append(", " + vendor);
            }
            jar.close();
            buffer.append("\" at ");
            ps.print(buffer.toString());
        } catch (IOException ignore) {}
        // print the file path and a crc32 of its content
        ps.print(binFile.getAbsolutePath());
        FileInputStream fin = null;
        try {
            CRC32 checksum = new CRC32();
            fin = new FileInputStream(binFile);
            // The whole file is read in 1 KB chunks until read returns -1, so the checksum covers
            // all of its bytes.
            byte[] buffer = new byte[1024]; // 1K size
            while (true) {
                int read = fin.read(buffer);
                if (read < 0) {
                    break;
                }
                checksum.update(buffer, 0, read);
            }
            // toHexString drops leading zeros, so the value can be shorter than eight hex digits.
            ps.print(" (CRC32:" + Long.toHexString(checksum.getValue()) + ")");
        } catch (IOException e) {
        } finally {
            // Closing in finally releases the file even when a read fails; in that case the CRC
            // part is left out.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignore) {
                }
            }
        }
        ps.println();
    }

    private static void printDetailAndCause(PrintStream ps, Object cause, String ... details) {
        // print details if any have been specified
        if (details != null && details.length > 0) {
            ps.print("Detail: ");
            ps.println(StringUtils.join(" ", details));
        }
        // print throwable or cause if specified or current stack-frame
        ps.print("Caused by: ");
        // A Throwable cause prints its full stack trace, any other object prints its string value,
        // and a null cause prints the single frame that called into this class.
        if (cause instanceof Throwable) {
            ((Throwable)cause).printStackTrace(ps);
        } else if (cause != null) {
            ps.println(String.valueOf(cause));
        } else {
            // For a stack of Thread.getStackTrace, printDetailAndCause, fail, failIfEnabled and
            // Caller.check, the leading Thread and self-test frames are dropped and Caller.check
            // is reported.
            StackTraceElement ste[] = removeThisClassFrames(Thread.currentThread().getStackTrace());
            // If nothing remains, "unknown" is printed instead.
            String info = ste.length > 0? ste[0].toString() : "unknown";
            ps.println(info);
        }
    }

    /**
     * Removes the stack frame references to Thread and BIST
     * @param ste array of StackTraceElement to cleanup (not going to be altered)
     * @return a new array with frames referencing starting from first available user class
     */
    private static StackTraceElement[] removeThisClassFrames(StackTraceElement[] ste) {
        // Stops at the first frame that belongs neither to Thread nor to this class and keeps
        // everything from there on. If every frame belongs to them, the original array is returned
        // unchanged.
        for (int i=0; i < ste.length; i++) {
            StackTraceElement s = ste[i];
            if (!s.getClassName().equals(Thread.class.getName()) &&
                !s.getClassName().equals(BuiltInSelfTest.class.getName())) {
                return Arrays.copyOfRange(ste, i, ste.length);
            }
        }
        return ste;
    }

    /**
     * Shows the current thread stack trace
     * @param ps a PrintStream to receive the thread trace
     */
    private static void printCurrentThreadInfo(PrintStream ps) {
        // Each frame is printed by its parts; StackTraceElement gives a null file name or a
        // negative line number when they are unknown, so those show as "null" or a negative
        // number.
        ps.println("---------------  T H R E A D  ---------------");
        ps.print("Current thread: ");
        Thread currentThread = Thread.currentThread();
        printThreadDetail(ps, currentThread);
        StackTraceElement ste[] = currentThread.getStackTrace();
        ste = removeThisClassFrames(ste);
        for (StackTraceElement s : ste) {
            ps.print("\tat ");
            ps.print(s.getClassName());
            ps.print(".");
            ps.print(s.getMethodName());
            ps.print("(");
            ps.print(s.getFileName());
            ps.print(":");
            ps.print(s.getLineNumber());
            ps.println(")");
        }
    }

    /**
     * Displays runtime information about the process
     * @param ps a PrintStream to receive the thread trace
     */
    private static void printProcessInfo(PrintStream ps) {
        // The sun.java.command property may be unset, in which case "null" is printed.
        ps.println("---------------  P R O C E S S  ---------------");
        ps.println("Command line: ");
        ps.println(System.getProperty("sun.java.command"));
        ps.println("All threads: ( => current thread )");
        Thread currentThread = Thread.currentThread();
        // Only the key set of live threads is used, and the traces are discarded. Map order is
        // unspecified, so threads appear in no fixed order, with "=>" marking the current one.
        Map<Thread,StackTraceElement[]> allTraces = Thread.getAllStackTraces();
        for (Thread thread : allTraces.keySet()) {
            ps.print(thread == currentThread? "=>" : "  ");
            printThreadDetail(ps, thread);
        }
    }

    /**
     * Prints one line per thread, such as java.lang.Thread "main".
     */
    private static void printThreadDetail(PrintStream ps, Thread thread) {
        ps.print(thread.getClass().getName());
        ps.print(" \"");
        ps.print(thread.getName());
        ps.println('"');
    }

    /**
     * Dumps out the report to the console log and to the report directory if configured.
     * Halts the JVM.
     * @param report a full report of the BIST failure
     */
    private static void publishReportAndShutdown(byte[] report) {
        // start by dumping out the profiler information if available
        BuiltInProfiler.showNow();
        // Exception traces are shown after the profiler output and before the report itself.
        TraceExceptions.showNow();
        // The bytes came from a PrintStream using the platform default charset, and this
        // constructor decodes with that same charset.
        String stringReport = new String(report);
        ConsoleLogger.getInstance().severe(stringReport);
        // Writing the file is best effort: any Throwable is ignored so the halt below still runs.
        if (reportDirectory != null) {
            try {
                StringBuilder reportName = new StringBuilder();
                reportName.append(REPORT_FILE_PREFIX);
                reportName.append(new SimpleDateFormat(REPORT_FILE_TIME_FORMAT).format(new Date()));
                reportName.append(REPORT_FILE_SUFFIX);
                // An existing file with the same name is overwritten, because FileOutputStream is
                // opened without append.
                File reportFile = new File(reportDirectory, reportName.toString());
                FileOutputStream fout = new FileOutputStream(reportFile);
                fout.write(report);
                fout.flush();
                fout.close();
            } catch (Throwable ignore) {
                
            }
        }
        // halt, unlike exit, skips shutdown hooks. Status -1 is reported as 255 on POSIX systems.
        Runtime.getRuntime().halt(-1);
    }
    
}
