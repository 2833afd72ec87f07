/*
 * Declares agent option keys as static constants, each with a short key and a default value. Most
 * keys are fixed, meaning AgentOptions sets them once in create. DisableByteLexing and
 * DisableNonAsciiLexing are reloadable, so AgentOptions.change re-reads them. Most fields carry a
 * runtime-retained @Feature tag naming a FlagFeature, which reflection can read. Because
 * AgentOptions stores values by key identity, callers must read them through these very constants.
 */
package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

/**
 * This class is dedicated to containing all of the debug-related options.
 */
public final class DebugOptionsAgentConfig {
	/**
	 * Every string-array key below passes this same instance as its default.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[] {};

	public static final FixedOptionKey<String[]> SKIP_CLASS_RECOMPILATION = FixedOptionKey.fixedStringArray("SkipClassRecompilation", EMPTY_STRING_ARRAY);

	/**
	 * Defaults to false when no source supplies the property.
	 */
	public static final FixedOptionKey<Boolean> TRACE_MODULE_SUPPORT = FixedOptionKey.fixedBool("TraceModuleSupport", false);

	/**
	 * The short key passed here is the one AgentOptions.create checks for duplicates. A new key
	 * must not reuse one, or create throws.
	 */
	@Feature(feature = FlagFeature.SELF_TEST)
	public static final FixedOptionKey<String[]> BUILT_IN_SELF_TEST = FixedOptionKey.fixedStringArray("BuiltInSelfTest", EMPTY_STRING_ARRAY);

	/**
	 * This and the next two keys share the DEBUG_LOGGING tag. The empty-string default is what a
	 * caller sees when the property is absent.
	 */
	@Feature(feature = FlagFeature.DEBUG_LOGGING)
	public static final FixedOptionKey<String> DEBUG_LOG = FixedOptionKey.fixedString("debug.log", "");

	/**
	 * Integer default of 1. FixedOptionKey.parse falls back to it whenever parsing yields null.
	 */
	@Feature(feature = FlagFeature.DEBUG_LOGGING)
	public static final FixedOptionKey<Integer> DEBUG_LOG_NUMBER_CALLERS = FixedOptionKey.fixedInteger("debug.log.callers", 1);

	/**
	 * Defaults to the shared empty array.
	 */
	@Feature(feature = FlagFeature.DEBUG_LOGGING)
	public static final FixedOptionKey<String[]> DEBUG_LOG_CATEGORY = FixedOptionKey.fixedStringArray("debug.log_category", EMPTY_STRING_ARRAY);

	/**
	 * Untagged, and defaults to the shared empty array.
	 */
	public static final FixedOptionKey<String[]> BUILT_IN_PROFILER = FixedOptionKey.fixedStringArray("BuiltInProfiler", EMPTY_STRING_ARRAY);

	/**
	 * Untagged, and defaults to the shared empty array.
	 */
	public static final FixedOptionKey<String[]> TRACE_EXCEPTIONS = FixedOptionKey.fixedStringArray("TraceExceptions", EMPTY_STRING_ARRAY);

	/**
	 * Dotted short keys are kept as written. OptionSource.fullAttributeName builds the full
	 * property name from them for each source.
	 */
	@Feature(feature = FlagFeature.PATCH_LOGGING)
	public static final FixedOptionKey<String> COARSE_GRAINED_PATCH_DIRECTORY = FixedOptionKey.fixedString("rapidpatch.patchDirectory", "");

	/**
	 * Shares the PATCH_LOGGING tag and dotted naming with the key above.
	 */
	@Feature(feature = FlagFeature.PATCH_LOGGING)
	public static final FixedOptionKey<String> COARSE_GRAINED_PATCH_LOG_FILE = FixedOptionKey.fixedString("rapidpatch.logFile", "");

	/**
	 * Tagged PATCH_LOGGING despite its array type, so reflection groups it with the two patch
	 * strings above.
	 */
	@Feature(feature = FlagFeature.PATCH_LOGGING)
	public static final FixedOptionKey<String[]> LOG_COMPILATION = FixedOptionKey.fixedStringArray("LogCompilation", EMPTY_STRING_ARRAY);

	/**
	 * The only key here tagged LAUNCHER.
	 */
	@Feature(feature = FlagFeature.LAUNCHER)
	public static final FixedOptionKey<String[]> VERBOSE_CLASS_LOADING = FixedOptionKey.fixedStringArray("VerboseClassLoading", EMPTY_STRING_ARRAY);

