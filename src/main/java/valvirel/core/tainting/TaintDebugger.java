/*
 * Holds the static debugging state for memory tainting and offers self-test checks and trace
 * output. initialize reads the trace commands through configure, which picks a file or stdout and
 * collects search strings. It then sets the tracing and debugging flags and allocates the hit/miss
 * counters through resetState. traceUpdate builds a per-thread report and sends it through
 * writeTrace; updateIsTaintedStats feeds the counters that the report shows. The testEquals and
 * testExpansion checks report mismatches through BuiltInSelfTest.TAINTING. Most entry points
 * bracket their work with startTracing/stopTracing, a per-thread flag where only the outermost
 * call on a thread sets and clears it.
 */
package valvirel.core.tainting;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLongArray;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Implements debugging related features available when tainting is enabled.
 */
public final class TaintDebugger {
    /**
     * Falls back to "\n" when the property is absent; used between the sections of a trace report.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    /**
     * SimpleDateFormat keeps mutable state, so traceUpdate formats only while holding this
     * object's lock.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
    /**
     * Initial capacity of each thread's reusable trace buffer; the buffer grows past this as
     * needed and keeps that size for later reuse.
     */
    private static final int MIN_TRACE_BUFFER_LENGTH = 1024;
    /** when non-null debug trace lines will be written here instead of to System.out */
    private static PrintStream TRACE_FILE;
    /** list of commands to search for in displayed strings */
    private static String[] TRACE_SEARCH_COMMANDS;
    /** print verbose details on tainting/updates upon request */
    private static boolean traceTainting;
    /** has <code>BIST.TAINTING</code> been enabled? */
    public static final boolean TEST_TAINTING = BuiltInSelfTest.TAINTING.isEnabled();
    /** is any tainting related debugging enabled? */
    private static boolean debugTainting;
    /** track number of times a string was/wasn't tainted */
    private static AtomicLongArray[] debugCounters;
    /**
     * Per-thread tracing flag: null (removed) means not tracing, and Boolean.TRUE means a bracket
     * is open; startTracing and stopTracing compare against Boolean.TRUE by identity.
     */
    private static final ThreadLocal<Boolean> IS_CURRENT_THREAD_TRACING = new ThreadLocal<Boolean>();
    /**
     * One StringBuilder per thread, emptied by acquireTraceBuilder before each report so
     * concurrent traces never share a buffer.
     */
    private static final ThreadLocal<StringBuilder> TRACE_BUFFERS = new ThreadLocal<StringBuilder>();

