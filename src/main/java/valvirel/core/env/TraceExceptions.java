/*
 * Traces exceptions at throw and catch points. Tracing is set up once from a comma-separated
 * system property, which the static initializer parses. Each traceThrow or traceCatch call walks
 * the cause chain. For each throwable it applies caller and class disable rules, then tries
 * keyword rules, class-prefix rules, the non-application-loader rule and plain statistics, and
 * stops at the first one that handles it. Handled events are counted per exception class in a
 * shared map and, unless the level is STATS, written to the log stream. Reports rank these counts
 * at shutdown, periodically or on showNow, and each report starts the counters afresh.
 */
package valvirel.core.env;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class TraceExceptions {
    /**
     * Assigned once in the static block, after configure has run; false when the property is
     * absent or configures no rule and no statistics.
     */
    public static final boolean ENABLED;
    static final String AGENT_NAME = "Oceanic Agent";
    /**
     * Raw property value; null leaves tracing disabled, and the value is echoed in every report
     * header.
     */
    private static final String COMMAND = System.getProperty("com.waratek.TraceExceptions");

    /**
     * Cleared by "-verbose"; when false, logCatchImpl prints nothing but events are still counted.
     */
    public static boolean verboseTrace = true;
    private static boolean usePrintStackTrace = false;
    /**
     * Set false by "!throws".
     */
    static boolean traceThrows = true;
    /**
     * Set false by "!catches".
     */
    static boolean traceCatches = true;
    /**
     * Set true by "*null".
     */
    static boolean traceNullNameClasses = false;

    /**
     * Caps how many links of a cause chain matchKeyword inspects, so a very long or cyclic chain
     * stops after 100 throwables.
     */
    private static final int MAX_MATCH_KEYWORD_DEPTH = 100;
    private static final String MINUS_VERBOSE_COMMAND = "-verbose";
    private static final String STAR_COMMAND = "*";
    private static final String IN_CLASS_COMMAND = "inclass=";
    private static final String PRINT_STACK_TRACE_COMMAND = "printStackTrace";
    private static final String DISABLE_TRACE_THROWS_COMMAND = "!throws";
    private static final String DISABLE_TRACE_CATCHES_COMMAND = "!catches";
    private static final String STAR_NULL_CLASS_NAMES_COMMAND = "*null";
    /**
     * Set by "*" to CLASS_NAME_AND_MESSAGE; applies to exceptions whose classes are not from the
     * application loader.
     */
    private static TraceLevel hostTraces;
    /**
     * Prefix rules on exception class names, built from plain, '+' or '-' commands.
     */
    private static TraceRule customTraces;
    /**
     * Substring rules from "?keyword" commands, matched against messages and toString.
     */
    private static TraceRule keywordTraces;
    /**
     * Caller-class prefix rules from "inclass=" commands; once any exist, they act as a whitelist
     * of callers.
     */
    private static TraceRule traceCallers;
    private static boolean traceStats;
    /**
     * Throwables already handled, so the same object is counted and logged once; weak keys let
     * collected exceptions drop out.
     */
    private static WeakHashMap<Throwable, TraceLevel> traceCache;
    /**
     * Worker that traces StackOverflowError on a separate thread's stack.
     */
    private static OffloadTraceThread offloadTraceThread;
    /**
     * Set by "file=", otherwise a buffered stream on stderr created by configure.
     */
    private static PrintStream logFile;

    /**
     * Serializes creation of Stats entries with Report's snapshot-and-reset of the map.
     */
    private static final Object STATS_LOCK = new Object();
    private static ConcurrentHashMap<Class, Stats> stats;
    private static Ordering ordering;
    private static int reportPeriodInMS;
    private static int reportSize;
    /**
     * Class-initialization time; used for elapsed seconds in reports and in default log file
     * names.
     */
    private static final long PROFILING_EPOCH = System.currentTimeMillis();
    private static SimpleDateFormat HOUR_MIN_SECOND_FORMAT;
    public static SimpleDateFormat MONTH_HOUR_MIN_SEC_FORMAT;
    static {
        boolean enabled = false;
        if (COMMAND != null) {
            // configure must run before ENABLED is assigned, because it decides the value and
            // starts the report threads.
            enabled = configure(COMMAND.split(","));
            if (enabled) {
                offloadTraceThread = new OffloadTraceThread();
                Thread thread = new Thread(offloadTraceThread);
                // Daemon, so the waiting worker never keeps the JVM alive.
                thread.setDaemon(true);
                thread.start();
            }
        }
        ENABLED = enabled;
        if (TraceExceptions.ENABLED) {
            TraceExceptions.class.getDeclaredClasses();//force class loading
        }
    }

    /**
     * Counters for one exception class in the current reporting period; Report swaps each instance
     * for a fresh one.
     */
    static final class Stats {
        final Class type;
        long throwCount;
        long catchCount;

        Stats(Class t) {
            type = t;
        }

        String getDescription() {
            return type.getName();
        }

        /**
         * Share of all events as a percentage, e.g. 3 throws plus 2 catches out of 20 events gives
         * 25.0.
         */
        double allFrequency(double totalThrowAndCatch) {
            return ((throwCount + catchCount) / totalThrowAndCatch) * 100.0;
        }
    }
    
    abstract static class Ordering implements Comparator<Object> {
        @Override
        public abstract int compare(Object s1, Object s2);
    }      

    /**
     * Ranks by descending catch count: compare(7 catches, 3 catches) returns 3 - 7 = -4, so the 7
     * sorts first.
     */
    static final class CatchOrdering extends Ordering {
        @Override
        public int compare(Object s1, Object s2) {
            Stats stat1 = (Stats) s1;
            Stats stat2 = (Stats) s2;
            return (int) (stat2.catchCount - stat1.catchCount);
        }
    }

    /**
     * One snapshot of the counters plus the totals computed while printing it.
     */
    private static final class Report {
        private final long reportTime = System.currentTimeMillis();
        private final Stats[] lastStats;
        private double printedThrow;
        private double printedCatch;
        private int totalStats;
        private long totalThrow;
        private long totalCatch;

        /**
         * Under STATS_LOCK, keeps each current Stats and puts a zeroed one in its place, so each
         * report covers only events since the previous report.
         */
        Report() {
            synchronized (STATS_LOCK) {
                lastStats = new Stats[stats.size()];
                int index = 0;
                for (Iterator<Class> iterator = ((AbstractMap) stats).keySet().iterator(); iterator.hasNext();) {
                    Class type = iterator.next();
                    Stats s = stats.get(type);
                    stats.put(type, new Stats(type));
                    lastStats[index++] = s;
                }
            }
        }

        /**
         * Precisions cut each column to its width, e.g. %4.4s keeps at most four characters of the
         * rank.
         */
        private void printRowHeader(String rank, String throwes, String catches, String freq,
                String type) {
            logFile.printf("  %4.4s %9.9s %9.9s %6.6s %s%n", rank, throwes, catches, freq, type);
        }

        private void printRowData(int rank, long throwes, long catches, double freq, String type) {
            logFile.printf("  %4.4s %9.9s %9.9s %5.2f%% %s%n", rank, throwes, catches, freq, type);
        }

        private void printRowBreak() {
            // The nine-dash strings are cut by the header precisions to four, nine, nine and six
            // characters.
            printRowHeader("---------", "---------", "---------", "---------", "------");
        }

        /**
         * First pass totals all non-empty entries and sums those ranked below reportSize as
         * printed; second pass prints up to reportSize rows with a 1-based rank. Entries with zero
         * counts still use a rank slot.
         */
        void print(int reportSize) {
            Arrays.sort(lastStats, 0, lastStats.length, ordering);
            for (int i = 0; i < lastStats.length; i++) {
                Stats stats = lastStats[i];
                if (stats.catchCount > 0 || stats.throwCount > 0) {
                    totalStats++;
                    totalThrow += stats.throwCount;
                    totalCatch += stats.catchCount;
                    if (i < reportSize) {
                        printedThrow += stats.throwCount;
                        printedCatch += stats.catchCount;
                    }
                }
            }

            logFile.printf("[TraceExceptions=%s for %s exceptions @%.2f seconds (%s)]%n", COMMAND, lastStats.length, (reportTime - PROFILING_EPOCH) / 1000.0, HOUR_MIN_SECOND_FORMAT.format(new Date(reportTime)));
            printRowHeader("RANK", "THROW", "CATCH", "FREQ", "TYPE");
            for (int i = 0; i < reportSize && i < lastStats.length;) {
                Stats stats = lastStats[i++];
                if (stats.catchCount > 0 || stats.throwCount > 0) {
                    printRowData(i, stats.throwCount, stats.catchCount, stats.allFrequency(totalThrow + totalCatch), stats.getDescription());
                }
            }

            printRowBreak();

            // Summary row: number of non-empty types and the share of throws, catches and all
            // events covered by printed rows, e.g. 30 printed of 40 throws gives 75.0%.
            printRowHeader(String.valueOf(totalStats),
                    String.format("%.1f%%", (printedThrow / totalThrow) * 100),
                    String.format("%.1f%%", (printedCatch / totalCatch) * 100),
                    String.format("%.1f%%", ((printedThrow + printedCatch) / (totalThrow + totalCatch)) * 100),
                    "percentage of the total number of exceptions is listed above");

            printRowBreak();
            // Needed because the default log stream is buffered without autoflush.
            logFile.flush();
        }
    }

    /**
     * Holds pending tasks as a stack linked through OffloadTraceTask.next; add pushes and run
     * pops, so the newest task is served first.
     */
    static final class OffloadTraceThread implements Runnable {
        private OffloadTraceTask next;

        synchronized void add(OffloadTraceTask task) {
            task.next = next;
            next = task;
            notifyAll();
        }

        /**
         * Polls in 100 ms waits, runs each trace on this thread's own stack, and then releases the
         * waiting caller.
         */
        public void run() {
            for (;;) {
                OffloadTraceTask task = null;
                try {
                    synchronized (this) {
                        while (next == null) {
                            wait(100);
                        }
                        task = next;
                        next = task.next;
                    }
                    traceExceptionImpl(task.athrowInsn, task.type, task.callerClassDotName);
                } catch (Throwable failed) {//continue, application should not block if can not trace
                }
                // Reached after a tracing failure too, so the caller blocked in
                // OffloadTraceTask.run is released.
                task.complete();
            }
        }
    }

    static final class OffloadTraceTask {
        final boolean athrowInsn;
        final Throwable type;
        final String callerClassDotName;
        OffloadTraceTask next;
        boolean completed;

        OffloadTraceTask(boolean isThrown, Throwable newType, String newCallerClassDotName) {
            athrowInsn = isThrown;
            type = newType;
            callerClassDotName = newCallerClassDotName;
        }

        /**
         * Queues the task and blocks the calling thread until the worker calls complete. Both
         * methods synchronize on the task, so the completed flag is read under the same lock that
         * sets it and no notification is lost.
         */
        synchronized void run() {
            offloadTraceThread.add(this);
            try {
                while (!completed) {
                    wait();
                }
            } catch (Throwable failed) {
            }
        }

        synchronized void complete() {
            completed = true;
            notifyAll();
        }
    }

    /**
     * Output forms, from nothing to a full stack trace; STATS counts an event without printing it.
     */
    private static enum TraceLevel {
        DISABLED, CLASS_NAME_AND_MESSAGE, TO_STRING, STACK_TRACE, STATS
    }

    /**
     * Singly linked rule list with the newest command at the head, and the first match wins. For
     * example, commands "java.,-java.io." give -java.io. then java., so java.io.EOFException is
     * DISABLED.
     */
    static final class TraceRule {
        final TraceRule nextRule;
        final String pattern;
        final TraceLevel level;

        TraceRule(TraceLevel config, String pattern, TraceRule next) {
            this.level = config;
            this.pattern = pattern;
            this.nextRule = next;
        }

        /**
         * Returns the level of the first rule whose pattern prefixes the name, or null; an empty
         * pattern, as from a lone '+', matches every name.
         */
        public TraceLevel matchClass(String className) {
            if (className == null) {
                return null;
            }
            TraceRule next = this;
            for (;;) {
                if (next == null) {//no rules match
                    break;
                }
                if (className.startsWith(next.pattern)) {//rule matched
                    break;
                }
                //no rule matched - try next
                next = next.nextRule;
            }

            //rule was found
            return next != null ? next.level : null;
        }

        /**
         * For the throwable and up to 99 causes, tries message, localized message and toString in
         * that order. A failure in any of these overrides skips to the next cause.
         */
        public TraceLevel matchKeyword(Throwable thrown) {
            for (int depth = 0; thrown != null && depth < MAX_MATCH_KEYWORD_DEPTH; depth++, thrown = thrown.getCause()) {
                try {
                    TraceLevel level = matchKeyword(thrown.getMessage());
                    if (level != null) {
                        return level;
                    }
                    level = matchKeyword(thrown.getLocalizedMessage());
                    if (level != null) {
                        return level;
                    }
                    level = matchKeyword(thrown.toString());
                    if (level != null) {
                        return level;
                    }
                } catch (Throwable failed) {//continue, application should not block if can not trace
                }
            }
            return null;
        }

        /**
         * Substring rather than prefix test, so a keyword can appear anywhere in the text.
         */
        private TraceLevel matchKeyword(String value) {
            if (value == null) {
                return null;
            }
            TraceRule next = this;
            for (;;) {
                if (next == null) {//no rules match
                    break;
                }
                if (value.contains(next.pattern)) {//rule matched
                    break;
                }
                //no rule matched - try next
                next = next.nextRule;
            }

            //rule was found
            return next != null ? next.level : null;
        }
    }

    /**
     * Resets rule state and applies commands in order. Branch order matters: "*" and "*null" are
     * exact matches, "*" followed by a digit sets the report size, and "*abc" falls through to a
     * class-prefix rule with the pattern "*abc".
     */
    private static boolean configure(String[] commands) {
        if (commands.length == 0) {
            return false;
        }

        hostTraces = null;
        customTraces = null;
        keywordTraces = null;
        traceCache = null;
        stats = null;
        // Defaults give no periodic report and 100 rows per report.
        int secondsConfig = 0;
        int sizeConfig = 100;
        for (String cmd : commands) {
            if (cmd.equalsIgnoreCase(MINUS_VERBOSE_COMMAND)) {
                verboseTrace = false;
            } else if (cmd.equalsIgnoreCase(STAR_COMMAND)) {
                hostTraces = TraceLevel.CLASS_NAME_AND_MESSAGE;
            } else if (cmd.equalsIgnoreCase(STAR_NULL_CLASS_NAMES_COMMAND)) {
                traceNullNameClasses = true;
            } else if (cmd.equalsIgnoreCase(DISABLE_TRACE_THROWS_COMMAND)) {
                traceThrows = false;
            } else if (cmd.equalsIgnoreCase(DISABLE_TRACE_CATCHES_COMMAND)) {
                traceCatches = false;
            } else if (cmd.equalsIgnoreCase(PRINT_STACK_TRACE_COMMAND)) {
                usePrintStackTrace = true;
            } else if (cmd.startsWith(STAR_COMMAND) && cmd.length() >= 2 && Character.isDigit(cmd.charAt(1))) {
                // E.g. "*25" limits reports to 25 rows and turns on statistics.
                sizeConfig = Integer.parseInt(cmd.substring(1, cmd.length()));
                traceStats = true;
            } else if (cmd.startsWith("@")) {
                // E.g. "@60" prints a report every 60 seconds.
                secondsConfig = Integer.parseInt(cmd.substring(1, cmd.length()));
                traceStats = true;
            } else if (cmd.startsWith("file=")) {
                try {
                    String path = cmd.substring("file=".length(), cmd.length());
                    File file = new File(path);
                    if (file.isDirectory()) {
                        // A directory gets a file named from the epoch millis, opened for append.
                        file = new File(file, "TraceExceptions-" + PROFILING_EPOCH + ".log");
                    }
                    FileOutputStream fout = new FileOutputStream(file, true);
                    BufferedOutputStream bout = new BufferedOutputStream(fout);
                    logFile = new PrintStream(bout, true);
                } catch (Exception e) {
                    // A failure to open is reported, and logFile stays unset unless a later file=
                    // command succeeds, so the stderr fallback below applies.
                    System.err.println(AGENT_NAME + " warning (TraceExceptions): " + e.toString());
                }
            } else if (cmd.startsWith("?")) {
                String keyword = cmd.substring(1, cmd.length());
                // A bare "?" turns on statistics but adds no rule.
                if (keyword.length() != 0) {
                    keywordTraces = new TraceRule(TraceLevel.STACK_TRACE, keyword, keywordTraces);
                }
                traceStats = true;
            } else if (cmd.startsWith(IN_CLASS_COMMAND)) {
                String startsWith = cmd.substring(IN_CLASS_COMMAND.length(), cmd.length());
                // Slashes become dots so "java/io/" matches the dotted caller name "java.io.".
                startsWith = startsWith.replace('/', '.');
                traceCallers = new TraceRule(TraceLevel.CLASS_NAME_AND_MESSAGE, startsWith, traceCallers);
                traceStats = true;
            } else if (cmd.length() > 0) {
                // A leading '-' disables matching classes, '+' prints full stack traces, and no
                // prefix prints class name and message.
                int startIndex = 0;
                TraceLevel level = TraceLevel.TO_STRING;
                if (cmd.charAt(0) == '-') {
                    startIndex++;
                    level = TraceLevel.DISABLED;
                } else if (cmd.charAt(0) == '+') {
                    startIndex++;
                    level = TraceLevel.STACK_TRACE;
                }
                String startsWith = cmd.substring(startIndex, cmd.length());
                startsWith = startsWith.replace('/', '.');
                customTraces = new TraceRule(level, startsWith, customTraces);
                traceStats = true;
            }
        }
        // "-verbose", "!throws", "!catches", "*null" or "printStackTrace" alone do not enable
        // tracing.
        boolean enabled = hostTraces != null || customTraces != null || keywordTraces != null || traceCallers != null || traceStats;
        if (enabled) {
            System.err.println(AGENT_NAME + " warning (TraceExceptions): tracing enabled for command=" + COMMAND);
            if (logFile == null) {
                logFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.err)));
            }
            HOUR_MIN_SECOND_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            MONTH_HOUR_MIN_SEC_FORMAT = new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.ENGLISH);
            traceCache = new WeakHashMap<Throwable, TraceLevel>();
            stats = new ConcurrentHashMap<Class, Stats>();
            ordering = new CatchOrdering();//rank descending by catch count
            reportPeriodInMS = secondsConfig * 1000;
            reportSize = sizeConfig;
            // Sleep time -1 makes ReportTask print one final report when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(new ReportTask(-1, reportSize)));
            if (reportPeriodInMS > 0) {
                Thread t = new Thread(new ReportTask(reportPeriodInMS, reportSize));
                t.setDaemon(true);
                t.start();
            }
        }
        return enabled;
    }

    /**
     * With a positive sleep time it reports repeatedly, otherwise once.
     */
    private static final class ReportTask implements Runnable {
        private final int sleepTime;
        private final int reportSize;

        ReportTask(int sleepTime, int reportSize) {
            this.sleepTime = sleepTime;
            this.reportSize = reportSize;
        }

        public void run() {
            try {
                if (sleepTime > 0) {
                    runLoop();
                } else {
                    runOnce();
                }
            } catch (Throwable failed) {
                // Prints the failure to stderr; in loop mode this also ends periodic reporting.
                new AssertionError(failed).printStackTrace();
            }
        }

        private void runOnce() {
            new Report().print(reportSize);
        }

        private void runLoop() {
            for (;;) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException willRestartEarly) {
                }

                runOnce();
            }
        }
    }// end ReportTask

    /**
     * Prints every recorded type and resets counters; does nothing while stats is null, as when
     * tracing is disabled.
     */
    public static void showNow() {
        if (stats != null) {
            new Report().print(stats.size());
        }
    }

    static void traceThrow(Throwable type, String callerClassDotName) {
        traceException(true, type, callerClassDotName);
    }

    static void traceCatch(Throwable type, String callerClassDotName) {
        traceException(false, type, callerClassDotName);
    }

    private static void traceException(boolean athrowInsn, Throwable type, String callerClassDotName) {
        if (type instanceof StackOverflowError) {//avoid recursive logging of stack overflows
            // The worker's fresh stack does the tracing while this thread blocks until it
            // finishes.
            new OffloadTraceTask(athrowInsn, type, callerClassDotName).run();
        } else {
            traceExceptionImpl(athrowInsn, type, callerClassDotName);
        }
    }

    /**
     * Each throwable in the cause chain is logged as its own event; if getCause throws, the walk
     * stops.
     */
    private static void traceExceptionImpl(boolean athrowInsn, Throwable type, String callerClassDotName) {
        for (; type != null;) {
            logExceptionImpl(athrowInsn, type, callerClassDotName);
            try {
                type = type.getCause();
            } catch (Throwable ignore) {
                return;
            }
        }
    }

    /**
     * Handlers run in priority order and the first that returns true ends processing; decodedFQCN
     * is the runtime class name.
     */
    private static void logExceptionImpl(boolean athrowInsn, Throwable type, String callerClassDotName) {
        String decodedFQCN = type.getClass().getName();
        if (isDisabledCatch(decodedFQCN, callerClassDotName)) {
            return;
        }
        if (logKeywordCatch(athrowInsn, type, decodedFQCN, callerClassDotName)) {
            return;
        }
        if (logCustomCatch(athrowInsn, type, decodedFQCN, callerClassDotName)) {
            return;
        }
        if (logAllHostCatch(athrowInsn, type, decodedFQCN, callerClassDotName)) {
            return;
        }
        if (logStats(athrowInsn, type, decodedFQCN, callerClassDotName)) {
            return;
        }
    }

    /**
     * With caller rules present, events from callers matching none are dropped. A '-' class rule
     * drops the event before the keyword rules are consulted.
     */
    private static boolean isDisabledCatch(String decodedFQCN, String callerClass) {
        TraceLevel level;
        if (traceCallers != null) {//caller class rules
            level = traceCallers.matchClass(callerClass);
            if (level == null || level == TraceLevel.DISABLED) {
                return true;
            }
        }
        if (customTraces != null) {//exception class rules
            level = customTraces.matchClass(decodedFQCN);
            if (level == TraceLevel.DISABLED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when caller rules exist and one matches with a level other than DISABLED.
     */
    private static boolean traceCaller(String callerClass) {
        TraceLevel level;
        if (traceCallers != null) {//caller class rules
            level = traceCallers.matchClass(callerClass);
            if (level == null || level == TraceLevel.DISABLED) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Fallback when statistics are on: counts the event without printing.
     */
    private static boolean logStats(boolean athrowInsn, Throwable type, String decodedFQCN, String callerClass) {
        if (!traceStats) {
            return false;
        }
        logCatch(athrowInsn, type, decodedFQCN, TraceLevel.STATS, callerClass);
        return true;
    }

    /**
     * Keyword matches are logged at STACK_TRACE, the level every "?" rule carries.
     */
    private static boolean logKeywordCatch(boolean athrowInsn, Throwable type, String decodedFQCN, String callerClass) {
        if (keywordTraces == null) {
            return false;
        }
        TraceLevel level = keywordTraces.matchKeyword(type);
        if (level == null) {
            return false;
        }
        logCatch(athrowInsn, type, decodedFQCN, level, callerClass);
        return true;
    }

    private static boolean logCustomCatch(boolean athrowInsn, Throwable type, String decodedFQCN, String callerClass) {
        if (customTraces == null) {
            return false;
        }
        TraceLevel level = customTraces.matchClass(decodedFQCN);
        if (level == null) {
            return false;
        }
        logCatch(athrowInsn, type, decodedFQCN, level, callerClass);
        return true;
    }

    /**
     * Skips exceptions whose class loader ClassLoaderSupport reports as the application loader.
     */
    private static boolean logAllHostCatch(boolean athrowInsn, Throwable type, String decodedFQCN, String callerClass) {
        if (hostTraces == null) {
            return false;
        }
        ClassLoader loader = type.getClass().getClassLoader();
        if (ClassLoaderSupport.isApplicationLoader(loader)) {
            return false;
        }
        logCatch(athrowInsn, type, decodedFQCN, hostTraces, callerClass);
        return true;
    }

    private static void logCatch(boolean athrowInsn, Throwable type, String decodedFQCN, TraceLevel level, String callerClass) {
        if (level == TraceLevel.DISABLED) {
            return;
        }

        // Deduplication is skipped for whitelisted callers, so every throw and catch there is
        // counted. Elsewhere only the first event for an object counts, e.g. a throw followed by
        // its catch counts as one throw.
        if (traceCallers == null || !traceCaller(callerClass)) {
            synchronized (traceCache) { //throw same object only once.
                if (!traceCache.containsKey(type)) {
                    traceCache.put(type, level);
                } else {
                    return;
                }
            }
        }
        // Counted before the STATS check so stats-only events are still tallied.
        addToStats(athrowInsn, type);

        if (level == TraceLevel.STATS) {
            return;
        }

        // Locks System.err even when writing to a file, so concurrent trace lines do not
        // interleave; falls back to the log stream if System.err is null.
        final PrintStream toWrite = logFile;
        PrintStream toLock = System.err;
        toLock = toLock != null ? toLock : toWrite;
        synchronized (toLock) {
            try {
                logCatchImpl(toWrite, athrowInsn, type, decodedFQCN, level, callerClass);
            } catch (Throwable failed) {
                // A formatting failure prints a marker instead of propagating into the
                // application.
                toWrite.print("...TRACE ERROR: ");
                toWrite.println(failed.getClass().getName());
            }
        }
        toWrite.flush();
    }

    /**
     * Double-checked creation under STATS_LOCK, so concurrent first events for a class share one
     * Stats and cannot race with Report's reset.
     */
    private static void addToStats(boolean athrowInsn, Throwable type) {
        Class clazz = type.getClass();
        Stats s = stats.get(clazz);
        if (s == null) {
            synchronized (STATS_LOCK) {
                s = stats.get(clazz);
                if (s == null) {
                    s = new Stats(clazz);
                    stats.put(clazz, s);
                }
            }
        }
        if (athrowInsn) {
            s.throwCount++;
        } else {
            s.catchCount++;
        }
    }

    /**
     * Prints a timestamp, caller and threw/caught, then the form chosen by level.
     */
    private static void logCatchImpl(PrintStream toWrite, boolean athrowInsn, Throwable type, String decodedFQCN, TraceLevel level, String callerClass) {
        if (!verboseTrace) {
            return;
        }
        toWrite.print(MONTH_HOUR_MIN_SEC_FORMAT.format(new Date(System.currentTimeMillis())));
        toWrite.print(AGENT_NAME + " debug (TraceExceptions): ");
        toWrite.print(callerClass);
        toWrite.print(athrowInsn ? " threw " : " caught ");
        if (level == TraceLevel.CLASS_NAME_AND_MESSAGE) {
            toWrite.print('[');
            toWrite.print(decodedFQCN);
            String message = type.getMessage();
            if (message != null) {
                toWrite.print(": ");
                toWrite.print(message);
            }
            toWrite.println(']');
        } else {
            if (level == TraceLevel.TO_STRING) {
                writeToString(toWrite, type);
            } else if (level == TraceLevel.STACK_TRACE) {
                if (usePrintStackTrace) {
                    type.printStackTrace(toWrite);
                } else {
                    writeStackTrace(toWrite, type);
                }
            }
        }
    }

    /**
     * Ends the line only when a message exists; a failing getMessage leaves just the class name.
     */
    private static void writeToString(PrintStream toWrite, Throwable thrown) {
        toWrite.print(thrown.getClass().getName());
        try {
            String message = thrown.getMessage();
            if (message != null) {
                toWrite.print(": ");
                toWrite.print(message);
                toWrite.println();
            }
        } catch (Throwable willNotPrintMessage) {
        }
    }

    /**
     * Follows the printStackTrace layout, printing each cause after a "Caused by: " prefix.
     */
    private static void writeStackTrace(PrintStream toWrite, Throwable thrown) {
        for (; thrown != null;) {
            writeToString(toWrite, thrown);
            toWrite.println();
            StackTraceElement[] frames = thrown.getStackTrace();
            writeStackTrace(toWrite, frames);
            thrown = thrown.getCause();
            if (thrown != null) {
                toWrite.print("Caused by: ");
            }
        }
    }

    /**
     * Prints frames such as "\tat a.B.m(B.java:12)"; a negative line number gives "(B.java)", and
     * a missing file name gives "(Unknown Source)".
     */
    static void writeStackTrace(PrintStream toWrite, StackTraceElement[] frames) {
        for (StackTraceElement ste : frames) {
            toWrite.print("\tat ");
            toWrite.print(ste.getClassName());
            toWrite.print(".");
            toWrite.print(ste.getMethodName());
            if (ste.isNativeMethod()) {
                toWrite.print("(Native Method)");
            } else {
                String fileName = ste.getFileName();
                if (fileName != null) {
                    toWrite.print("(");
                    toWrite.print(fileName);
                    int lineNumber = ste.getLineNumber();
                    if (lineNumber >= 0) {
                        toWrite.print(":");
                        toWrite.print(lineNumber);
                        toWrite.print(")");
                    } else {
                        toWrite.print(")");
                    }
                } else {
                    toWrite.print("(Unknown Source)");
                }
            }
            toWrite.println();
        }
    }
}// end TraceExceptions
