/*
 * Declares the agent's fixed startup option keys as public static final constants, each made from
 * a short property name and a default value and tagged with a feature group. The groups cover
 * launcher switches, debug logging, controller connection and relay settings, the trust store, the
 * search cluster connection, the HTTP client choice and cloud credentials. The class has no
 * methods and no instance state, so nothing here depends on call order.
 */
package valvirel.core.agent.config;

import static valvirel.core.agent.config.FixedOptionKey.*;

import valvirel.core.config.FlagFeature;

/**
 * Every field is public, static and final, which is the shape OptionDescriptor.isValidOption
 * requires before it checks a field's type.
 */
public class OceanicJarAgentConfig
{
	// DEBUGGING //

	@Feature(feature = FlagFeature.LAUNCHER)
	public final static FixedOptionKey<String> WARATEK_PROPERTIES = fixedString("WaratekProperties", "");

	/**
	 * The "oceanic." prefix used by the OCEANIC option source is not part of this key; the key is
	 * stored as the bare short name.
	 */
	@Feature(feature = FlagFeature.LAUNCHER)
	public final static FixedOptionKey<String> OCEANIC_PROPERTIES = fixedString("OceanicProperties", "");

	/**
	 * The constant name and the user-facing key differ in spelling, so renaming the constant
	 * leaves the key "SharedProperties" unchanged.
	 */
	@Feature(feature = FlagFeature.LAUNCHER)
	public final static FixedOptionKey<Boolean> SHARED_PROPERTIS = fixedBool("SharedProperties", false);

	/**
	 * This and the next two launcher switches are booleans that default to false.
	 */
	@Feature(feature = FlagFeature.LAUNCHER)
	public final static FixedOptionKey<Boolean> PRINT_FLAGS_FINAL = fixedBool("PrintFlagsFinal", false);

	@Feature(feature = FlagFeature.LAUNCHER)
	public final static FixedOptionKey<Boolean> SHOW_START = fixedBool("ShowStart", false);

	@Feature(feature = FlagFeature.LAUNCHER)
	public final static FixedOptionKey<Boolean> DEBUG_MCLOG = fixedBool("debug.mc", false);

	/**
	 * Belongs to the DEBUG_LOGGING group, not the LAUNCHER group, even though it sits under the
	 * same heading.
	 */
	@Feature(feature = FlagFeature.DEBUG_LOGGING)
	public final static FixedOptionKey<String> AGENT_DEBUG_FILE = fixedString("debug.transport.file", "");

	// APIP SUPPORT //

	@Feature(feature = FlagFeature.DEBUG_LOGGING)
	public final static FixedOptionKey<String> APIP_FOLDER = fixedString("apip.folder", "");

    /**
     * This is an Integer key with a default of 0, unlike the string-typed APIP_FOLDER beside it.
     */
    @Feature(feature = FlagFeature.DEBUG_LOGGING)
    public final static FixedOptionKey<Integer> APIP__DISCOVERY_DELAY = fixedInteger("apip.discovery.delay", 0);

	// PORTAL & MANAGED SYSTEM //

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> MC_CONTROLLER_HOST = fixedString("ControllerHost", "");

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> MC_CONTROLLER_UNAVAILABLE_ACTION = fixedString("ControllerUnavailableAction", "");

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> PROPERTY_CONTROLLER_HOST_ALTERNATIVES = fixedBool("ControllerHostAlternatives", false);

