/*
 * Declares the agent's user-set options as public static final key constants, each created once
 * during class initialization by a factory on FixedOptionKey, ReloadableOptionKey or
 * FixedNullableOptionKey from a property name and a default value. The class has no methods and
 * keeps no changing state. Other code reads options by passing these constants around, as
 * SecureModules does when it titles its settings table with the short key of DISABLE_MODULES. Keys
 * marked with @Feature record the FlagFeature group they belong to, while the block comments only
 * sort keys for the reader.
 */
package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

public final class UserOptionsAgentConfig
{
	/**
	 * Default for all four string-array keys; a zero-length array has no elements to overwrite, so
	 * this single instance can back each of them.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Default for string keys that start blank, such as the policy paths, session cookie name and
	 * log host; keys with a real default like log.mode pass their own text instead.
	 */
	public static final String EMPTY_STRING = "";

	/*
	 * General JVM/platform workarounds
	 */
	public static final FixedOptionKey<Boolean> IGNORE_FATAL_JVM_BUGS = FixedOptionKey.fixedBool("IgnoreFatalJVMBugs",
			false);
	public static final FixedOptionKey<Boolean> VERIFY_CLASS_FILE_VERSION = FixedOptionKey.fixedBool(
			"VerifyClassFileVersion", false);
	public static final FixedOptionKey<Boolean> HIDE_AGENT_CLASS_PATH = FixedOptionKey.fixedBool("HideAgentClassPath",
			true);
	public static final FixedOptionKey<Integer> COMPACT_CONSTANT_POOL_THRESHOLD = FixedOptionKey.fixedInteger(
			"CompactConstantPoolThreshold", 49150);
	/**
	 * The default is the four-character text null, not a Java null reference, so the default value
	 * itself is a real String.
	 */
	public static final FixedOptionKey<String> LATEST_USER_DEFINED_LOADER_DEFAULT = FixedOptionKey.fixedString(
			"LatestUserDefinedLoaderDefault", "null");
	public static final FixedOptionKey<Boolean> PREFER_RETRANSFORM_CLASSES = FixedOptionKey.fixedBool(
			"PreferRetransformClasses", false);
	public static final FixedOptionKey<Boolean> ENABLE_PARALLEL_STARTUP_FOR_RENSERVER = FixedOptionKey.fixedBool(
			"EnableParallelStartupForRENServer", false);
	public static final FixedOptionKey<Boolean> STRIP_STACKMAP_TABLES_FROM_JAVA6 = FixedOptionKey.fixedBool(
			"StripStackMapTablesFromJava6", false);
	public static final FixedOptionKey<Boolean> COMPILE_OVERSIZED_METHODS = FixedOptionKey.fixedBool("CompileOversizedMethods",
			false);

	/* 
	 * Tainting-specific flags
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> TAINT_HASHED_STRINGS = FixedOptionKey.fixedBool("TaintHashedStrings",
			null);

	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> CONTINUOUS_TAINTING = FixedOptionKey.fixedBool("ContinuousTainting",
			false);

	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Integer> MAX_TAINT_DATA_LENGTH = FixedOptionKey.fixedInteger(
			"MaxTaintDataLength", 4096);

	/**
	 * First key built with ReloadableOptionKey instead of FixedOptionKey; moving a key between the
	 * two factories changes its declared constant type, so every place that uses the constant must
	 * accept the new type.
	 */
	@Feature(feature = FlagFeature.TAINTING)
	public static final ReloadableOptionKey<Boolean> DISABLE_XML_JSON_TAINTING = ReloadableOptionKey.reloadableBool(
			"DisableXmlJsonTainting", false);

	@Feature(feature = FlagFeature.TAINTING)
	public static final ReloadableOptionKey<Boolean> REDUCE_TAINT_METADATA = ReloadableOptionKey.reloadableBool(
			"ReduceTaintMetadata", false);

