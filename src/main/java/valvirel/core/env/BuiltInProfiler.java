/*
 * Rewrites loaded classes so that every method reports entry, exit, error exit, throw, catch,
 * monitor entry and allocation events. It also walks the objects reachable from tracked instances
 * and static roots to tally heap use per class, and can dump thread stacks, printing each section
 * as a ranked table. initialize reads a comma-separated command from a system property, and
 * configure turns it into static flags, the shared stats array, a shutdown-hook report, an
 * optional periodic reporter thread and the class transformer. Injected bytecode calls static
 * hooks on ProfilerTrampoline with a method's ExecStats slot number, and ProfilerTrampolineImpl
 * forwards them here, where they update the entry at that index. Each Report swaps in a zeroed
 * stats array under STATS_LOCK before printing, so a report covers the interval since the previous
 * one.
 */
package valvirel.core.env;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.ProfilerTrampoline;
import valvirel.core.utils.ReflectUtilsHostSpecific;

public final class BuiltInProfiler implements ClassFileTransformer, Opcodes, Runnable {
  /**
   * addStats climbs an object's class hierarchy from its own class upward and stops at the first
   * of these classes, so neither its fields nor those of its superclasses are followed.
   */
  private static final Class[] HEAP_EXCLUDE_CLASSES = new Class[]{Boolean.class, Byte.class, Short.class, Character.class, Integer.class, Float.class, Long.class, Double.class, Class.class, ClassLoader.class, Method.class, Field.class, Constructor.class, Reference.class, ValvirelReference.class};

  /**
   * Only classes whose dotted name starts with one of these prefixes have their instance fields
   * followed; other classes in the hierarchy are skipped, but the climb continues. The last entry
   * has no trailing dot, so it matches any name beginning with those letters.
   */
  private static final String[] HEAP_INCLUDE_PACKAGES = new String[]{"java.", "com.sun.", "sun.", "javax.", "valvirel.", "renlera"};

  private static final String AGENT_NAME = "Oceanic Agent";

  /**
   * Comma-separated profiling command read once at class initialization; null leaves profiling
   * off. It is also echoed in every report header.
   */
  private static final String COMMMAND = System.getProperty("com.waratek.BuiltInProfiler");

  private static final long PROFILING_EPOCH = System.currentTimeMillis();

  private static final int DEFAULT_REPORT_SIZE = 100;

  /**
   * Initial capacity of the stats array, and the step by which the ExecStats constructor grows it
   * when it is full.
   */
  private static final int STATS_GROWTH_INCREMENT = 1024;

  /**
   * Guards nextStats, every replacement of the stats array and the head of the liveValvirelRefs
   * list. The counter increments done by the hooks do not take it.
   */
  private static final Object STATS_LOCK = new Object();

  /**
   * Internal name used as the owner of every injected INVOKESTATIC. transform skips classes with
   * this prefix, so the trampoline is never rewritten to call itself.
   */
  private static final String PROFILER_TRAMPOLINE_CLASS_NAME = "valvirel/core/trampolines/ProfilerTrampoline";

  /**
   * Zero means run prints one report and returns, as the shutdown hook does; a positive value
   * makes run loop forever.
   */
  private final int reportPeriodInMS;

  /**
   * Upper bound on the rows printed in each table.
   */
  private final int reportSize;

  /**
   * Set by ?dedup. exit, error and sync then skip counting when the profiled method was called
   * from a valvirel class.
   */
  private static boolean dedup = false;

  /**
   * Set by ?trace, which makes time() log every method entry.
   */
  private static boolean trace = false;

  /**
   * Stack depth found by calibrateDedupCaller; it stays -1 until the first calibration.
   */
  private static int dedupCallerIndex = -1;

  /**
   * Exclude prefixes in slash form. Null when none were given, which disables the check.
   */
  private static String[] excludeList;

  /**
   * Include prefixes in slash form. Null means every class passes; otherwise a class must start
   * with one of them.
   */
  private static String[] includeList;

  /**
   * Destination of reports and trace lines: the file= stream, or System.out by default.
   */
  private static PrintStream log;

  /**
   * Adds method descriptors to exec rows and per-field child rows to the heap table.
   */
  private static boolean verboseStats;

  /**
   * initialize acts only once. The flag is set even when configure failed part-way.
   */
  private static boolean initialized;

  /**
   * Used by HeapWalker to list loaded classes and to measure object sizes. It is assigned only
   * after configure returns.
   */
  private static Instrumentation instrumentAPI;

  /**
   * Cached success of isTrampolineReady, read and written under the class lock.
   */
  private static boolean trampolineLoaded;

  private static SimpleDateFormat hourMinSecondFormat;

  /**
   * Set by +exec. It decides both whether the transformer is registered and whether the exec table
   * is printed.
   */
  private static boolean execProfilingEnabled;

  /**
   * Count of slots handed out, which is also the next free index. Entries in stats from 0 up to
   * this count are non-null.
   */
  private static int nextStats;

  /**
   * Indexed by ExecStats.slot. It is volatile so that hook threads see the array that Report swaps
   * in or that the ExecStats constructor grows.
   */
  private static volatile ExecStats[] stats;

  /**
   * Comparator that sorts the exec table; configure defaults it to ExecOrdering.
   */
  private static Ordering execOrdering;

  /**
   * Read at transform time as well as at report time. Constructors transformed while it was false
   * never register weak references.
   */
  private static boolean heapProfilingEnabled;

  /**
   * Head of a singly linked list of weak references, newest first, added to by ValvirelReference
   * and detached and spliced back by ReferenceWalker.
   */
  private static ValvirelReference liveValvirelRefs;

  /**
   * Comparator for the heap table. ?size or ?objects set it; +heap sets size ordering only when
   * neither came earlier in the command.
   */
  private static Ordering heapOrdering;

  private static boolean stackProfilingEnabled;

  /**
   * True for +threadinfo, which tries ThreadMXBean dumps first; +thread resets it. The last of the
   * two tokens wins.
   */
  private static boolean tryDumpAllThreads;

  /**
   * Only the first call does anything. A bad token is reported as a warning naming that token,
   * since configure throws IllegalArgumentException carrying it, and any other failure prints a
   * stack trace. In both cases setup stops where the failure occurred.
   */
  public static void initialize(Instrumentation api) {
    if (initialized) {
      return;
    }
    if (COMMMAND != null) {
      try {
        configure(COMMMAND, api);
      } catch (IllegalArgumentException invalid) {
        System.err.println(AGENT_NAME + " warning: invalid " + BuiltInProfiler.class.getSimpleName() + " command '" + invalid.getMessage() + '\'');
      } catch (Throwable failed) {
        new AssertionError(failed).printStackTrace();
      }
    }
    initialized = true;
    instrumentAPI = api;
  }