    static {
        // Runs once at class load; on Java 9+ it logs a reminder that UTF16 tainting is only
        // exercised when compact strings are turned off.
        if(TEST_TAINTING && JREInfo.getHostInfo().isJava9Plus())
            ConsoleLogger.getInstance()
                         .debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "When testing TAINTING use '-XX:-CompactStrings' flag to test UTF16 tainting");
    }

    /**
     * Initialise debugging support for tainting.
     *
     * @param taintingOptions controls debugging configuration
     */
    static void initialize(final TaintingOptions taintingOptions) {
        // TAINTDATA self-testing counts as debugging even when tracing is off.
        final boolean testTaintData = BuiltInSelfTest.TAINTDATA.isEnabled();
        traceTainting = initTracing(taintingOptions);
        // debugTainting is true when any one of the three sources is on; isDebuggingEnabled
        // reports this combined value.
        debugTainting = traceTainting || TEST_TAINTING || testTaintData;
        // initialise tracing state
        resetState();
    }

    /**
     * @return true if any tainting related debugging is enabled.
     */
    public static boolean isDebuggingEnabled() {
        return debugTainting;
    }

    /**
     * @return true if memory tainting tracing is enabled.
     */
    public static boolean traceTainting() {
        return traceTainting;
    }

    /**
     * Registered as a shutdown hook by configure, so trace lines still held in the
     * BufferedOutputStream reach the file when the JVM exits.
     */
    private static final class FlushBufferHook implements Runnable {
        @Override
        public void run() {
            if(TRACE_FILE != null) TRACE_FILE.flush();
        }
    }

    /**
     * Returns false without calling configure when no commands are given. When tracing turns on,
     * the TAINTDATA self-test is made to fail if it is enabled, and a warning is logged.
     */
    private static boolean initTracing(final TaintingOptions taintingOptions) {
        final String[] commands = taintingOptions.traceMemoryTainting();
        if(commands.length > 0) {
            final boolean enabled = configure(commands);
            if(enabled) {
                BuiltInSelfTest.TAINTDATA.failIfEnabled(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING.getShortKey() + " should not be enabled.");
                ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING, "memory tracing enabled");
                return true;
            }
        }
        return false;
    }

    /**
     * Configures tainting debug tracing.  Modes:
     * <ul>
     * <li><i>file=filename</i>: traces written to file
     * <li><i><b>true</b></i>: print traces to stdout
     * <li><i>?<b>str</b></i>: also print stack traces when strings contain <b><i>str</i></b>
     * </ul>
     *
     * @param cmds of the following format <code>file=filename</code> <code>?str1</code> <code>true</code>
     */
    private static boolean configure(final String[] cmds) {
        // Commands are applied in order, and unrecognised ones are ignored. For {"file=trace.txt",
        // "?abc"}, both tracing to trace.txt and a stack dump for strings containing "abc" are set
        // up. Each file= command opens a new stream and adds another hook, and the last one that
        // opens replaces TRACE_FILE. A file that cannot be opened is logged and does not by itself
        // enable tracing.
        boolean tracingEnabled = false;
        ArrayList<String> searchCommands = null;
        for(final String cmd : cmds) {
            if(cmd.startsWith("file=")) {
                final String file = cmd.substring("file=".length(), cmd.length());
                try {
                    TRACE_FILE = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
                    Runtime.getRuntime().addShutdownHook(new Thread(new FlushBufferHook()));
                    tracingEnabled = true;
                }
                catch(final FileNotFoundException failed) {
                    ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING, "error creating file '" + file + "'");
                }
            }
            else if(cmd.equalsIgnoreCase("true")) {
                tracingEnabled = true;
            }
            else if(cmd.startsWith("?")) {
                tracingEnabled = true;
                if(searchCommands == null) searchCommands = new ArrayList<String>();
                searchCommands.add(cmd.substring(1, cmd.length()));
            }
        }
        // TRACE_SEARCH_COMMANDS is assigned only when at least one '?' command appeared, so
        // traceUpdate skips the search step while it is null.
        if(searchCommands != null)
            TRACE_SEARCH_COMMANDS = searchCommands.toArray(new String[searchCommands.size()]);

        return tracingEnabled;
    }

    private static void checkTestingIsEnabled() {
        if(!TEST_TAINTING)
            BuiltInSelfTest.TAINTING.fail("This must not be called when BIST.TAINTING is not enabled");
    }

    /**
     * Marks the current thread as tracing, guarding against recursive calls.
     *
     * @return true if this call started tracing on the current thread
     */
    static boolean startTracing() {
        // A nested call on a thread that is already tracing returns false. Its paired
        // stopTracing(false) then does nothing, leaving the outer bracket in charge of clearing
        // the flag.
        final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
        if(isTracing == Boolean.TRUE) return false;
        IS_CURRENT_THREAD_TRACING.set(Boolean.TRUE);
        return true;
    }

    /**
     * Must receive the value returned by the matching startTracing. Only a true value clears the
     * flag. If the flag is missing at that point, it is set again, the failure is reported and the
     * JVM is halted with status 1.
     */
    static void stopTracing(final boolean started) {
        if(started) {
            final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
            if(isTracing == Boolean.TRUE) {
                // clear this thread's tracing flag
                IS_CURRENT_THREAD_TRACING.remove();
            }
            else {
                // unpaired stop: restore the flag, report and halt
                startTracing();
                BuiltInSelfTest.TAINTING.fail("unpaired start/stop for tracing");
                Runtime.getRuntime().halt(1);
            }
        }
    }

    /**
     * A sequence paired with a null, or two sequences of different lengths, are reported straight
     * away. Otherwise characters are compared by charAt and the first difference is reported once.
     * For example, "abc" against "abd" fails at index 2.
     */
    private static void testEqualsCommon(final CharSequence untainted, final CharSequence tainted) {
        checkTestingIsEnabled();
        if(((untainted == null && tainted != null) || (untainted != null && tainted == null)) ||
                (untainted.length() != tainted.length())) {
            failedTestEquals(untainted, tainted);
            return;
        }
        for(int i = 0; i < untainted.length(); i++) {
            if(untainted.charAt(i) != tainted.charAt(i)) {
                failedTestEquals(untainted, tainted);
                return;
            }
        }
    }

    /**
     * Used to test that <code>String</code> expansion keeps the old content and taint pointer.
     */
    static void testExpansion(final char[] oldValue, final char[] newValue) {
        // Checks that newValue starts with all of oldValue. It also checks that the last two chars
        // of both arrays match, which holds the taint pointer. Example: with old length 5 and new
        // length 8, old[3] and old[4] are compared with new[6] and new[7].
        final boolean started = startTracing();
        try {
            if(oldValue.length > newValue.length)
                BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
            for(int i = 0; i < oldValue.length; i++)
                if(oldValue[i] != newValue[i])
                    BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
            if(oldValue.length >= 2 &&
                    ((oldValue[oldValue.length - 2] != newValue[newValue.length - 2]) || (oldValue[oldValue.length - 1] != newValue[newValue.length - 1])))
                BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
        }
        finally {
            stopTracing(started);
        }
    }

    /**
     * Byte form of the expansion check: the same prefix comparison, but the taint pointer spans
     * the last four bytes of each array.
     */
    static void testExpansion(final byte[] oldValue, final byte[] newValue) {
        final boolean started = startTracing();
        try {
            if(oldValue.length > newValue.length)
                BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
            for(int i = 0; i < oldValue.length; i++)
                if(oldValue[i] != newValue[i])
                    BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
            if(oldValue.length >= 4 &&
                    ((oldValue[oldValue.length - 4] != newValue[newValue.length - 4]) || (oldValue[oldValue.length - 3] != newValue[newValue.length - 3]) ||
                            (oldValue[oldValue.length - 2] != newValue[newValue.length - 2]) || (oldValue[oldValue.length - 1] != newValue[newValue.length - 1])))
                BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
        }
        finally {
            stopTracing(started);
        }
    }

    /**
     * Builds the message in memory with the tainted value first and then the untainted one, and
     * passes it to the self-test failure as one String.
     */
    private static void failedTestEquals(final CharSequence untainted, final CharSequence tainted) {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final PrintStream ps = new PrintStream(bout);
        ps.print("CharSequence '");
        printManually(ps, tainted);
        ps.print("' does not equal CharSequence '");
        printManually(ps, untainted);
        ps.print("'");
        ps.println();
        ps.flush();
        BuiltInSelfTest.TAINTING.fail(new String(bout.toByteArray()));
    }

    /**
     * Writes a null sequence as the text "null"; otherwise writes each char from charAt one by
     * one.
     */
    private static void printManually(final PrintStream ps, final CharSequence value) {
        if(value == null) {
            ps.print("null");
            return;
        }
        for(int i = 0; i < value.length(); i++) {
            ps.print(value.charAt(i));
        }
    }

    /**
     * Reports the throwable to the self-test and returns a new AssertionError for the caller to
     * throw.
     */
    public static AssertionError testFailed(final Throwable failed) {
        final boolean started = startTracing();
        try {
            BuiltInSelfTest.TAINTING.fail(failed);
            return new AssertionError("test failed");
        }
        finally {
            stopTracing(started);
        }
    }

    /**
     * Unlike the Throwable form, this one throws the AssertionError itself after reporting, so it
     * never returns normally.
     */
    public static AssertionError testFailed(final String message) {
        final boolean started = startTracing();
        try {
            BuiltInSelfTest.TAINTING.fail(message);
            throw new AssertionError("test failed");
        }
        finally {
            stopTracing(started);
        }
    }

    public static void testEquals(final String hostString, final String taintedString) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostString, taintedString);
        }
        finally {
            stopTracing(started);
        }
    }

    public static void testEquals(final CharSequence hostSequence, final CharSequence taintedSequence) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostSequence, taintedSequence);
        }
        finally {
            stopTracing(started);
        }
    }

    /**
     * Two null arrays are reported as a failure. Arrays of different lengths are reported with
     * their lengths as the text. Each pair of elements is then compared by testEqualsCommon.
     */
    public static void testEquals(final String[] hostStrings, final String[] taintedStrings) {
        final boolean started = startTracing();
        try {
            checkTestingIsEnabled();
            if(hostStrings == null && taintedStrings == null) failedTestEquals(null, null);
            if(hostStrings.length != taintedStrings.length) failedTestEquals(Integer.toString(hostStrings.length), Integer.toString(taintedStrings.length));
            for(int i = 0; i < hostStrings.length; i++) testEqualsCommon(hostStrings[i], taintedStrings[i]);
        }
        finally {
            stopTracing(started);
        }
    }

    public static void testEquals(final StringBuffer hostBuffer, final StringBuffer taintedBuffer) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostBuffer, taintedBuffer);
        }
        finally {
            stopTracing(started);
        }
    }

    public static void testEquals(final StringBuilder hostBuilder, final StringBuilder taintedBuilder) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostBuilder, taintedBuilder);
        }
        finally {
            stopTracing(started);
        }
    }

    public static void testEquals(final StringBuffer hostBuffer, final String taintedString) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostBuffer, taintedString);
        }
        finally {
            stopTracing(started);
        }
    }

    public static void testEquals(final StringBuilder hostBuilder, final String taintedString) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostBuilder, taintedString);
        }
        finally {
            stopTracing(started);
        }
    }

    /**
     * Distinguishes between tainted and non-tainted data.
     */
    private enum DebugCounter {
        /** how many times &quot;tainted&quot; data was logged */
        HIT,
        /** how many times &quot;non-tainted&quot; data was logged */
        MISS,
    }

    /**
     * Does nothing unless tracing is on. Locking the target stream keeps each report from being
     * interleaved with reports from other threads. Output to stdout gets a prefix naming the trace
     * option's short key.
     */
    private static void writeTrace(final String string) {
        if(!traceTainting) return;
        if(TRACE_FILE != null) {
            synchronized(TRACE_FILE) {
                TRACE_FILE.println(string);
            }
        }
        else {
            synchronized(System.out) {
                System.out.print("Oceanic debug (" + DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING.getShortKey() + "): ");
                System.out.println(string);
            }
        }
    }

    /**
     * Resets debug trace counters.
     */
    static final void resetState() {
        // The counters are dropped first and rebuilt only when tracing is on, so with tracing off
        // debugCounters stays null.
        final boolean started = startTracing();
        try {
            debugCounters = null;
            if(traceTainting) initCounters();
        }
        finally {
            stopTracing(started);
        }
    }

    /**
     * Runs under the class lock. It builds a HIT and a MISS array, each with one slot per
     * DataType, indexed first by DebugCounter ordinal and then by DataType ordinal. It logs
     * whether this is the first allocation or a replacement.
     */
    private static synchronized void initCounters() {
        final boolean reinit = debugCounters != null;
        debugCounters = new AtomicLongArray[DebugCounter.values().length];
        final int dataTypeLength = DataType.values().length;
        debugCounters[DebugCounter.HIT.ordinal()] = new AtomicLongArray(dataTypeLength);
        debugCounters[DebugCounter.MISS.ordinal()] = new AtomicLongArray(dataTypeLength);
        ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING, (reinit ? "Re-Initialised" : "Initialised") + " Memory-Tainting profiling counters");
    }

    /**
     * Resets debug counter upon overflow.
     *
     * @return A new debug counter.
     */
    private static synchronized AtomicLongArray resetCounters(final AtomicLongArray prevCounter, final DebugCounter debugCounter) {
        // The identity check means only the first thread that overflows a given array replaces the
        // counters. Threads that arrive later with the same old array are handed the array already
        // created.
        AtomicLongArray newCounter = debugCounters[debugCounter.ordinal()];
        if(newCounter == prevCounter) {
            initCounters();
            newCounter = debugCounters[debugCounter.ordinal()];
        }
        return newCounter;
    }

    /**
     * Update overall debug trace counts, counting a hit when <i>data</i> is non-null and a miss otherwise.
     *
     * @param type of <code>CharSequence</code>
     */
    static void updateIsTaintedStats(final DataType type, final TaintData[] data) {
        // A non-null data array counts as a HIT for the type, and a null one as a MISS.
        final DebugCounter debugCounter = data != null ? DebugCounter.HIT : DebugCounter.MISS;
        // Read without a lock; another thread may swap the arrays in at any time, so the local
        // reference is refreshed only through resetCounters.
        AtomicLongArray counter = debugCounters[debugCounter.ordinal()];
        if(counter != null) {
            long current = counter.incrementAndGet(type.ordinal());
            // An overflow shows as a negative value: incrementing from Long.MAX_VALUE wraps to
            // Long.MIN_VALUE. That triggers a fresh set of counters, and the event is counted
            // again in them.
            while(current < 0) {
                counter = resetCounters(counter, debugCounter);
                current = counter.incrementAndGet(type.ordinal());
            }
        }
    }

    /**
     * Returns this thread's buffer with its length set to 0, creating and storing it on first use.
     */
    private static StringBuilder acquireTraceBuilder() {
        StringBuilder buffer = TRACE_BUFFERS.get();
        if(buffer == null) {
            buffer = new StringBuilder(MIN_TRACE_BUFFER_LENGTH);
            TRACE_BUFFERS.set(buffer);
        }
        buffer.setLength(0);
        return buffer;
    }

    /**
     * Writes tainting related trace information for <i>taintedString</i> to the trace file or
     * System.out.
     */
    static void traceUpdate(final CharSequence taintedString, final TaintData[] taintData) {
        final boolean started = startTracing();
        try {
            // No report is made when tracing is off, when there is no taint data, or when either
            // the string or the taint array is empty.
            if(!traceTainting || taintData == null) return;
            final int stringLength = taintedString.length();
            final int taintLength = taintData.length;
            if(stringLength == 0 || taintLength == 0) return;
            // 9 is the length of the prefix `UPDATED "`, so each later line starts in the column
            // of the string's first character.
            final int paddingBefore = 9;
            final StringBuilder buffer = acquireTraceBuilder();
            // print this thread's timestamp
            synchronized(TIMESTAMP_FORMAT) {
                buffer.append(TIMESTAMP_FORMAT.format(new Date())).append('\n');
            }
            buffer.append("UPDATED \"").append(taintedString).append('"');
            buffer.append(LINE_SEPARATOR);
            appendCharInfo(taintedString, taintData, paddingBefore, buffer);
            buffer.append(LINE_SEPARATOR);
            appendCharStatsImpl(taintedString, paddingBefore, buffer, taintData);
            buffer.append(LINE_SEPARATOR);
            // Each appendCharSources call writes one line for a run of equal taint data and
            // returns where the next run starts, or -1 once the array is finished.
            int sourceIndex = 0;
            do {
                sourceIndex = appendCharSources(sourceIndex, taintedString, taintData, paddingBefore, buffer);
                buffer.append(LINE_SEPARATOR);
            }
            while(sourceIndex >= 0);

            writeTrace(buffer.toString());

            // Only the first search string found in the text triggers a stack trace; the return
            // still passes through the finally block that closes the tracing bracket.
            if(TRACE_SEARCH_COMMANDS != null) {
                final String asString = taintedString.toString();
                for(final String cmd : TRACE_SEARCH_COMMANDS) {
                    if(asString.contains(cmd)) {
                        // The TraceCommand is created here, so its stack trace shows the call path
                        // that led to this update. It goes to the same destination as the report.
                        new TraceCommand(cmd).printStackTrace(TRACE_FILE != null ? TRACE_FILE : System.out);
                        return;
                    }
                }
            }
        }
        finally {
            stopTracing(started);
        }
    }

    private static void appendPadding(final int paddingCount, final StringBuilder buffer) {
        for(int i = 0; i < paddingCount; i++)
            buffer.append(' ');
    }

    /**
     * Appends a per-character taint marker line for <i>string</i> to the buffer.
     */
    private static void appendCharInfo(final CharSequence string, final TaintData[] taintData, final int paddingBefore, final StringBuilder buffer) {
        // Writes one marker per character: '^' where the TaintData entry is non-null, '-' where
        // the entry is null, and '_' past the end of the taint array. Characters equal to '\0' get
        // no marker. Example: "abc" with taint data [null, td] gives "-^_".
        final int length = string.length();
        buffer.ensureCapacity(length + paddingBefore);
        appendPadding(paddingBefore, buffer);
        final int taintLength = taintData != null ? taintData.length : 0;
        for(int i = 0; i < length; i++) {
            if(string.charAt(i) != '\0') {
                char taintChar = '_';
                if(i < taintLength) {
                    taintChar = '-';
                    final TaintData td = taintData[i];
                    if(td != null) taintChar = '^';
                }
                buffer.append(taintChar);
            }
        }
    }

    /**
     * Appends a <code>STATS:</code> line with the type, capacity and hit/miss counters.
     */
    private static void appendCharStatsImpl(final CharSequence text, final int paddingBefore, final StringBuilder buffer, final TaintData[] data) {
        // Capacity is the StringBuilder or StringBuffer capacity, or the text length for other
        // types, followed by "/" and the taint array length. The counters are read directly from
        // debugCounters; traceUpdate only gets here with tracing on, and in that state resetState
        // has allocated them.
        appendPadding(paddingBefore, buffer);
        final int length = text.length();
        buffer.append("STATS:\t");
        int capacity = length;
        final DataType dataType = DataType.getType(text);
        if(dataType != null) {
            switch(dataType) {
                case STRINGBUILDER:
                    capacity = ((StringBuilder)text).capacity();
                    break;
                case STRINGBUFFER:
                    capacity = ((StringBuffer)text).capacity();
                    break;
                default:
                    break;
            }
        }
        buffer.append(dataType).append(", capacity: ").append(capacity);
        if(data != null) buffer.append('/').append(data.length);
        buffer.append(", traces hit/miss: ");
        if(dataType != null) {
            buffer.append(debugCounters[DebugCounter.HIT.ordinal()].get(dataType.ordinal()));
            buffer.append('/');
            buffer.append(debugCounters[DebugCounter.MISS.ordinal()].get(dataType.ordinal()));
        }
        else buffer.append("unsupported");
    }

    /**
     * Returns <code>-1</code> when all TaintData[] has been traversed.
     */
    private static int appendCharSources(final int startOffset, final CharSequence string, final TaintData[] taintData, final int paddingBefore,
            final StringBuilder buffer) {
        // Entries are compared by identity. Leading nulls are skipped. When a non-null run ends,
        // that run is written and the index of the change is returned. Example: for [A, A, null,
        // B], the first call writes "0-1 A" and returns 2. The next call skips the null, writes
        // "3-3 B" and returns -1.
        if(taintData == null) return -1;
        int startIndex = 0;
        TaintData lastData = null;
        for(int i = startOffset; i < taintData.length; i++) {
            final TaintData nextData = taintData[i];
            if(nextData != lastData) {
                if(lastData != null) {
                    appendCharSource(buffer, startIndex, i - 1, lastData, paddingBefore);
                    return i;
                }
                else {
                    startIndex = i;
                    lastData = nextData;
                }
            }
        }
        if(lastData != null) {
            appendCharSource(buffer, startIndex, taintData.length - 1, lastData, paddingBefore);
        }
        return -1;
    }

    /**
     * Writes one run as padding, then "start-end", a tab, and the TaintData text, with both ends
     * of the range inclusive.
     */
    private static void appendCharSource(final StringBuilder buffer, final int startIndex, final int endIndex, final TaintData taintData, final int paddingBefore) {
        appendPadding(paddingBefore, buffer);
        buffer.append(startIndex).append('-').append(endIndex);
        buffer.append(" \t").append(taintData.toString());
    }

    /**
     * Used only to capture and print the current stack. Its toString gives "TRACE", so the printed
     * header reads TRACE and not the class name.
     */
    private static final class TraceCommand extends Throwable {
        private final String command;

        private TraceCommand(final String cmd) {
            command = cmd;
        }

        @Override
        public void printStackTrace(final PrintStream stream) {
            super.printStackTrace(stream);
        }

        @Override
        public String toString() {
            return "TRACE";
        }
    }

    static String toString(final TaintData data) {
        final boolean started = startTracing();
        try {
            // Reads data.source inside a tracing bracket, so anything this toString call reaches
            // runs with the thread marked as tracing.
            return data.source.toString();
        }
        finally {
            stopTracing(started);
        }
    }
}
