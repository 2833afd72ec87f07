/*
 * Debug logger that appends lines tagged with a timestamp, level and category to a file chosen
 * once by configureInstance and held in the static INSTANCE. configureInstance turns a directory
 * into a per-process file name, converts category names into a filter set and opens the file for
 * appending. A null or unopenable target leaves the stream null, so every write is dropped. The
 * static helpers and the Log methods all pass through writeOut, which filters by category and
 * formats the line. Throwable variants add the stack trace only when writeOut reports that the
 * line was written. The static helpers dereference INSTANCE, so configureInstance must run first.
 */
package valvirel.core.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.utils.StringUtils;

/**
 * Utility class for logging debug information directly to a file stream,
 * without relying on other logging libraries.
 */
public final class VMLog implements Log {

    public static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS";
    /**
     * SimpleDateFormat is not thread-safe, so writeOut formats under a lock on this shared object.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(DATE_TIME_FORMAT);

    /**
     * Log file stream. If null, then don't write anything to the log.
     */
    private final PrintStream log;
    /**
     * Wraps log and receives the stack traces; its own lock keeps each printed trace together.
     */
    private final PrintStream logStream;
    /**
     * Only lines whose category is in this set are written.
     */
    private final Set<LogCategory> logCategories;
    /**
     * How many caller frames the WithTrace variants list.
     */
    private final int numberOfCallersToPrint;

    /**
     * Static Instance, set by configureInstance.
     */
    private static VMLog INSTANCE;

    /**
     * Initializes the instance of this logger.
     * Should be called only once!
     * @param logName the name of the log file or directory to write to or,
     *   if null then don't log anything.
     */
    public static void configureInstance(
            final String logName,
            final int numberOfCallersToPrint,
            final String[] categories) {

        // If logName is an existing directory, the file is created inside it as "vm_ts<boot
        // millis>_pid<pid>.log", for example vm_ts12345_pid42.log for boot time 12345 and pid 42.
        // Any other name is used as a file path.
        String logFileName = null;
        if (logName != null) {
            final File logFileOrDir = new File(logName);
            if (logFileOrDir.exists() && logFileOrDir.isDirectory()) {
                logFileName = new File(logName, "vm_ts" + getLogTimeStamp() + "_pid" + getPID() + ".log").getAbsolutePath();
            } else {
                logFileName = logName;
            }
        }

        final Set<LogCategory> logCategories = LogCategory.fromNames(categories);

        // With no file name the stream is null, and writeOut drops every line.
        final PrintStream log = StringUtils.isNullOrEmpty(logFileName)
                ? null
                : parseLogDestination(logFileName);

        // Each call replaces the instance used by the static helpers.
        INSTANCE = new VMLog(log, logCategories, numberOfCallersToPrint);
    }

    /**
     * Null until configureInstance has run, so LogFactory.getLog(true) returns null before then.
     */
    static Log getInstance() {
        return INSTANCE;
    }

    VMLog(
            final PrintStream log,
            final Set<LogCategory> logCategories,
            final int numberOfCallersToPrint) {
        this.log = log;
        this.logCategories = logCategories;
        this.numberOfCallersToPrint = numberOfCallersToPrint;

        // logStream is null exactly when log is null. writeOut returns false in that case, so the
        // synchronized blocks on logStream are never reached with null.
        logStream = log == null
                ? null
                : new PrintStream(log);
    }

    /**
     * @return the agent boot time in milliseconds, or the current time if unavailable
     */
    private static long getLogTimeStamp() {
        // Uses the agent boot time when that capability is available and the current time
        // otherwise.
        return AgentInterface.getCapability(Capabilities.AGENT_BOOT_TIMESTAMP, Long.valueOf(System.currentTimeMillis())).longValue();
    }

    /**
     * @return the process identifier
     */
    private static String getPID() {
        // The runtime name is commonly "pid@host"; the text up to '@' is kept, so "4242@host"
        // becomes "4242".
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        return StringUtils.substringTo(jvmName, "@");
    }

    private static PrintStream parseLogDestination(String logFileName) {
        try {
            // Opened in append mode, so a later run adds to an existing file instead of truncating
            // it.
            return new PrintStream(new FileOutputStream(logFileName, true));
        } catch (FileNotFoundException error) {
            System.err.println("Cannot open '" + logFileName + "' for writing.");
            return null;
        }
    }

    /**
     * Discarding stream that getDebugStream returns when there is no log file.
     */
    private static final class NopeOutputStream extends OutputStream {
        @Override
        public void write(int value) throws IOException {}
        @Override
        public void write(byte[] bytes) throws IOException {}
        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {}
        @Override
        public void flush() throws IOException {}
        @Override
        public void close() throws IOException {}
    }