	/**
	 * Defaults to true, so the supplied text must parse to false for this to be turned off.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> USE_INTERNAL_SOURCES = FixedOptionKey.fixedBool("UseInternalSources", true);

	/**
	 * Defaults to false, unlike its neighbour UseFastObjectHeaderAccess.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> DETECT_FAST_OBJECT_HEADER_ACCESS = FixedOptionKey.fixedBool("DetectFastObjectHeaderAccess", false);

	/**
	 * Defaults to true.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> USE_FAST_OBJECT_HEADER_ACCESS = FixedOptionKey.fixedBool("UseFastObjectHeaderAccess", true);

	/**
	 * Defaults to true.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> USE_OBJECT_HEADER_TRACING = FixedOptionKey.fixedBool("UseObjectHeaderTracing", true);

	/**
	 * Integer default of 50000. Text that parses to null also leaves 50000, but with the supplying
	 * source recorded.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Integer> MAX_TAINT_DATA_FLOWS = FixedOptionKey.fixedInteger("MaxTaintDataFlows", 50000);

	/**
	 * Defaults to true.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> USE_ATOMIC_TRACING = FixedOptionKey.fixedBool("UseAtomicTracing", true);

	/**
	 * Defaults to false.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> USE_WEAK_TRACING = FixedOptionKey.fixedBool("UseWeakTracing", false);

	/**
	 * Defaults to the shared empty array.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<String[]> TRACE_MEMORY_TAINTING = FixedOptionKey.fixedStringArray("TraceMemoryTainting", EMPTY_STRING_ARRAY);

	/**
	 * Defaults to false.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> USE_TRACE_COLLECTOR = FixedOptionKey.fixedBool("UseTraceCollector", false);

	/**
	 * Defaults to true.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> RUN_TRACE_COMPACTION = FixedOptionKey.fixedBool("RunTraceCompaction", true);

	/**
	 * Defaults to true.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR = FixedOptionKey.fixedBool("RunTraceCollectorAfterSystemCollector", true);

	/**
	 * Defaults to false.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> LOG_TRACE_COLLECTOR = FixedOptionKey.fixedBool("LogTraceCollector", false);

	/**
	 * Integer default of 10000.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Integer> TRACE_COLLECTOR_INTERVAL = FixedOptionKey.fixedInteger("TraceCollectorInterval", 10000);

	/**
	 * Integer default of 2048.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Integer> TRACE_COLLECTOR_YIELD = FixedOptionKey.fixedInteger("TraceCollectorYield", 2048);

	/**
	 * Defaults to zero, the only integer default of zero in this class.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Integer> TRACE_COLLECTOR_YIELD_INTERVAL = FixedOptionKey.fixedInteger("TraceCollectorYieldInterval", 0);

	// //////////////////////////////////////////////////////////////////////////
	// Security Options
	// //////////////////////////////////////////////////////////////////////////

	@Feature(feature = FlagFeature.SECURITY)
	public static final ReloadableOptionKey<Boolean> DISABLE_BYTE_LEXING = ReloadableOptionKey.reloadableBool("DisableByteLexing", false);

	/**
	 * Reloadable like the key above it. On each change call, an absent property resets it to false
	 * with source DEFAULT.
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final ReloadableOptionKey<Boolean> DISABLE_NON_ASCII_LEXING = ReloadableOptionKey.reloadableBool("DisableNonAsciiLexing", false);

	/**
	 * Fixed despite sitting in the SECURITY group, so change never updates it.
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String> LOGFILE_NON_ASCII_LEXING = FixedOptionKey.fixedString("LogFileNonAsciiLexing", "");

	/**
	 * Fixed string key defaulting to empty. Its short key is DisableHttpOutputVerifiers, not the
	 * field name.
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String> DISABLE_OUTPUT_VERIFIERS = FixedOptionKey.fixedString("DisableHttpOutputVerifiers", "");

	// //////////////////////////////////////////////////////////////////////////
	// Debug Options
	// //////////////////////////////////////////////////////////////////////////

	@Feature(feature = FlagFeature.SELF_TEST)
	public static final FixedOptionKey<Boolean> SHOW_PATCH_ERRORS = FixedOptionKey.fixedBool("ShowPatchErrors", false);

	/**
	 * A SELF_TEST boolean defaulting to false.
	 */
	@Feature(feature = FlagFeature.SELF_TEST)
	public static final FixedOptionKey<Boolean> SHOW_PATCH_COMPILATION = FixedOptionKey.fixedBool("ShowPatchCompilation", false);

	/**
	 * A SELF_TEST boolean defaulting to false.
	 */
	@Feature(feature = FlagFeature.SELF_TEST)
	public static final FixedOptionKey<Boolean> SHOW_PATCH_EXECUTION = FixedOptionKey.fixedBool("ShowPatchExecution", false);
}