	/*
	 * Security-specific flags
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<Boolean> DISABLE_SECURITY_MANAGER = FixedOptionKey.fixedBool(
			"debug.DisableSecurityManager", false);

	/**
	 * SecureModules.configure takes a FixedOptionValue<String[]> of this same element type and
	 * matches each entry against its constant names or ALL, and its settings table is titled with
	 * this key's short key followed by Flags.
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String[]> DISABLE_MODULES = FixedOptionKey.fixedStringArray(
			"DisableModules", EMPTY_STRING_ARRAY);

	public static final FixedOptionKey<String> SERVLET_API_VERSION = FixedOptionKey.fixedString("servlet", "javax");

	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String> LOCAL_POLICY_FILE_PATH = FixedOptionKey.fixedString("rules.local",
			EMPTY_STRING);

	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String> POLICY_DIR = FixedOptionKey.fixedString("rules.dir",
			EMPTY_STRING);

	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<Boolean> RULES_AUTORELOAD_ENABLED = FixedOptionKey.fixedBool("rules.autoreload",
			false);

	@Feature(feature = FlagFeature.SECURITY)
	public static final ReloadableOptionKey<String> SESSION_COOKIE_NAME = ReloadableOptionKey.reloadableString(
			"SessionCookieName", EMPTY_STRING);

	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<Boolean> USE_SYSTEM_COMPILER = FixedOptionKey.fixedBool("UseSystemCompiler",
			false);

	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String[]> ALLOWED_DESERIAL_PRIVILEGES = FixedOptionKey.fixedStringArray(
			"AllowDeserialPrivileges", EMPTY_STRING_ARRAY);
	
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String[]> ALLOWED_SQLI_PAYLOADS = FixedOptionKey.fixedStringArray(
			"AllowSQLiPayloads", EMPTY_STRING_ARRAY);

	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<Boolean> ALLOW_WINDOWS_SFN = FixedOptionKey.fixedBool("AllowWindowsSFN", false);

	/**
	 * The default 16777216 equals 16 * 1024 * 1024.
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<Integer> DESERIAL_MAX_READ = FixedOptionKey.fixedInteger("DeserialMaxRead",
			16777216);

	/**
	 * Shares the rules.autoreload property prefix with RULES_AUTORELOAD_ENABLED; the default is 5,
	 * with no unit given here.
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<Integer> RULES_AUTORELOAD_INTERVAL = FixedOptionKey.fixedInteger(
			"rules.autoreload.interval", 5);

	@Feature(feature = FlagFeature.SECURITY)
	public static final ReloadableOptionKey<String> LEXER_BYTE_ENCODING = ReloadableOptionKey.reloadableString(
			"HtmlLexerByteEncoding", EMPTY_STRING);

	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<Boolean> FAST_STRING_LEXING = FixedOptionKey.fixedBool("FastStringLexing", true);

	@Feature(feature = FlagFeature.SECURITY)
	public static final ReloadableOptionKey<Boolean> BUFFERLESS_LEXING = ReloadableOptionKey.reloadableBool(
			"BufferlessLexing", false);

	/*
	 * Logging flags
	 */
	public static final FixedOptionKey<String> DOMAIN_NAME_HOST = FixedOptionKey.fixedString("log.DomainNameHost",
			EMPTY_STRING);

	@Feature(feature = FlagFeature.SECURITY_EVENTS)
	public static final FixedOptionKey<String[]> CEF_REDACTION = FixedOptionKey.fixedStringArray("log.cef.redaction",
			EMPTY_STRING_ARRAY);

	@Feature(feature = FlagFeature.SECURITY_EVENTS)
	public static final FixedOptionKey<Boolean> CEF_REDACTION_PII = FixedOptionKey.fixedBool("log.cef.redaction.pii",
			false);

	@Feature(feature = FlagFeature.SECURITY_EVENTS)
	public static final FixedOptionKey<String> LOG_MODE = FixedOptionKey.fixedString("log.mode", "LOCAL");

	@Feature(feature = FlagFeature.SECURITY_EVENTS)
	public static final FixedOptionKey<String> LOG_HOST = FixedOptionKey.fixedString("log.host", EMPTY_STRING);

	@Feature(feature = FlagFeature.SECURITY_EVENTS)
	public static final FixedOptionKey<String> LOG_FILE = FixedOptionKey.fixedString("log.file", EMPTY_STRING);

	/**
	 * Kept as a separate public constant so other code can refer to the same default; it is text
	 * with a size suffix rather than a number, which is why the key below is a string key.
	 */
	public static final String LOG_FILE_MAXSIZE_BYTES_DEFAULT = "10MB";
	@Feature(feature = FlagFeature.SECURITY_EVENTS)
	public static final FixedOptionKey<String> LOG_FILE_MAXSIZE_BYTES = FixedOptionKey.fixedString(
			"log.file.maxsize", LOG_FILE_MAXSIZE_BYTES_DEFAULT);

	/**
	 * Built with the FixedNullableOptionKey factories rather than FixedOptionKey, which the
	 * NULLABLE_ prefix of both constant names mirrors; the defaults are 1 and false.
	 */
	@Feature(feature = FlagFeature.SECURITY_EVENTS)
	public static final FixedNullableOptionKey<Integer> NULLABLE_LOG_FILE_MAXINDEX = FixedNullableOptionKey.fixedNullableInteger(
			"log.file.maxindex", 1);

	@Feature(feature = FlagFeature.SECURITY_EVENTS)
	public static final FixedNullableOptionKey<Boolean> NULLABLE_LOG_FILE_ROTATEDAILY = FixedNullableOptionKey.fixedNullableBool(
			"log.file.rotatedaily", false);

	/*
	 * Portal-specific flags
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public static final FixedOptionKey<Boolean> CONTROLLER_PRESENT = FixedOptionKey.fixedBool("ControllerPresent", true);

	@Feature(feature = FlagFeature.PORTAL)
	public static final FixedOptionKey<Integer> MAX_EVENTS_PER_RULE = FixedOptionKey.fixedInteger("MaxEventsPerRule", 0);

	@Feature(feature = FlagFeature.PORTAL)
	public static final FixedOptionKey<Integer> MAX_EVENTS_DELAY = FixedOptionKey.fixedInteger("MaxEventsDelay", 0);

	public static final FixedOptionKey<Boolean> LOCK_AGENT_STARTUP = FixedOptionKey.fixedBool("LockAgentStartup", false);
}