	/**
	 * The controller port keys are string-typed, while the search ports further down are Integer
	 * keys.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> MC_CONTROLLER_PORT = fixedString("ControllerPort", "");

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> MC_CONTROLLER_SECURE = fixedString("ControllerSecure", "");

	/**
	 * Together with ELASTICSEARCH_PRESENT, this is one of only two keys here that default to true,
	 * so it reads true unless a source sets it to false.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> MC_CONTROLLER_SSL_CERT_VALIDATION = fixedBool("ControllerSSLCertificateValidation", true);

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> MC_CONTROLLER_KEY = fixedString("ControllerKey", "");

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> MC_CONTROLLER_RELAY_DAEMON = fixedBool("ControllerRelayDaemon", false);

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> MC_CONTROLLER_RELAY = fixedBool("ControllerRelay", false);

    @Feature(feature = FlagFeature.PORTAL)
    public final static FixedOptionKey<String> MC_CONTROLLER_RELAY_JAVA = fixedString("ControllerRelayJavaPath", "");

	/**
	 * This is the only controller string key with a non-empty default.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> MC_CONTROLLER_RELAY_PORT = fixedString("ControllerRelayPort", "48080");

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> MC_ELASTICSEARCH_RELAY = fixedBool("ElasticsearchRelay", false);

	/**
	 * Its default of 49200 is separate from ELASTICSEARCH_PORT's default of 9200, so the relay and
	 * direct ports do not collide by default.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Integer> MC_ELASTICSEARCH_RELAY_PORT = fixedInteger("ElasticsearchRelayPort", 49200);

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> MC_NODE_ID = fixedString("NodeId", "");

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> MC_NODE_PASSWORD = fixedString("NodePassword", "");

	/**
	 * Sits among the portal keys but is tagged LAUNCHER.
	 */
	@Feature(feature = FlagFeature.LAUNCHER)
	public final static FixedOptionKey<String> CONSOLE_LOG = fixedString("ConsoleLog", "");

	// SSL/TLS Support //

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> TRUST_STORE = fixedString("trustStore", "");

	/**
	 * This password, like NodePassword, ElasticsearchPassword and secretKey, is a plain string key
	 * with an empty default.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> TRUST_STORE_PASSWORD = fixedString("trustStorePassword", "");

	// ElasticSearch support //

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> ELASTICSEARCH_PRESENT = fixedBool("ElasticsearchPresent", true);

	/**
	 * The host, port, secure flag and index keys describe one connection and default to an empty
	 * host, port 9200, plain transport and an empty index.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> ELASTICSEARCH_HOST = fixedString("ElasticsearchHost", "");

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Integer> ELASTICSEARCH_PORT = fixedInteger("ElasticsearchPort", 9200);

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> ELASTICSEARCH_SECURE = fixedBool("ElasticsearchSecure", false);

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> ELASTICSEARCH_INDEX = fixedString("ElasticsearchIndex", "");

	/** The ElasticSearch API key */
	@Deprecated
    @Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> ELASTICSEARCH_KEY = fixedString("ElasticsearchKey", "");

	/**
	 * The username and password keys sit alongside the deprecated key constant above.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> ELASTICSEARCH_USERNAME = fixedString("ElasticsearchUsername", "");

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> ELASTICSEARCH_PASSWORD = fixedString("ElasticsearchPassword", "");

	// HTTP //

	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> USE_JAVA_HTTP_PROXY = fixedBool("UseJavaHttpProxy", false);

	/**
	 * This boolean and USE_JAVA_HTTP_PROXY both default to false.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<Boolean> USE_SUN_NET_HTTP = fixedBool("UseSunNetHttp", false);

	// Cloud //

	/**
	 * Amazon: the Agent Name. The name of the agent.
	 */
	@Deprecated
    @Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> AGENT_NAME = fixedString("agent.name", "");

	/** Amazon: the AWS AccessKey Id */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> AWS_ACCESS_KEY = fixedString("accessKey", "");

	/** Amazon: the AWS Secret Access Key */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> AWS_SECRET_KEY = fixedString("secretKey", "");

	/** Amazon: the AWS region e.g. "eu-west-1" */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> AWS_REGION = fixedString("region", "");

	/**
	 * A portal string key with an empty default.
	 */
	@Feature(feature = FlagFeature.PORTAL)
	public final static FixedOptionKey<String> ORG_ID = fixedString("OrgId", "");
}