  private static boolean configure(String fullCommand, Instrumentation api) {
    String[] commands = fullCommand.split(",");
    boolean enabled = false;
    int reportPeriod = 0;
    int reportSize = DEFAULT_REPORT_SIZE;
    ArrayList<String> exclude = new ArrayList<String>();
    ArrayList<String> include = new ArrayList<String>();
    for (String cmd : commands) {
      if (cmd.startsWith("file=")) {
        try {
          String path = cmd.substring("file=".length(), cmd.length());
          // The text after file= is opened as a path, replacing any previous log stream; an open
          // failure becomes IllegalArgumentException with the whole token.
          FileOutputStream fout = new FileOutputStream(path);
          log = new PrintStream(fout);
        } catch (Exception failed) {
          throw new IllegalArgumentException(cmd);
        }
      } else {
        // A ? token selects the exec or heap sort key, or turns on dedup or trace; an unknown one
        // is rejected.
        if (cmd.startsWith("?")) {
          if (cmd.equals("?exit")) {
            execOrdering = new ExitOrdering();
          } else if (cmd.equals("?error")) {
            execOrdering = new ErrorOrdering();
          } else if (cmd.equals("?exec")) {
            execOrdering = new ExecOrdering();
          } else if (cmd.equals("?throw")) {
            execOrdering = new ThrowOrdering();
          } else if (cmd.equals("?catch")) {
            execOrdering = new CatchOrdering();
          } else if (cmd.equals("?time")) {
            execOrdering = new TimeOrdering();
          } else if (cmd.equals("?avg")) {
            execOrdering = new AverageTimeOrdering();
          } else if (cmd.equals("?max")) {
            execOrdering = new MaxTimeOrdering();
          } else if (cmd.equals("?dedup")) {
            dedup = true;
          } else if (cmd.equals("?size")) {
            heapOrdering = new HeapSizeOrdering();
          } else if (cmd.equals("?objects")) {
            heapOrdering = new HeapObjectCountOrdering();
          } else if (cmd.equals("?trace")) {
            trace = true;
          } else {
            throw new IllegalArgumentException(cmd);
          }
        } else {
          if (cmd.startsWith("+")) {
            if (cmd.equals("+desc") || cmd.equals("+descriptor") || cmd.equals("+verbose")) {
              verboseStats = true;
            } else if (cmd.equals("+exec")) {
              execProfilingEnabled = true;
            } else if (cmd.equals("+heap")) {
              heapProfilingEnabled = true;
              // Keeps a heap ordering chosen by an earlier ?objects or ?size token.
              if (heapOrdering == null) {
                heapOrdering = new HeapSizeOrdering();
              }
            } else if (cmd.equals("+thread") || cmd.equals("+threads")) {
              stackProfilingEnabled = true;
              tryDumpAllThreads = false;
            } else if (cmd.equals("+threadinfo") || cmd.equals("+threadinfos")) {
              stackProfilingEnabled = true;
              tryDumpAllThreads = true;
            } else {
              throw new IllegalArgumentException(cmd);
            }
          } else {
            // "@30" sets a 30-second report period. A parse failure is rethrown with the token; a
            // value of zero or less just means no periodic thread.
            if (cmd.startsWith("@")) {
              try {
                reportPeriod = Integer.parseInt(cmd.substring(1, cmd.length()));
              } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException(cmd);
              }
            } else if (cmd.startsWith("*")) {
              try {
                reportSize = Integer.parseInt(cmd.substring(1, cmd.length()));
              } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException(cmd);
              }
            } else if (cmd.startsWith("-")) {
              String name = cmd.substring(1, cmd.length());
              name = normalizeJavaName(name);
              exclude.add(name);
            } else {
              // A token without a recognized prefix is taken as an include prefix.
              String name = normalizeJavaName(cmd);
              include.add(name);
            }
          }
        }
      }
      enabled = true;
    }
    if (enabled) {
      System.err.println(AGENT_NAME + " warning (" + BuiltInProfiler.class.getSimpleName() + "): profiling enabled for command=" + fullCommand);
      // The stats array is allocated before any BuiltInProfiler is constructed, because
      // checkConfigured in every constructor throws while it is null.
      stats = new ExecStats[STATS_GROWTH_INCREMENT];
      hourMinSecondFormat = new SimpleDateFormat("HH:mm:ss");
      if (log == null) {
        log = System.out;
      }
      execOrdering = execOrdering != null ? execOrdering : new ExecOrdering();
      if (exclude.size() > 0) {
        excludeList = exclude.toArray(new String[0]);
      }
      if (include.size() > 0) {
        includeList = include.toArray(new String[0]);
      }
      // The shutdown hook prints one final report with the configured row count.
      Runtime.getRuntime().addShutdownHook(new Thread(new BuiltInProfiler(reportSize)));
      if (reportPeriod > 0) {
        // The periodic reporter is a daemon thread, so it does not keep the JVM from exiting.
        Thread thread = new Thread(new BuiltInProfiler(reportPeriod, reportSize));
        thread.setDaemon(true);
        thread.start();
      }
      // The transformer is added last, after stats exists, because each MethodTransformer creates
      // an ExecStats that writes into that array.
      if (execProfilingEnabled) {
        api.addTransformer(new BuiltInProfiler());
      }
    }
    return enabled;
  }

  /**
   * Returns false while the trampoline class cannot be found by the bootstrap loader, so classes
   * loaded before then stay unprofiled. Once it is found, one ProfilerTrampolineImpl is
   * constructed through reflection and success is cached. Any failure there is rethrown as
   * InternalError with the cause attached.
   */
  private static synchronized boolean isTrampolineReady() {
    if (trampolineLoaded) {
      return true;
    }
    try {
      // A null loader means the bootstrap loader, and false avoids running the class's static
      // initializer during the lookup.
      Class clazz = Class.forName(PROFILER_TRAMPOLINE_CLASS_NAME.replace('/', '.'), false, null);
      if (clazz == BuiltInProfiler.class) {
        trampolineLoaded = true;
        return true;
      }
    } catch (ClassNotFoundException notYet) {
      return false;
    }
    try {
      // The implementation is looked up through this class's own loader; its constructor is made
      // accessible before instantiation.
      Class clazz = Class.forName(BuiltInProfiler.ProfilerTrampolineImpl.class.getName(), false, BuiltInProfiler.class.getClassLoader());
      Constructor con = clazz.getDeclaredConstructor();
      con.setAccessible(true);
      con.newInstance();
      trampolineLoaded = true;
      return true;
    } catch (Throwable failed) {
      InternalError ie = new InternalError();
      ie.initCause(failed);
      throw ie;
    }
  }

  /**
   * Adapts the trampoline's protected instance hooks to the static methods here. Each one passes
   * the slot number and start time through unchanged.
   */
  public static final class ProfilerTrampolineImpl extends ProfilerTrampoline {
    protected long timeImpl(int caller) {
      return BuiltInProfiler.time(caller);
    }

    protected void syncImpl(int caller) {
      BuiltInProfiler.sync(caller);
    }

    protected void exitImpl(int caller, long startNS) {
      BuiltInProfiler.exit(caller, startNS);
    }

    protected void athrowImpl(int caller) {
      BuiltInProfiler.athrow(caller);
    }

    protected void caughtImpl(int caller) {
      BuiltInProfiler.caught(caller);
    }

    protected void newedImpl(int caller) {
      BuiltInProfiler.newed(caller);
    }

    protected void errorImpl(int caller, long startNS) {
      BuiltInProfiler.error(caller, startNS);
    }

    protected void newRefImpl(Object valvirelRef) {
      BuiltInProfiler.newRef(valvirelRef);
    }
  }

  /**
   * Every ordering returns the second value minus the first, so sorting puts larger values first.
   * For example, comparing 10 exits with 3 gives 3 - 10 = -7, placing the 10 first.
   */
  private abstract static class Ordering implements Comparator<Object> {
    public abstract int compare(Object s1, Object s2);
  }

  private static final class ExitOrdering extends Ordering {
    private ExitOrdering() {
    }

    public int compare(Object s1, Object s2) {
      ExecStats stat1 = (ExecStats) s1;
      ExecStats stat2 = (ExecStats) s2;
      return stat2.exitCount - stat1.exitCount;
    }
  }

  private static final class ErrorOrdering extends Ordering {
    private ErrorOrdering() {
    }

    public int compare(Object s1, Object s2) {
      ExecStats stat1 = (ExecStats) s1;
      ExecStats stat2 = (ExecStats) s2;
      return stat2.errorCount - stat1.errorCount;
    }
  }

  private static final class ExecOrdering extends Ordering {
    private ExecOrdering() {
    }

    public int compare(Object s1, Object s2) {
      ExecStats stat1 = (ExecStats) s1;
      ExecStats stat2 = (ExecStats) s2;
      // Sorts by total completions, the sum of exit and error counts.
      return stat2.exitCount + stat2.errorCount - (stat1.exitCount + stat1.errorCount);
    }
  }

  private static final class TimeOrdering extends Ordering {
    private TimeOrdering() {
    }

    public int compare(Object s1, Object s2) {
      ExecStats stat1 = (ExecStats) s1;
      ExecStats stat2 = (ExecStats) s2;
      // Both times are divided to microseconds before subtracting, and the difference is cast to
      // int.
      return (int) (((stat2.execTimeNs / 1000) - stat1.execTimeNs / 1000));
    }
  }

  private static final class CatchOrdering extends Ordering {
    private CatchOrdering() {
    }

    public int compare(Object s1, Object s2) {
      ExecStats stat1 = (ExecStats) s1;
      ExecStats stat2 = (ExecStats) s2;
      return stat2.catchCount - stat1.catchCount;
    }
  }

  private static final class ThrowOrdering extends Ordering {
    private ThrowOrdering() {
    }

    public int compare(Object s1, Object s2) {
      ExecStats stat1 = (ExecStats) s1;
      ExecStats stat2 = (ExecStats) s2;
      return stat2.throwCount - stat1.throwCount;
    }
  }

  private static final class AverageTimeOrdering extends Ordering {
    private AverageTimeOrdering() {
    }

    public int compare(Object s1, Object s2) {
      ExecStats stat1 = (ExecStats) s1;
      ExecStats stat2 = (ExecStats) s2;
      // The millisecond difference is scaled by 100000 so that small gaps survive the int cast.
      // For example, 0.5 ms against 0.2 ms gives 30000.
      return (int) (100000.0 * (stat2.avgTimeMs() - stat1.avgTimeMs()));
    }
  }

  private static final class MaxTimeOrdering extends Ordering {
    private MaxTimeOrdering() {
    }

    public int compare(Object s1, Object s2) {
      ExecStats stat1 = (ExecStats) s1;
      ExecStats stat2 = (ExecStats) s2;
      // Same scaling as AverageTimeOrdering, applied to the longest single call.
      return (int) (100000.0 * (stat2.maxTimeMs() - stat1.maxTimeMs()));
    }
  }

  /**
   * Tallies for one class from one heap walk: objects, arrays, array elements and bytes. Optional
   * child entries share the class and carry a field name, so bytes can be traced to the field they
   * were reached through.
   */
  static final class HeapStats {
    final Class forClass;

    final String forField;

    long objects;

    long arrays;

    long elements;

    long heapSize;

    HeapStats[] fields;

    HeapStats(Class clazz) {
      forClass = clazz;
      forField = null;
    }

    private HeapStats(Class clazz, String fieldName) {
      forClass = clazz;
      forField = fieldName;
    }

    /**
     * Entries are packed from index 0 without gaps, so the first null slot means the name is
     * absent and is filled with a new child. For example, a ninth distinct name grows the array
     * from 8 to 16 and lands at index 8. A null name returns null, so the tally goes to the class
     * total only.
     */
    private HeapStats forField(String fieldName) {
      if (fieldName == null) {
        return null;
      }
      if (fields == null) {
        fields = new HeapStats[8];
      }
      for (int i = 0; i < fields.length; i++) {
        HeapStats f = fields[i];
        if (f == null) {
          fields[i] = new HeapStats(forClass, fieldName);
          return fields[i];
        }
        if (fieldName.equals(f.forField)) {
          return f;
        }
      }
      int next = fields.length;
      HeapStats[] newFields = new HeapStats[fields.length + 8];
      System.arraycopy(fields, 0, newFields, 0, fields.length);
      fields = newFields;
      fields[next] = new HeapStats(forClass, fieldName);
      return fields[next];
    }

    /**
     * Each adder updates the class total and, when a field name is given, that field's child entry
     * too.
     */
    void addObject(String fieldName) {
      objects++;
      HeapStats fieldStats = forField(fieldName);
      if (fieldStats != null) {
        fieldStats.objects++;
      }
    }

    void addArray(String fieldName) {
      arrays++;
      HeapStats fieldStats = forField(fieldName);
      if (fieldStats != null) {
        fieldStats.arrays++;
      }
    }

    void addElements(String fieldName, int length) {
      elements += length;
      HeapStats fieldStats = forField(fieldName);
      if (fieldStats != null) {
        fieldStats.elements += length;
      }
    }

    void addHeapSize(String fieldName, long size) {
      heapSize += size;
      HeapStats fieldStats = forField(fieldName);
      if (fieldStats != null) {
        fieldStats.heapSize += size;
      }
    }

    /**
     * Percentage of the given total bytes: 2048 of 8192 gives 25.0.
     */
    double sizeFrequency(double printedSize) {
      return heapSize / printedSize * 100.0;
    }

    String getDescription() {
      // Shortened dotted class name, for example "valvirel.core.env.X" becomes "r.c.env.X".
      return shortenOurPackageNames(forClass.getName());
    }
  }

  /**
   * Instance registered as the class transformer; its report fields are unused.
   */
  private BuiltInProfiler() {
    checkConfigured();
    reportPeriodInMS = 0;
    reportSize = 0;
  }

  public BuiltInProfiler(int periodInSeconds, int sizeInRows) {
    checkConfigured();
    if (periodInSeconds <= 0) {
      throw new IllegalArgumentException("Reporting period must be >0 seconds");
    }
    // The period is converted to milliseconds, so 30 becomes 30000.
    reportPeriodInMS = periodInSeconds * 1000;
    reportSize = sizeInRows;
  }

  public BuiltInProfiler(int sizeInRows) {
    checkConfigured();
    reportPeriodInMS = 0;
    reportSize = sizeInRows;
  }

  /**
   * Every constructor throws until configure has allocated the stats array.
   */
  private static void checkConfigured() {
    if (stats == null) {
      throw new UnsupportedOperationException("com.waratek.BuiltInProfiler has not been configured");
    }
  }

  /**
   * Entry point for the shutdown hook and the periodic thread. Failures are printed wrapped in
   * AssertionError rather than propagated.
   */
  public void run() {
    try {
      if (reportPeriodInMS > 0) {
        runProfilerLoop();
      } else {
        runProfilerOnce();
      }
    } catch (Exception failed) {
      new AssertionError(failed).printStackTrace();
    }
  }

  /**
   * Uses the array capacity as the row limit, so every method with activity is listed. Like any
   * Report, it also resets the counters. It does nothing before configure.
   */
  public static void showNow() {
    if (stats != null) {
      new Report().print(stats.length);
    }
  }

  private void runProfilerOnce() {
    new Report().print(reportSize);
  }

  /**
   * Between reports it wakes every second and prunes cleared weak references. Interrupts are
   * ignored, and the loop never ends; it relies on its thread being a daemon.
   */
  private void runProfilerLoop() {
    while (true) {
      long nextProfileTime = System.currentTimeMillis() + reportPeriodInMS;
      do {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        new ReferenceWalker().gc();
      } while (System.currentTimeMillis() < nextProfileTime);
      runProfilerOnce();
    }
  }

  /**
   * Detaches the whole reference list under STATS_LOCK when constructed, so new registrations
   * start an empty list. next() yields the referents of live entries, relinking them into a chain
   * and dropping cleared ones; at the end the chain is spliced back in front of entries registered
   * meanwhile. A walk that is not run until next() returns null leaves the detached references out
   * of the list.
   */
  static final class ReferenceWalker {
    ValvirelReference firstLiveRef;

    ValvirelReference lastLiveRef;

    ValvirelReference current;

    boolean reinjected;

    public ReferenceWalker() {
      synchronized (STATS_LOCK) {
        current = liveValvirelRefs;
        liveValvirelRefs = null;
      }
    }

    /**
     * Finishes the walk first, so the result covers the whole list.
     */
    public ValvirelReference getFirstLiveRef() {
      if (current != null) {
        gc();
      }
      return firstLiveRef;
    }

    public ValvirelReference getLastLiveRef() {
      if (current != null) {
        gc();
      }
      return lastLiveRef;
    }

    public void gc() {
      while (next() != null) ;
    }

    /**
     * For the list A (live), B (cleared), C (live): the first call returns A's referent and sets
     * first and last to A. The second skips B, sets A.next to C and returns C's referent. The
     * third reaches the end, sets C.next to the current head, makes A the head and returns null.
     */
    public Object next() {
      while (current != null) {
        Object ref = current.get();
        if (ref == null) {
          current = current.next;
          continue;
        }
        if (firstLiveRef == null) {
          firstLiveRef = current;
        }
        if (lastLiveRef != null) {
          lastLiveRef.next = current;
        }
        lastLiveRef = current;
        current = current.next;
        return ref;
      }
      // put the surviving references back in front of any registered meanwhile
      if (!reinjected && firstLiveRef != null) {
        synchronized (STATS_LOCK) {
          lastLiveRef.next = liveValvirelRefs;
          liveValvirelRefs = firstLiveRef;
        }
        reinjected = true;
      }
      return null;
    }
  }

  /**
   * Converts dotted names to the slash form in which transform receives class names.
   */
  private static String normalizeJavaName(String name) {
    return name.replace('.', '/');
  }

  private static boolean isAgentClass(String className) {
    return (className.startsWith("valvirel/") || className.startsWith("renlera/"));
  }

  /**
   * Leaves a class unchanged (returns null) when the trampoline is not ready, the name or bytes
   * are missing, the class is being redefined, it is the trampoline itself, the loader rule
   * rejects it, or the exclude or include prefixes rule it out. Otherwise it rewrites the class
   * with ASM. Any failure is logged, and the original bytes are kept.
   */
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] buffer) {
    if (!isTrampolineReady()) {
      return null;
    }
    if (className == null || classBeingRedefined != null || buffer == null) {
      return null;
    }
    if (className.startsWith("valvirel/core/trampolines/ProfilerTrampoline")) {
      return null;
    }
    // When this class is bootstrap-loaded, classes from a non-null loader and agent classes
    // proceed, while bootstrap non-agent classes are skipped. When it has a loader, only agent
    // classes proceed. The empty branches mean "continue".
    if (getClass().getClassLoader() == null) {
      if (loader != null || isAgentClass(className)) {
      } else {
        return null;
      }
    } else if (isAgentClass(className)) {
    } else {
      return null;
    }
    // Excludes are checked first, so a class matching both lists is skipped.
    if (excludeList != null) {
      for (String exclude : excludeList) {
        if (className.startsWith(exclude)) {
          return null;
        }
      }
    }
    if (includeList != null) {
      boolean profile = false;
      for (String include : includeList) {
        if (className.startsWith(include)) {
          profile = true;
          break;
        }
      }
      if (!profile) {
        return null;
      }
    }
    try {
      // MaxsReader gets the raw bytes so each method's original max stack and locals are known
      // before its visitor runs. EXPAND_FRAMES makes visitFrame receive full frames, which
      // MethodTransformer.visitFrame relies on.
      ClassReader reader = new ClassReader(buffer, 0, buffer.length);
      ClassWriter writer = new ClassWriter(reader, 589824);
      ClassTransformer transformer = new ClassTransformer(writer, new MaxsReader(buffer));
      reader.accept(transformer, ClassReader.EXPAND_FRAMES);
      return writer.toByteArray();
    } catch (Throwable failed) {
      System.err.println(AGENT_NAME + " error (" + BuiltInProfiler.class.getSimpleName() + "): transform failed for '" + className + '\'');
      failed.printStackTrace();
      return null;
    }
  }

  /**
   * Weak reference that adds itself to the head of liveValvirelRefs under STATS_LOCK when
   * constructed, so creating one is registering it. It does not keep its object alive.
   */
  static final class ValvirelReference extends WeakReference {
    private ValvirelReference next;

    ValvirelReference(Object repObject) {
      super(repObject);
      synchronized (STATS_LOCK) {
        next = liveValvirelRefs;
        liveValvirelRefs = this;
      }
    }
  }

  /**
   * Numbers methods in the order ASM visits them. This is the order of the class file's methods
   * table, which MaxsReader indexes the same way, so method n gets the max values from the nth
   * Code attribute.
   */
  static final class ClassTransformer extends ClassVisitor {
    private final MaxsReader maxs;

    private int majorVersion;

    private String className;

    private int nextMethod;

    ClassTransformer(ClassVisitor visitor, MaxsReader maxs) {
      super(Opcodes.ASM9, visitor);
      this.maxs = maxs;
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      className = name;
      // ASM packs the minor version into the high 16 bits; the char cast keeps the major version
      // in the low 16.
      majorVersion = (char) version;
      super.visit(version, access, name, signature, superName, interfaces);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      // The delegate's visitor is obtained first and then wrapped, so injected code flows on to
      // the ClassWriter.
      MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
      int thisMethod = nextMethod++;
      if ((access & ACC_NATIVE) == 0 || (access & ACC_ABSTRACT) == 0) {
        visitor = new MethodTransformer(visitor, className, majorVersion, access, name, desc, maxs.getMaxStack(thisMethod), maxs.getMaxLocals(thisMethod));
      }
      return visitor;
    }
  }

  /**
   * Adds a long local at index maxLocals, the original local count, holding the entry time from
   * time(). Every return reports exit with that time, and each non-constructor body is wrapped in
   * a catch-all that reports error and rethrows. Each instance registers its own ExecStats at
   * transform time, and its slot is pushed as an int constant before every hook call.
   */
  static final class MethodTransformer extends MethodVisitor {
    private final String realClassName;

    private final ExecStats stats;

    private final int majorVersion;

    private final int accessFlags;

    private final int maxStack;

    private final int maxLocals;

    private final boolean staticMethod;

    private Label startLabel;

    private Label endLabel;

    private Label errorLabel;

    private HashSet<Label> catchLabels;

    private Label pendingCatchLabel;

    public MethodTransformer(MethodVisitor visitor, String cname, int mjrVer, int accessFlags, String mname, String desc, int stack, int locals) {
      super(Opcodes.ASM9, visitor);
      realClassName = cname;
      stats = new ExecStats(cname, mname, desc);
      majorVersion = mjrVer;
      this.accessFlags = accessFlags;
      maxStack = stack;
      maxLocals = locals;
      staticMethod = (accessFlags & Opcodes.ACC_STATIC) != 0;
    }

    /**
     * Local variable debug entries are dropped, so the rewritten methods carry no local variable
     * table.
     */
    public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
    }

    /**
     * After NEW or ANEWARRAY the new reference stays on the stack and newed only consumes the
     * pushed int. Primitive NEWARRAY arrives through visitIntInsn, which is not overridden, so it
     * is not counted.
     */
    public void visitTypeInsn(int opcode, String type) {
      super.visitTypeInsn(opcode, type);
      if (opcode == NEW || opcode == ANEWARRAY) {
        super.visitLdcInsn(stats.slot);
        super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "newed", "(I)V", false);
      }
    }

    /**
     * A multi-dimensional allocation counts as one.
     */
    public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
      super.visitMultiANewArrayInsn(descriptor, numDimensions);
      super.visitLdcInsn(stats.slot);
      super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "newed", "(I)V", false);
    }

    /**
     * For example, a method with maxLocals 3 stores its start time in slots 3 and 4, since a long
     * takes two; visitMaxs adds those 2 locals. startLabel marks where the catch-all range added
     * in visitEnd begins.
     */
    public void visitCode() {
      super.visitCode();
      // the entry time is kept in an extra long local just past the method's own locals
      super.visitLdcInsn(stats.slot);
      super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "time", "(I)J", false);
      super.visitVarInsn(LSTORE, maxLocals);
      if ((accessFlags & ACC_SYNCHRONIZED) != 0) {
        super.visitLdcInsn(stats.slot);
        super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "sync", "(I)V", false);
      }
      startLabel = new Label();
      endLabel = new Label();
      errorLabel = new Label();
      super.visitLabel(startLabel);
    }

    /**
     * Handler labels are recorded so visitLabel can tell where a handler starts. The catch-all
     * added in visitEnd goes through super and is never recorded.
     */
    public void visitTryCatchBlock(Label start, Label end, Label catchLabel, String catchType) {
      super.visitTryCatchBlock(start, end, catchLabel, catchType);
      if (catchLabels == null) {
        catchLabels = new HashSet<Label>();
      }
      catchLabels.add(catchLabel);
    }

    /**
     * Each handler label is removed once matched. Older class files get the caught call right
     * after the label, while newer ones defer it to the next visitFrame.
     */
    public void visitLabel(Label label) {
      super.visitLabel(label);
      if (catchLabels != null && catchLabels.remove(label)) {
        // with stack map frames the profiling call must follow the handler's frame
        if (majorVersion >= V1_7) {
          pendingCatchLabel = label;
        } else {
          injectCatchProfile();
        }
      }
    }

    /**
     * At a handler the caught exception is on the stack; caught consumes only the pushed int and
     * leaves it in place.
     */
    private void injectCatchProfile() {
      super.visitLdcInsn(stats.slot);
      super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "caught", "(I)V", false);
    }

    public void visitInsn(int opcode) {
      // IRETURN through RETURN covers every typed return. The return value stays below the pushed
      // slot and start time, which exit consumes.
      if (opcode >= IRETURN && opcode <= RETURN) {
        super.visitLdcInsn(stats.slot);
        super.visitVarInsn(LLOAD, maxLocals);
        super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "exit", "(IJ)V", false);
        // In constructors under heap profiling, this is registered at each return, after the
        // superclass constructor has run.
        if (heapProfilingEnabled && stats.methodName.equals("<init>")) {
          super.visitVarInsn(ALOAD, 0);
          super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "newRef", "(Ljava/lang/Object;)V", false);
        }
      } else if (opcode == ATHROW) {
        super.visitLdcInsn(stats.slot);
        super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "athrow", "(I)V", false);
      } else if (opcode == MONITORENTER) {
        super.visitLdcInsn(stats.slot);
        super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "sync", "(I)V", false);
      }
      super.visitInsn(opcode);
    }

    /**
     * For class version 1.7 and later, every frame gets LONG at index maxLocals so the verifier
     * accepts the start-time local; frames of older classes are not passed on. A deferred catch
     * hook is emitted right after the handler's frame.
     */
    public void visitFrame(int type, int nLocals, Object[] locals, int nStack, Object[] stack) {
      if (majorVersion >= V1_7) {
        Object[] newLocals = decompressLocals(locals, nLocals);
        newLocals[maxLocals] = Opcodes.LONG;
        int newLocalsCount = compressLocals(newLocals);
        super.visitFrame(type, newLocalsCount, newLocals, nStack, stack);
        if (pendingCatchLabel != null) {
          injectCatchProfile();
          pendingCatchLabel = null;
        }
      }
    }

    /**
     * Packs a slot layout back into ASM's form: the slot after a long or double is skipped, and
     * empty slots become TOP. For example, a single local with maxLocals 3 becomes [X, TOP, TOP,
     * LONG], count 4.
     */
    private int compressLocals(Object[] locals) {
      int writeIndex = 0;
      for (int readIndex = 0; readIndex < locals.length; readIndex++) {
        Object local = locals[readIndex];
        if (local == Opcodes.LONG || local == Opcodes.DOUBLE) {
          readIndex++;
        }
        locals[writeIndex++] = (local != null ? local : Opcodes.TOP);
      }
      return writeIndex;
    }

    /**
     * ASM lists a long or double as one entry; this spreads them over two slots with a null after
     * each. The array is sized maxLocals + 2 to hold the added long. For example, [I, J, Object]
     * becomes [I, J, null, Object].
     */
    private Object[] decompressLocals(Object[] locals, int nLocals) {
      Object[] decompressed = new Object[maxLocals + 2];
      int writeIndex = 0;
      for (int readIndex = 0; readIndex < nLocals; readIndex++) {
        Object local = locals[readIndex];
        decompressed[writeIndex++] = local;
        if (local == Opcodes.LONG || local == Opcodes.DOUBLE) {
          writeIndex++;
        }
      }
      return decompressed;
    }

    /**
     * Native and abstract methods have no body to wrap, and constructors get no catch-all; both
     * end without an error handler.
     */
    public void visitEnd() {
      if ((accessFlags & Opcodes.ACC_NATIVE) != 0 || (accessFlags & Opcodes.ACC_ABSTRACT) != 0) {
        super.visitEnd();
        return;
      }
      if (stats.methodName.equals("<init>")) {
        super.visitEnd();
        return;
      }
      // wrap the whole body in a handler that records the error exit and rethrows
      super.visitTryCatchBlock(startLabel, endLabel, errorLabel, null);
      super.visitLabel(endLabel);
      super.visitLabel(errorLabel);
      if (majorVersion >= V1_7) {
        // The handler frame lists this (for instance methods), the parameters, TOP up to maxLocals
        // and then the start-time LONG, with a single Throwable on the stack.
        ArrayList frame = new ArrayList();
        if (!staticMethod) {
          frame.add(stats.methodName.equals("<init>") ? (Object) Opcodes.UNINITIALIZED_THIS : realClassName);
        }
        int stored = storeDescriptor(frame, stats.methodDesc);
        for (; stored < maxLocals; stored++) {
          frame.add(Opcodes.TOP);
        }
        frame.add(Opcodes.LONG);
        super.visitFrame(Opcodes.F_NEW, frame.size(), frame.toArray(), 1, new Object[]{"java/lang/Throwable"});
      }
      super.visitLdcInsn(stats.slot);
      super.visitVarInsn(LLOAD, maxLocals);
      super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "error", "(IJ)V", false);
      super.visitInsn(ATHROW);
      super.visitEnd();
    }

    /**
     * Reserves 6 extra stack slots for the injected pushes and 2 extra locals for the start time.
     */
    public void visitMaxs(int stack, int locals) {
      super.visitMaxs(stack + 6, locals + 2);
    }

    /**
     * Appends the verifier type of each parameter to the frame list and returns the next local
     * index, counting 2 for long and double. For example, a static "(IJLjava/lang/String;)V" adds
     * INTEGER, LONG and "java/lang/String" and returns 4.
     */
    private int storeDescriptor(ArrayList locals, String descriptor) {
      int offset = 1;
      int nextLocal = staticMethod ? 0 : 1;
      while (true) {
        Object type;
        switch (descriptor.charAt(offset)) {
          case ')':
            return nextLocal;
          case 'B':
          case 'C':
          case 'I':
            type = Integer.valueOf(Opcodes.INTEGER);
            break;
          case 'S':
          case 'Z':
            type = Integer.valueOf(Opcodes.INTEGER);
            break;
          case 'F':
            type = Integer.valueOf(Opcodes.FLOAT);
            break;
          case 'D':
            type = Integer.valueOf(Opcodes.DOUBLE);
            nextLocal++;
            break;
          case 'J':
            type = Integer.valueOf(Opcodes.LONG);
            nextLocal++;
            break;
          case 'L':
            offset++;
            // Reads the internal name up to ';', leaving offset on the ';' so the increment below
            // moves past it.
            type = descriptor.substring(offset, offset = descriptor.indexOf(';', offset));
            break;
          case '[':
            // Takes all '[' dimensions plus the element type, giving "[[I" for int[][] and
            // "[Ljava/lang/String;" including the ';'.
            int typeOffset = offset;
            do {
              typeOffset++;
            } while (descriptor.charAt(typeOffset) == '[');
            type = descriptor.substring(offset, (offset =
                    (descriptor.charAt(typeOffset) != 'L' ? typeOffset :
                            descriptor.indexOf(';', typeOffset))) + 1);
            break;
          default:
            throw new ClassFormatError();
        }
        locals.add(type);
        offset++;
        nextLocal++;
      }
    }
  }

  /**
   * Reads the raw class file to find each method's max_stack and max_locals from its Code
   * attribute, packed as stack << 16 | locals. It walks the constant pool first so attribute names
   * can be resolved. Methods without a Code attribute keep 0.
   */
  static final class MaxsReader {
    private static final int CONSTANT_Class = 7;

    private static final int CONSTANT_Fieldref = 9;

    private static final int CONSTANT_Methodref = 10;

    private static final int CONSTANT_InterfaceMethodref = 11;

    private static final int CONSTANT_String = 8;

    private static final int CONSTANT_Integer = 3;

    private static final int CONSTANT_Float = 4;

    private static final int CONSTANT_Long = 5;

    private static final int CONSTANT_Double = 6;

    private static final int CONSTANT_NameAndType = 12;

    private static final int CONSTANT_Utf8 = 1;

    private static final int CONSTANT_MethodHandle = 15;

    private static final int CONSTANT_MethodType = 16;

    private static final int CONSTANT_InvokeDynamic = 18;

    private byte[] classFile;

    private int constantPoolCount;

    private int[] items;

    private int accessFlagsIndex;

    private int[] maxs;

    MaxsReader(byte[] buffer) {
      classFile = buffer;
    }

    /**
     * The high 16 bits of the packed value hold max_stack.
     */
    int getMaxStack(int methodNumber) {
      readMaxs();
      return maxs[methodNumber] >> 16;
    }

    int getMaxLocals(int methodNumber) {
      readMaxs();
      return maxs[methodNumber] & 0xFFFF;
    }

    /**
     * Parses lazily on the first request and only once per class file.
     */
    private void readMaxs() {
      if (maxs != null) {
        return;
      }
      int index = 0;
      // The constant pool count sits at byte 8, after the 4-byte magic and the 2-byte minor and
      // major versions; entries start at byte 10.
      constantPoolCount = readShort(index + 8);
      items = new int[constantPoolCount];
      index += 10;
      for (int item = 1; item < constantPoolCount; item++) {
        // Records the offset just past each entry's tag byte, where a Utf8 length begins.
        items[item] = index + 1;
        int size;
        switch (classFile[index]) {
          case CONSTANT_Utf8:
            // A Utf8 entry is the tag, a 2-byte length and that many bytes.
            size = 3 + readShort(index + 1);
            break;
          case CONSTANT_Integer:
          case CONSTANT_Float:
          case CONSTANT_Fieldref:
          case CONSTANT_Methodref:
          case CONSTANT_InterfaceMethodref:
          case CONSTANT_NameAndType:
          case CONSTANT_InvokeDynamic:
          case 17: // CONSTANT_Dynamic
            size = 5;
            break;
          case CONSTANT_Long:
          case CONSTANT_Double:
            // Long and Double occupy two pool indices, so the next index is skipped.
            size = 9;
            item++;
            break;
          case CONSTANT_MethodHandle:
            // A MethodHandle entry is the tag, a kind byte and a 2-byte reference.
            size = 4;
            break;
          default:
            // Remaining tags, such as Class, String and MethodType, carry a 2-byte payload.
            size = 3;
            break;
        }
        index += size;
      }
      accessFlagsIndex = index;
      index = skipInterfacesAndFields();
      int methodCount = readShort(index);
      maxs = new int[methodCount];
      index += 2;
      for (int method = 0; method < methodCount; method++) {
        // A method entry has access, name, descriptor and attribute count, 2 bytes each, so the
        // count is at offset 6 and attributes start at offset 8.
        int attrCount = readShort(index + 6);
        index += 8;
        for (int attr = 0; attr < attrCount; attr++) {
          String attrName = getUTF8Constant(readShort(index));
          if (attrName.equals("Code")) {
            // In a Code attribute, max_stack follows the 2-byte name and 4-byte length at offset
            // 6, and max_locals comes at offset 8.
            maxs[method] = (readShort(index + 6) << 16) | readShort(index + 8);
          }
          int attrLength = readInt(index + 2);
          index += 6 + attrLength;
        }
      }
    }

    private String getUTF8Constant(int constantPoolItem) {
      int nameIndex = items[constantPoolItem];
      // The bytes are decoded with the default charset, which suffices for matching the attribute
      // name "Code".
      return new String(classFile, nameIndex + 2, readShort(nameIndex));
    }

    private int skipInterfacesAndFields() {
      // Skips access flags, this class and super class, then the interface count and 2 bytes per
      // interface; each field is 6 bytes followed by its attributes.
      int index = accessFlagsIndex + 6;
      index += 2 + readShort(index) * 2;
      int fieldCount = readShort(index);
      index += 2;
      for (int field = 0; field < fieldCount; field++) {
        index = skipAttributes(index + 6);
      }
      return index;
    }

    /**
     * Each attribute is a 6-byte header plus its declared length.
     */
    private int skipAttributes(int attributeIndex) {
      int index = attributeIndex;
      int attrCount = readShort(attributeIndex);
      index += 2;
      for (int attr = 0; attr < attrCount; attr++) {
        int attrLength = readInt(index + 2);
        index += 6 + attrLength;
      }
      return index;
    }

    private int readShort(int index) {
      // Big-endian unsigned 16-bit read.
      return ((classFile[index] & 0xFF) << 8) | (classFile[index + 1] & 0xFF);
    }

    /**
     * Big-endian 32-bit read.
     */
    private int readInt(int index) {
      return ((classFile[index] & 0xFF) << 24) | ((classFile[index + 1] & 0xFF) << 16) | ((classFile[index + 2] & 0xFF) << 8) | (classFile[index + 3] & 0xFF);
    }
  }

  /**
   * One printed report. It sorts and sums the exec snapshot, runs a heap walk and collects thread
   * stacks into an in-memory stream, then writes the result to the log.
   */
  static final class Report {
    private ByteArrayOutputStream buffer;

    private PrintStream stream;

    private final long reportTime = System.currentTimeMillis();

    /**
     * Number of slots in the snapshot, taken together with the array so both describe the same
     * moment.
     */
    private final int lastStatsCount;

    private final BuiltInProfiler.ExecStats[] lastStats;

    /**
     * The printed sums cover only the rows within the row limit, and the totals cover every method
     * that ran; the TOTALS row shows the printed share as a percentage.
     */
    private double printedExit;

    private double printedError;

    private double printedThrow;

    private double printedCatch;

    private double printedSync;

    private double printedNew;

    private double printedTime;

    private double printedAvg;

    private double printedMax;

    private int totalStats;

    private long totalExit;

    private long totalError;

    private long totalThrow;

    private long totalCatch;

    private long totalSync;

    private long totalNew;

    private long totalTime;

    private long totalAvg;

    private long totalMax;

    /**
     * Under STATS_LOCK it keeps the current array for reading and installs a new one of the same
     * length holding zeroed copies with unchanged slots, so instrumented code keeps indexing valid
     * entries while this report reads the old ones.
     */
    Report() {
      synchronized (STATS_LOCK) {
        lastStatsCount = nextStats;
        lastStats = stats;
        BuiltInProfiler.ExecStats[] newStats = new BuiltInProfiler.ExecStats[lastStats.length];
        for (int i = 0; i < lastStatsCount; i++) {
          newStats[i] = lastStats[i].reset();
        }
        stats = newStats;
      }
    }

    private void printExecRowHeader(String rank, String exit, String error, String throwes, String catches, String sync, String newed, String time, String rel, String max, String method) {
      stream.printf("  %4.4s %9.9s %6.6s %6.6s %6.6s %6.6s %6.6s %7.7s %6.6s %6.6s %s%n", rank, exit, error, throwes, catches, sync, newed, time, rel, max, method);
    }

    private void printExecRowData(int rank, long exit, long error, long throwes, long catches, long sync, long newed, long time, double rel, double max, String method) {
      stream.printf("  %4.4s %9.9s %6.6s %6.6s %6.6s %6.6s %6.6s %7.7s %6.2f %6.2f %s%n", rank, exit, error, throwes, catches, sync, newed, time, rel, max, method);
    }

    private void printExecRowBreak() {
      printExecRowHeader("---------", "---------", "---------", "---------", "---------", "---------", "---------", "---------", "---------", "---------", "------");
    }

    /**
     * The report is built in memory and then written to the log in one call; an IOException from
     * that write is ignored. A heap walk failure is printed so the thread section still appears.
     */
    void print(int reportSize) {
      buffer = new ByteArrayOutputStream();
      stream = new PrintStream(buffer);
      if (execProfilingEnabled) {
        printExecStats(reportSize);
      }
      if (heapProfilingEnabled) {
        try {
          printHeapStats(reportSize);
        } catch (Throwable error) {
          new AssertionError(error).printStackTrace();
        }
      }
      if (stackProfilingEnabled) {
        printThreadStats();
      }
      try {
        log.write(buffer.toByteArray());
      } catch (IOException e) {
      }
      buffer = null;
      stream = null;
    }

    /**
     * ThreadMXBean dumps are tried only for +threadinfo. Thread.getAllStackTraces is used when
     * they were not requested or yielded no threads, and the header names which source was used.
     */
    private void printThreadStats() {
      int threadCount = 0;
      long scanTime = System.currentTimeMillis();
      StringBuilder stacks = new StringBuilder();
      boolean gotAllStackTraces = false;
      if (tryDumpAllThreads) {
        threadCount = tryDumpAllThreads(stacks);
      }
      if (threadCount == 0) {
        threadCount = getAllStackTraces(stacks);
        gotAllStackTraces = true;
      }
      scanTime = System.currentTimeMillis() - scanTime;
      String type = gotAllStackTraces ? "Threads" : "ThreadInfos";
      stream.printf("[" + BuiltInProfiler.class.getSimpleName() + "(" + type + ")=%s for %s threads (scanned in %sms) @%.2f seconds (%s)]%n", COMMMAND, threadCount, scanTime, ((double) (reportTime - PROFILING_EPOCH)) / 1000, hourMinSecondFormat.format(new Date(reportTime)));
      stream.print(stacks.toString());
    }

    /**
     * Threads are numbered from 1 with name, id and state, followed by their frames.
     */
    private int getAllStackTraces(StringBuilder stacks) {
      Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
      Iterator<Thread> iterator = all.keySet().iterator();
      int count = 0;
      while (iterator.hasNext()) {
        Thread thread = iterator.next();
        stacks.append("THREAD ").append(count + 1).append(" \"");
        stacks.append(thread.getName()).append('\"');
        stacks.append(" Id=").append(thread.getId());
        stacks.append(" ").append(thread.getState()).append("\n");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        TraceExceptions.writeStackTrace(new PrintStream(bout), all.get(thread));
        stacks.append(new String(bout.toByteArray()));
        count++;
      }
      return all.size();
    }

    /**
     * Calls dumpAllThreads through reflection on the platform ThreadMXBean. Any failure clears
     * partial text and returns 0, which makes the caller fall back to Thread.getAllStackTraces.
     */
    private int tryDumpAllThreads(StringBuilder stacks) {
      try {
        Method dumpAllThreads = ThreadMXBean.class.getMethod("dumpAllThreads", new Class[]{Boolean.TYPE, Boolean.TYPE});
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        ThreadInfo[] infos;
        try {
          infos = (ThreadInfo[]) dumpAllThreads.invoke(bean, Boolean.TRUE, Boolean.TRUE);
        } catch (UnsupportedOperationException fail1) {
          try {
            infos = (ThreadInfo[]) dumpAllThreads.invoke(bean, Boolean.FALSE, Boolean.TRUE);
          } catch (UnsupportedOperationException fail2) {
            try {
              infos = (ThreadInfo[]) dumpAllThreads.invoke(bean, Boolean.TRUE, Boolean.FALSE);
            } catch (UnsupportedOperationException fail3) {
              infos = (ThreadInfo[]) dumpAllThreads.invoke(bean, Boolean.FALSE, Boolean.FALSE);
            }
          }
        }
        for (int i = 0; i < infos.length; i++) {
          ThreadInfo next = infos[i];
          stacks.append("THREAD ").append(i + 1).append(" ").append(next.toString());
        }
        return infos.length;
      } catch (Throwable ignore) {
        stacks.setLength(0);
        return 0;
      }
    }

    /**
     * Sorts the snapshot with execOrdering and sums only methods that completed at least once.
     * Ranks are positions in the sorted array, so a method that never ran leaves a gap in the
     * numbering. The header's method count includes methods that never ran.
     */
    private void printExecStats(int reportSize) {
      long scanTime = System.currentTimeMillis();
      Arrays.sort(lastStats, 0, lastStatsCount, execOrdering);
      scanTime = System.currentTimeMillis() - scanTime;
      for (int i = 0; i < lastStatsCount; i++) {
        BuiltInProfiler.ExecStats statsObj = lastStats[i];
        if (statsObj.execCount() > 0) {
          totalStats++;
          totalExit += statsObj.exitCount;
          totalError += statsObj.errorCount;
          totalThrow += statsObj.throwCount;
          totalCatch += statsObj.catchCount;
          totalSync += statsObj.syncCount;
          totalNew += statsObj.newedCount;
          totalTime += statsObj.execTimeNs;
          totalAvg += statsObj.avgTimeMs();
          totalMax += statsObj.maxTimeMs();
          if (i < reportSize) {
            printedExit += statsObj.exitCount;
            printedError += statsObj.errorCount;
            printedThrow += statsObj.throwCount;
            printedCatch += statsObj.catchCount;
            printedSync += statsObj.syncCount;
            printedNew += statsObj.newedCount;
            printedTime += statsObj.execTimeNs;
            printedAvg += statsObj.avgTimeMs();
            printedMax += statsObj.maxTimeMs();
          }
        }
      }
      stream.printf("[" + BuiltInProfiler.class.getSimpleName() + "(Exec)=%s for %s methods (scanned in %sms) @%.2f seconds (%s)]%n", COMMMAND, lastStatsCount, scanTime, ((double) (reportTime - PROFILING_EPOCH)) / 1000, hourMinSecondFormat.format(new Date(reportTime)));
      printExecRowHeader("RANK", "EXIT", "ERROR", "THROW", "CATCH", "SYNC", "NEW", "TIME ms", "AVG ms", "MAX ms", "METHOD");
      int printedStats = 0;
      while (printedStats < reportSize && printedStats < lastStatsCount) {
        BuiltInProfiler.ExecStats statsObj = lastStats[printedStats++];
        if (statsObj.execCount() > 0) {
          // Average and maximum are capped at 999.99 ms so they fit the column.
          printExecRowData(printedStats, statsObj.exitCount(), statsObj.errorCount(), statsObj.throwCount(), statsObj.catchCount(), statsObj.syncCount(), statsObj.newCount(), statsObj.execTimeMs(), Math.min(statsObj.avgTimeMs(), 999.99),
                  Math.min(statsObj.maxTimeMs(), 999.99), statsObj.getDescription());
        }
      }
      printExecRowBreak();
      printExecRowHeader(String.valueOf(totalStats), String.format("%.1f%%", 100.0 * (printedExit / totalExit)), String.format("%.1f%%", 100.0 * (printedError / totalError)), String.format("%.1f%%", 100.0 * (printedThrow / totalThrow)), String.format("%.1f%%", 100.0 * (printedCatch / totalCatch)),
              String.format("%.1f%%", 100.0 * (printedSync / totalSync)), String.format("%.1f%%", 100.0 * (printedNew / totalNew)), String.valueOf((int) (printedTime / 1000000.0)), String.format("%.1f%%", printedAvg / 1000000.0), String.format(
                      "%.1f%%", printedMax / 1000000.0), "TOTALS");
      printExecRowBreak();
    }

    private void printHeapRowHeader(String rank, String objects, String arrays, String elements, String size, String freq, String method) {
      stream.printf("  %4.4s %9.9s %9.9s %9.9s %9.9s %6.6s %s%n", rank, objects, arrays, elements, size, freq, method);
    }

    private void printHeapRowData(int rank, long objects, long arrays, long elements, long size, double freq, String method) {
      // A negative rank prints "|", marking a per-field child row under its class.
      stream.printf("  %4.4s %9.9s %9.9s %9.9s %9.9s %5.2f%% %s%n", rank >= 0 ? String.valueOf(rank) : "|", objects, arrays, elements, size, freq, method);
    }

    private void printHeapRowBreak() {
      printHeapRowHeader("---------", "---------", "---------", "---------", "---------", "---------", "------");
    }

    /**
     * Totals cover every class found, while the printed sums cover the first entries within the
     * row limit that pass the prefix filters. Verbose mode lists each class's field children after
     * it, using " |-- " when another child follows and " `-- " for the last one.
     */
    private void printHeapStats(int reportSize) throws Exception {
      HeapWalker walker = new HeapWalker();
      BuiltInProfiler.HeapStats[] finalStats = walker.getHeapStats();
      double printedObjects = 0.0D;
      double printedArrays = 0.0D;
      double printedElements = 0.0D;
      double printedSize = 0.0D;
      long totalObjects = 0L;
      long totalArrays = 0L;
      long totalElements = 0L;
      long totalSize = 0L;
      for (int i = 0; i < finalStats.length; i++) {
        BuiltInProfiler.HeapStats stats = finalStats[i];
        totalObjects += stats.objects;
        totalArrays += stats.arrays;
        totalElements += stats.elements;
        totalSize += stats.heapSize;
        if (i < reportSize && printHeapStatsFor(stats)) {
          printedObjects += stats.objects;
          printedArrays += stats.arrays;
          printedElements += stats.elements;
          printedSize += stats.heapSize;
        }
      }
      stream.printf("[" + BuiltInProfiler.class.getSimpleName() + "(Heap)=%s for %s classes %s objects (scanned in %sms) @%.2f seconds (%s)]%n", COMMMAND, finalStats.length, totalObjects, walker.getScanTime(), ((double) (reportTime - PROFILING_EPOCH)) / 1000, hourMinSecondFormat.format(new Date(reportTime)));
      printHeapRowHeader("RANK", "OBJECTS", "ARRAYS", "ELEMENTS", "SIZE", "FREQ", "METHOD");
      int rank = 1;
      for (int index = 0; index < finalStats.length && rank < reportSize; index++) {
        BuiltInProfiler.HeapStats stats = finalStats[index];
        if (printHeapStatsFor(stats)) {
          printHeapRowData(rank++, stats.objects, stats.arrays, stats.elements, stats.heapSize, stats.sizeFrequency(totalSize), stats.getDescription());
          if (verboseStats) {
            BuiltInProfiler.HeapStats[] fields = stats.fields;
            if (fields != null) {
              for (int fi = 0; fi < fields.length; fi++) {
                BuiltInProfiler.HeapStats f = fields[fi];
                if (f != null) {
                  int ni = fi + 1;
                  String prefix = (ni < fields.length && fields[ni] != null) ? " |-- " : " `-- ";
                  printHeapRowData(-1, f.objects, f.arrays, f.elements, f.heapSize, f.sizeFrequency(totalSize), prefix + f.forField);
                }
              }
            }
          }
        }
      }
      printHeapRowBreak();
      printHeapRowHeader(String.valueOf(finalStats.length), String.format("%.1f%%", 100.0 * (printedObjects / totalObjects)), String.format("%.1f%%", 100.0 * (printedArrays / totalArrays)), String.format("%.1f%%", 100.0 * (printedElements / totalElements)), String.valueOf((int) printedSize), String.format(
              "%.1f%%", 100.0 * (printedSize / totalSize)), "TOTAL");
      printHeapRowBreak();
    }

    /**
     * The class name is converted to slash form to match the prefix lists. Excludes win, and when
     * an include list exists a class must match one of its prefixes.
     */
    private static boolean printHeapStatsFor(BuiltInProfiler.HeapStats stats) {
      String slashName = stats.forClass.getName().replace('.', '/');
      if (excludeList != null) {
        for (String exclude : excludeList) {
          if (slashName.startsWith(exclude)) {
            return false;
          }
        }
      }
      if (includeList != null) {
        for (String include : includeList) {
          if (slashName.startsWith(include)) {
            return true;
          }
        }
        return false;
      }
      return true;
    }
  }

  /**
   * Computes heap tallies once and caches them. It starts from the live tracked instances, then
   * from the static fields of loaded valvirel classes. An identity map marks objects already
   * counted, which stops cycles and double counting. Work is kept on an explicit stack, so graph
   * depth does not grow the Java call stack.
   */
  static final class HeapWalker {
    private IdentityHashMap<Class, HeapStats> heapStats;

    private IdentityHashMap addedObjects;

    private final ArrayDeque<Object[]> pending = new ArrayDeque<Object[]>();

    private HeapStats[] finalStats;

    private long scanTime;

    public long getScanTime() {
      return scanTime;
    }

    /**
     * The identity maps are dropped after the walk, and only the sorted array is kept.
     */
    public HeapStats[] getHeapStats() throws Exception {
      if (finalStats != null) {
        return finalStats;
      }
      long start = System.currentTimeMillis();
      heapStats = new IdentityHashMap<Class, HeapStats>();
      addedObjects = new IdentityHashMap();
      // An object reached by both paths is attributed to whichever path reaches it first, so
      // tracked instances are counted before static roots can claim them.
      addLiveRefs();
      addRootRefs();
      addedObjects = null;
      finalStats = heapStats.values().toArray(new HeapStats[0]);
      Arrays.sort(finalStats, 0, finalStats.length, heapOrdering);
      scanTime = System.currentTimeMillis() - start;
      heapStats = null;
      return finalStats;
    }

    /**
     * Requests a collection first so the reference walk can drop cleared entries. The loop runs
     * the walker until it returns null, which also splices the live list back. Instances whose
     * class, or array element class, is not valvirel or renlera are skipped.
     */
    private void addLiveRefs() throws Exception {
      ReferenceWalker walker = new ReferenceWalker();
      System.gc();
      Object ref;
      while ((ref =
              walker.next()) != null) {
        BuiltInProfiler.HeapStats stats = getStatsFor(ref.getClass());
        if (stats != null) {
          addStats(ref, stats, null);
          drainPending();
        }
      }
    }

    private void addRootRefs() throws Exception {
      Class[] allClasses = instrumentAPI.getAllLoadedClasses();
      for (Class next : allClasses) {
        String name;
        // The loaded class names use dots, so the slash-form trampoline check never matches.
        // Trampoline classes are only excluded by the dot-form check in addValvirelRoot.
        if (next == null || (name = next.getName()) == null || !name.startsWith("valvirel.") || name.startsWith("valvirel/core/trampolines/ProfilerTrampoline")) {
          continue;
        }
        addValvirelRoot(next);
      }
    }

    /**
     * Array dimensions are stripped first, so valvirel.X[][] maps to the entry for valvirel.X.
     * Classes outside the valvirel and renlera prefixes get no entry and return null.
     */
    private BuiltInProfiler.HeapStats getStatsFor(Class clazz) {
      for (; clazz.isArray(); clazz = clazz.getComponentType()) ;
      String name = clazz.getName();
      if (name.startsWith("valvirel.") || name.startsWith("renlera.")) {
        BuiltInProfiler.HeapStats stats = heapStats.get(clazz);
        if (stats == null) {
          stats = new BuiltInProfiler.HeapStats(clazz);
          heapStats.put(clazz, stats);
        }
        return stats;
      }
      return null;
    }

    private Object getFieldValue(Field field, Object ref) throws Exception {
      // Non-public members are made accessible first. Any read failure, also a member that its
      // module does not open, yields null, which addStats ignores.
      try {
        if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
          field.setAccessible(true);
        }
        return field.get(ref);
      } catch (Throwable failed) {
        return null;
      }
    }

    /**
     * Each work item is the value, the stats to credit and a field name; items are popped last-in
     * first-out.
     */
    private void drainPending() throws Exception {
      while (!pending.isEmpty()) {
        Object[] work = pending.pop();
        addStats(work[0], (BuiltInProfiler.HeapStats) work[1], (String) work[2]);
      }
    }

    /**
     * Classes whose names start with this class's name, including its nested classes, are skipped.
     * Each static field's value is credited to the declaring class under the field's name, then
     * drained before the next field.
     */
    private void addValvirelRoot(Class repClass) throws Exception {
      if (repClass.getName().startsWith(BuiltInProfiler.class.getName())) {
        return;
      }
      BuiltInProfiler.HeapStats stats = getStatsFor(repClass);
      if (stats != null) {
        Field[] ff = repClass.getDeclaredFields();
        for (Field f : ff) {
          if (Modifier.isStatic(f.getModifiers())) {
            Object value = getFieldValue(f, null);
            addStats(value, stats, f.getName());
            drainPending();
          }
        }
      }
    }

    /**
     * When the object's element type has its own entry, credit moves there and the field name is
     * dropped; otherwise it stays with the holder. Objects and arrays are counted only under their
     * own class, so a foreign object adds only its shallow size to the holder. For example, a
     * HashMap in field map of valvirel.A adds bytes to A and A's map child, and its fields are
     * pushed still named map.
     */
    private void addStats(Object ref, BuiltInProfiler.HeapStats stats, String fieldName) throws Exception {
      if (ref == null || addedObjects.containsKey(ref)) {
        return;
      }
      Class clazz = ref.getClass();
      Class compType;
      for (compType = clazz; compType.isArray(); compType = compType.getComponentType()) ;
      if (stats.forClass != compType) {
        BuiltInProfiler.HeapStats objectStats = getStatsFor(compType);
        if (objectStats != null && objectStats != stats) {
          stats = objectStats;
          fieldName = null;
        }
      }
      if (stats.forClass == compType) {
        if (clazz == compType) {
          stats.addObject(fieldName);
        } else {
          stats.addArray(fieldName);
          stats.addElements(fieldName, Array.getLength(ref));
        }
      }
      stats.addHeapSize(fieldName, instrumentAPI.getObjectSize(ref));
      addedObjects.put(ref, Boolean.TRUE);
      if (clazz != compType) {
        // A primitive array adds its size but has no references to follow.
        if (clazz.getComponentType().isPrimitive()) {
          return;
        }
        int length = Array.getLength(ref);
        for (int i = 0; i < length; i++)
          pending.push(new Object[]{Array.get(ref, i), stats, fieldName});
      } else {
        // The climb stops before Object, so an object of class Object contributes only its size.
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
          for (Class skip : BuiltInProfiler.HEAP_EXCLUDE_CLASSES) {
            if (clazz == skip) {
              return;
            }
          }
          boolean matched = false;
          for (String depends : BuiltInProfiler.HEAP_INCLUDE_PACKAGES) {
            if (clazz.getName().startsWith(depends)) {
              matched = true;
              break;
            }
          }
          if (!matched) {
            continue;
          }
          Field[] ff = clazz.getDeclaredFields();
          for (Field f : ff) {
            // Static fields are reached through addValvirelRoot, and primitive values hold no
            // references, so both are skipped here.
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
              continue;
            }
            Object value = getFieldValue(f, ref);
            String fName = fieldName;
            // Fields declared in valvirel classes start a new field attribution. Otherwise the
            // inherited field name is kept.
            if (f.getDeclaringClass().getName().startsWith("valvirel.")) {
              fName = f.getName();
            }
            pending.push(new Object[]{value, stats, fName});
          }
        }
      }
    }
  }

  /**
   * Sorts heap entries by bytes, largest first; the difference is cast to int.
   */
  final static class HeapSizeOrdering extends Ordering {
    HeapSizeOrdering() {
    }

    public int compare(Object s1, Object s2) {
      BuiltInProfiler.HeapStats stat1 = (BuiltInProfiler.HeapStats) s1;
      BuiltInProfiler.HeapStats stat2 = (BuiltInProfiler.HeapStats) s2;
      return (int) (stat2.heapSize - stat1.heapSize);
    }
  }

  /**
   * Sorts heap entries by object count, largest first.
   */
  private final static class HeapObjectCountOrdering extends Ordering {
    private HeapObjectCountOrdering() {
    }

    public int compare(Object s1, Object s2) {
      BuiltInProfiler.HeapStats stat1 = (BuiltInProfiler.HeapStats) s1;
      BuiltInProfiler.HeapStats stat2 = (BuiltInProfiler.HeapStats) s2;
      return (int) (stat2.objects - stat1.objects);
    }
  }

  /**
   * One entry per instrumented method, created when the method is transformed. Its slot is the
   * constant compiled into that method's hook calls, so it must never change: reset copies keep
   * the slot and names but start with zeroed counters. The counters are plain fields updated
   * without a lock.
   */
  final static class ExecStats {
    final String classSlashName;

    final String methodName;

    final String methodDesc;

    final int slot;

    int exitCount;

    int errorCount;

    int throwCount;

    int catchCount;

    int syncCount;

    int newedCount;

    long execTimeNs;

    long maxTimeNs;

    ExecStats(String classSlashName, String mname, String desc) {
      this.classSlashName = classSlashName;
      methodName = mname;
      methodDesc = desc;
      // When all slots are used, the array grows by 1024. For example, with 1024 entries and a
      // length of 1024 it becomes 2048, and the new entry takes slot 1024.
      synchronized (STATS_LOCK) {
        if (nextStats == stats.length) {
          BuiltInProfiler.ExecStats[] newStats = new BuiltInProfiler.ExecStats[stats.length + STATS_GROWTH_INCREMENT];
          System.arraycopy(stats, 0, newStats, 0, stats.length);
          stats = newStats;
        }
        slot = nextStats++;
        stats[slot] = this;
      }
    }

    private ExecStats(ExecStats from) {
      classSlashName = from.classSlashName;
      methodName = from.methodName;
      methodDesc = from.methodDesc;
      slot = from.slot;
    }

    ExecStats reset() {
      return new ExecStats(this);
    }

    int execCount() {
      // error() also goes through commonExit, so an error exit is counted in both exitCount and
      // errorCount.
      return exitCount + errorCount;
    }

    int exitCount() {
      return exitCount;
    }

    int errorCount() {
      return errorCount;
    }

    int throwCount() {
      return throwCount;
    }

    int catchCount() {
      return catchCount;
    }

    int syncCount() {
      return syncCount;
    }

    int newCount() {
      return newedCount;
    }

    int execTimeMs() {
      return (int) (execTimeNs / 1000000);
    }

    /**
     * Total nanoseconds divided by exits and by 10^6. For example, 3 exits totaling 6,000,000 ns
     * give 2.0 ms; no exits or no time gives 0.
     */
    double avgTimeMs() {
      double exits = exitCount;
      double exec = execTimeNs;
      if (exits > 0.0D && exec > 0.0D) {
        return exec / exits / 1000000.0D;
      }
      return 0.0D;
    }

    double maxTimeMs() {
      double max = maxTimeNs;
      return max / 1000000.0D;
    }

    /**
     * For example, class "valvirel/core/env/Foo" and method "run" give "r.c.env.Foo.run", with the
     * descriptor appended in verbose mode.
     */
    String getDescription() {
      return verboseStats ? (getShortDesc().append(methodDesc).toString()) : getShortDesc().toString();
    }

    private StringBuilder getShortDesc() {
      return new StringBuilder(shortenOurPackageNames(classDotName())).append('.').append(methodName);
    }

    String classDotName() {
      return classSlashName.replace('/', '.');
    }
  }

  /**
   * The returned nanoTime is stored by the caller in the extra long local and comes back as
   * startNS in exit or error.
   */
  public static long time(int caller) {
    if (trace) {
      trace(caller);
    }
    return System.nanoTime();
  }

  public static void sync(int caller) {
    // With dedup on, a call from a valvirel class is not counted.
    if (!dedup || !dedupCaller()) {
      BuiltInProfiler.ExecStats stat = stats[caller];
      stat.syncCount++;
    }
  }

  /**
   * Lines are written while holding the log's monitor, so entries from different threads do not
   * mix.
   */
  private static void trace(int caller) {
    BuiltInProfiler.ExecStats stat = stats[caller];
    synchronized (log) {
      log.print(AGENT_NAME + " debug (" + BuiltInProfiler.class.getSimpleName() + "): entered ");
      log.print(stat.classDotName());
      log.print(".");
      log.print(stat.methodName);
      if (verboseStats) {
        log.print(stat.methodDesc);
      }
      log.println();
    }
  }

  public static void exit(int caller, long startNS) {
    // The end time is taken before the dedup check, so the caller stack lookup is not part of the
    // measured time.
    long endNS = System.nanoTime();
    if (!dedup || !dedupCaller()) {
      commonExit(caller, startNS, endNS);
    }
  }

  /**
   * Throw, catch and allocation counts ignore dedup.
   */
  public static void athrow(int caller) {
    BuiltInProfiler.ExecStats stat = stats[caller];
    stat.throwCount++;
  }

  public static void caught(int caller) {
    BuiltInProfiler.ExecStats stat = stats[caller];
    stat.catchCount++;
  }

  public static void newed(int caller) {
    BuiltInProfiler.ExecStats stat = stats[caller];
    stat.newedCount++;
  }

  /**
   * The time and exit count are added by commonExit, and then the error count.
   */
  public static void error(int caller, long startNS) {
    long endNS = System.nanoTime();
    if (!dedup || !dedupCaller()) {
      BuiltInProfiler.ExecStats stat = commonExit(caller, startNS, endNS);
      if (stat != null) {
        stat.errorCount++;
      }
    }
  }

  /**
   * Constructing the reference is enough to register it in the live list.
   */
  public static void newRef(Object valvirelRef) {
    new ValvirelReference(valvirelRef);
  }

  /**
   * For example, a start of 1000 ns and an end of 4500 ns add 3500 ns to the total, and that
   * becomes the new maximum if it is larger.
   */
  private static BuiltInProfiler.ExecStats commonExit(int caller, long startNS, long endNS) {
    BuiltInProfiler.ExecStats stat = stats[caller];
    stat.exitCount++;
    long exec = endNS - startNS;
    stat.execTimeNs += exec;
    if (exec > stat.maxTimeNs) {
      stat.maxTimeNs = exec;
    }
    return stat;
  }

  /**
   * Uses the calibrated depth once known; the first call calibrates.
   */
  private static boolean dedupCaller() {
    int index = dedupCallerIndex;
    if (index >= 0) {
      return dedupCaller(ReflectUtilsHostSpecific.getCallerClass(index));
    }
    return calibrateDedupCaller();
  }

  private static boolean dedupCaller(Class caller) {
    if (caller != null) {
      return caller.getName().startsWith("valvirel.");
    }
    return false;
  }

  // finds the stack depth of the profiled method's caller once and remembers it
  private static boolean calibrateDedupCaller() {
    // Scans depths 0 to 15 until this class appears, then skips further frames of this class,
    // trampoline classes and nulls. The next class found is the profiled method, and the class
    // after it is the caller that is checked. The stored depth is one less, matching lookups made
    // from dedupCaller, which runs one frame shallower than this method. If no caller is found
    // within 16 frames, it throws InternalError.
    boolean foundBIP = false;
    boolean foundCallerOfBIP = false;
    for (int index = 0; index < 16; index++) {
      Class clazz = ReflectUtilsHostSpecific.getCallerClass(index);
      if (foundBIP) {
        if (foundCallerOfBIP) {
          dedupCallerIndex = index - 1;
          return dedupCaller(clazz);
        }
        if (clazz == null || clazz == BuiltInProfiler.class || ProfilerTrampoline.class.isAssignableFrom(clazz)) {
          continue;
        }
        foundCallerOfBIP = true;
        continue;
      }
      if (clazz == BuiltInProfiler.class) {
        foundBIP = true;
      }
    }
    throw new InternalError("Calibration of BIP-deduplication failed");
  }

  /**
   * Pairs of a full prefix and its short form, tried in order.
   */
  private static final String[][] OUR_PACKAGE_NAME_REPLACEMENTS = new String[][]{new String[]{"valvirel.core.", "r.c."}, new String[]{"renlera.core.", "renlera.c."}, new String[]{"armr.api.", "a.a."}, new String[]{"armr.impl.", "a.i."}};

  /**
   * Only the first matching prefix is replaced, for example "valvirel.core.env.X" becomes
   * "r.c.env.X".
   */
  static String shortenOurPackageNames(String fullClassName) {
    for (String[] toFrom : OUR_PACKAGE_NAME_REPLACEMENTS) {
      if (fullClassName.startsWith(toFrom[0])) {
        return toFrom[1] + fullClassName.substring(toFrom[0].length());
      }
    }
    return fullClassName;
  }
}