    /**
     * Returns true only when a line was written, which tells the throwable variants whether to
     * follow it with a stack trace. A category missing from the set, or null, is never written,
     * because an EnumSet does not contain null.
     */
    private boolean writeOut(final LogLevel logLevel, final LogCategory logCategory, final Object message) {
        if (log == null || ! logCategories.contains(logCategory)) {
            return false;
        }

        // For level INFO and category HTTP the tag is "INFO.HTTP", giving a line such as
        // "<timestamp>: [INFO.HTTP] message".
        final String logLevelAndCategoryName =
                logLevel.toString() + (logCategory == null ? "_" : "." + logCategory.name());

        final String date;
        synchronized (TIMESTAMP_FORMAT) {
            date = TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime());
        }
        // %s formats a null message as "null".
        log.println(String.format("%s: [%s] %s", date, logLevelAndCategoryName, message));
        return true;
    }

    /**
     * Appends the caller frames to the text, for example "msg <CALLERS: a.B.c(B.java:10),
     * d.E.f(E.java:20)>".
     */
    private void logGenericWithTrace(final LogLevel level, final LogCategory logCategory, final String message) {
        final String[] callerTrace = getCallerClasses();
        writeOut(level, logCategory, message + " <CALLERS: " + StringUtils.join(callerTrace, ", ") + ">");
    }

    void logGeneric(final LogLevel level, final LogCategory logCategory, final String message) {
        writeOut(level, logCategory, message);
    }

    private void logGenericWithTrace(final LogLevel level, final LogCategory logCategory, final Throwable error) {
        final String[] callerTrace = getCallerClasses();
        if (writeOut(level, logCategory, "<CALLERS: " + StringUtils.join(callerTrace, ", ") + ">, stack trace:")) {
            // The lock keeps each trace whole between threads, but the header line printed by
            // writeOut lies outside it.
            synchronized (logStream) {
                error.printStackTrace(logStream);
                logStream.flush();
            }
        }
    }

    private void logGeneric(final LogLevel level, final LogCategory logCategory, final Throwable error) {
        if (writeOut(level, logCategory, "stack trace:")) {
            synchronized (logStream) {
                error.printStackTrace(logStream);
                logStream.flush();
            }
        }
    }
    /**
     * Every static helper dereferences INSTANCE directly and fails if configureInstance has not
     * run.
     */
    public static void debugWithTrace(final LogCategory logCategory, final Throwable error) {
        INSTANCE.logGenericWithTrace(LogLevel.DEBUG, logCategory, error);
    }
    public static void debugWithTrace(final LogCategory logCategory, final String message) {
        INSTANCE.logGenericWithTrace(LogLevel.DEBUG, logCategory, message);
    }
    public static void debug(final LogCategory logCategory, final Throwable error) {
        INSTANCE.logGeneric(LogLevel.DEBUG, logCategory, error);
    }
    public static void debug(final LogCategory logCategory, final String message) {
        INSTANCE.logGeneric(LogLevel.DEBUG, logCategory, message);
    }
    public static void info(final LogCategory logCategory, final Throwable error) {
        INSTANCE.logGeneric(LogLevel.INFO, logCategory, error);
    }
    public static void info(final LogCategory logCategory, final String message) {
        INSTANCE.logGeneric(LogLevel.INFO, logCategory, message);
    }

    /**
     * Still writes lines tagged "ERROR." plus the category.
     */
    @Deprecated
    public static void error(final LogCategory logCategory, final Throwable error) {
        INSTANCE.logGeneric(LogLevel.ERROR, logCategory, error);
    }
    @Deprecated
    public static void error(final LogCategory logCategory, final String message) {
        INSTANCE.logGeneric(LogLevel.ERROR, logCategory, message);
    }

    /*
     *  Returns the log stream, or a stream discarding all output if there is none.
     */
    public static OutputStream getDebugStream() {
        // Returns the raw file stream, so anything written to it skips the category filter and the
        // timestamps.
        PrintStream instanceStream = INSTANCE.log;
        return instanceStream != null ? instanceStream : new NopeOutputStream();
    }

    private String[] getCallerClasses() {
        return getCallerClass(numberOfCallersToPrint);
    }

    /**
     * Generates an array of Strings containing the caller class for the depth
     * of call chain specified.
     * @param stackHeight the number of caller classes to load.
     * @return an array of stack trace element strings.
     */
    private static String[] getCallerClass(final int stackHeight) {
        // Index 0 is skipped, and so is every frame whose text starts with the VMLog class name,
        // including its nested classes. With stackHeight 2 the first two other frames are
        // returned; zero or a negative height gives an empty array.
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack == null) {
            return new String[] {"<trace unavailable>"};
        }
        int count = stackHeight;
        final ArrayList<String> traces = new ArrayList<String>();
        for (int i = 1; i < stack.length && count > 0; ++i) {
            final String trace = stack[i].toString();
            if (! trace.startsWith(VMLog.class.getName())) {
                traces.add(trace);
                --count;
            }
        }
        return traces.toArray(new String[0]);
    }

    /**
     * The Log interface methods log without caller frames.
     */
    @Override
    public void log(LogLevel level, LogCategory logCategory, Throwable error) {
        logGeneric(level, logCategory, error);
    }

    @Override
    public void log(LogLevel level, LogCategory logCategory, String message) {
        logGeneric(level, logCategory, message);
    }

}
