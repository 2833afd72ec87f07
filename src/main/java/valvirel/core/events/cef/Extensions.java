package valvirel.core.events.cef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Map;

import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.ReflectionUtils;

/**
 * Class containing CEF Extension keys and values.
 *
 * NOTE: Every time that we add or remove an extension, must add or remove the constant fields of this class that it corresponds
 * to, and fill in the documentation.
 *
 */
public final class Extensions {

    /**
     * This annotation is used to identify extension keys. Any class constant that is annotated with this field will be
     * interpreted by our code as an extension key value.
     *
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface ExtensionKey {
        /**
         * Reserved keys are collected into RESERVED_EXTENSION_KEYS by the static block below.
         */
        boolean reserved() default false;
        /**
         * Keys marked true are masked by CefRedactionPii when PII redaction is enabled.
         */
        boolean canContainPersonalInfo() default false;
    }

    /**
     * This annotation is used to identify the extension value that corresponds to the extension key, in the case that the
     * extension value is a constant.
     *
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface ExtensionValue {
    }

    private Extensions () {
        // This throws even when called through reflection, so the class stays a pure holder of
        // constants.
        throw new AgentInstantiationError("Class should not be instantiated");
    }

    /**
     * Instance of action id and Operation
     */
    @ExtensionKey
    public static final String ACTION              = "act";

    /**
     * Message of the event
     */
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String MESSAGE             = "msg";

    /**
     * Outcome of an action. Typically, the outcome related to a CEF event.
     */
    @ExtensionKey
    public static final String OUTCOME             = "outcome";

    /**
     * Indicates the success of the action
     */
    @ExtensionValue
    public static final String SUCCESS             = "success";

    /**
     * Indicates the failure of the action
     */
    @ExtensionValue
    public static final String FAILURE             = "failure";

    /**
     * Type of the event.
     */
    @ExtensionKey(reserved = true)
    public static final String EVENT_TYPE             = "eventType";

    /**
     * Type of the rule related to the event.
     */
    @ExtensionKey(reserved = true)
    public static final String RULE_TYPE              = "ruleType";

    /**
     * Feature of the security target that is described in the event.
     */
    @ExtensionKey(reserved = true)
    public static final String SECURITY_FEATURE             = "securityFeature";

    /**
     * Attribute related to the event.
     */
    @ExtensionKey(canContainPersonalInfo = false)
    public static final String ATTRIBUTE             = "attribute";

    /**
     * Command line related to the event.
     */
    @ExtensionKey(canContainPersonalInfo = false)
    public static final String COMMAND_LINE             = "commandLine";

    /**
     * The fully qualified Java class name where the event occurred.
     */
    @ExtensionKey
    public static final String CLASS_NAME                      = "className";

    @ExtensionKey
    public static final String DATABASE_VENDOR                 = "databaseVendor";

    @ExtensionKey
    public static final String HOSTNAME                        = "hostname";

    @ExtensionKey
    public static final String PATH                            = "path";

    @ExtensionKey
    public static final String LOCAL_IP_ADDRESS                      = "localIpAddress";

    @ExtensionKey
    public static final String LOCAL_NAME                      = "localName";

    @ExtensionKey
    public static final String LOCAL_PORT                      = "localPort";

    @ExtensionKey
    public static final String REMOTE_IP_ADDRESS                      = "remoteIpAddress";

    @ExtensionKey
    public static final String REMOTE_PORT                      = "remotePort";

    @ExtensionKey
    public static final String SUPPORTED_PROTOCOLS             = "supportedProtocols";

    /**
     * Unparsed data that is related to an event.
     */
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String PAYLOAD = "payload";

    /**
     * Reason for the event source restriction.
     */
    @ExtensionKey(canContainPersonalInfo = false)
    public static final String REASON = "reason";

    /**
     * String in an SQL injection query that is related to an event.
     */
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String SQL                   = "sql";
        
    @ExtensionKey
    public static final String SQL_TAINT_PATTERN              = "sqlTaintPattern";

    /**
     * Stacktrace of the exception
     */
    @ExtensionKey
    public static final String STACKTRACE                  = "stacktrace";

    /**
     * A string containing a pattern representing the taint information for an exception string.
     */
    @ExtensionKey(canContainPersonalInfo = false)
    public static final String TAINT_DATA_DESCRIPTION         = "taintData";

    /**
     * Taint source associated with the event, e.g., HTTP request
     */
    @ExtensionKey
    public static final String TAINT_SOURCE                    = "taintSource";

    @ExtensionKey
    public static final String BYTES_LIMIT                    = "bytesLimit";

    @ExtensionKey
    public static final String BYTES_READ                      = "bytesRead";

    @ExtensionKey
    public static final String LIMIT                           = "limit";

    /**
     * The full method name
     */
    @ExtensionKey
    public static final String METHOD_NAME                     = "methodName";

    ///////////////////////// Reserved fields

    /**
     * The encoding (string) of the agent that triggered this CEF event.
     */
    @ExtensionKey(reserved = true)
    static final String AGENT_NAME = "agentName";

    /**
     * The event-triggered time, in a string that represents a time with time zone, with format: MMM dd yyyy HH:mm:ss.SSS Z<br>
     * E.g., {@code Feb 03 2017 13:25:07.032 -0500}.
     */
    @ExtensionKey(reserved = true)
    static final String EVENT_TRIGGERED_TIME = "rt";

    /**
     * The host that the log comes from
     */
    @ExtensionKey(reserved = true)
    static final String DEVICE_HOSTNAME = "dvchost";

    /**
     * The id of the process that created the agent
     */
    @ExtensionKey(reserved = true)
    static final String PROCESS_ID = "procid";

    /**
     * The id of the application node.
     */
    @ExtensionKey(reserved = true)
    static final String NODE_ID = "nodeid";

    /**
     * Validation rule related to the event.
     */
    @ExtensionKey
    public static final String VALIDATION_RULE = "validationRule";

    /**
     * A value related to an event that will be rendered as is.
     */
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String VALUE = "value";

    ////////////////////////// HTTP-related extensions keys //////////////////////////////////

    /**
     * An absolute URI that provides the location of a redirect
     */
    @ExtensionKey
    public static final String REDIRECT_LOCATION       = "redirectLocation";
    
    @ExtensionKey
    public static final String SERVER_NAME       = "serverName";    
    
    /**
     * A string representing the type of the component
     */
    @ExtensionKey
    public static final String COMPONENT_TYPE       = "componentType";
    
    /**
     * A string representing the name of the component
     */
    @ExtensionKey
    public static final String COMPONENT_NAME       = "componentName";
    
    /**
     * A string representing the value of the component
     */
    @ExtensionKey
    public static final String COMPONENT_VALUE       = "componentValue";

    /**
     * Request URI accessed - contains the portion of the URI after the host and port.
     */
    @ExtensionKey
    public static final String HTTP_REQUEST_URI = "httpRequestUri";

    /**
     * Remaining portion of any internal request URIs - extension contains the portion of the URI after the host and port.
     */
    @ExtensionKey
    public static final String HTTP_REQUEST_URI_INTERNAL = "internalHttpRequestUri";

    /**
     * Request method from the originator of the connection. Possible values are: GET, PUT, POST, HEAD, OPTIONS, DELETE, etc.
     */
    @ExtensionKey
    public static final String HTTP_REQUEST_METHOD = "httpRequestMethod";

    /**
     * ID of a Session
     */
    @ExtensionKey
    public static final String HTTP_SESSION_ID = "httpSessionId";

    /**
     * The username included in a HTTP request.
     */
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String HTTP_REMOTE_USER = "httpRemoteUser";

    /**
     * The username of the HTTP request in which the data was tainted, where it differs from the current one.
     */
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String TAINT_DATA_HTTP_REMOTE_USER = "taintDataHttpRemoteUser";

    /**
     * Cookies included in a HTTP request
     */
    @ExtensionKey
    public static final String HTTP_COOKIES = "httpCookies";

    /**
     * The origin headers included in a HTTP
     */
    @ExtensionKey
    public static final String HTTP_HEADERS_ORIGIN = "httpHeadersOrigin";

    
    /**
     * The target headers included in a HTTP
     */
    @ExtensionKey
    public static final String HTTP_HEADERS_TARGET = "httpHeadersTarget";
    
    /**
     * The name of header included in a HTTP
     */
    @ExtensionKey
    public static final String HTTP_HEADER_NAME = "httpHeaderName";
    
    /**
     * The cf connecting header included in a HTTP
     */
    @ExtensionKey
    public static final String HTTP_HEADER_CF_CONNECTING_IP = "cfConnectingIp";
    
    /**
     * The cf connecting header for IpV6 included in a HTTP
     */
    @ExtensionKey
    public static final String HTTP_HEADER_CF_CONNECTING_IPV6 = "cfConnectingIpv6";
    
    /**
     * The x forwarded for header included in a HTTP
     */
    @ExtensionKey
    public static final String HTTP_HEADER_X_FORWARDED_FOR = "xForwardedFor";
    
    /**
     * The x real ip header included in a HTTP
     */
    @ExtensionKey
    public static final String HTTP_HEADER_X_REAL_IP = "xRealIp";
    
    ////////////////////////// END OF HTTP-related extensions keys //////////////////////////////////

    /**
     * Extension keys for files.
     */
    @ExtensionKey(reserved = true)
    public static final String APP_VERSION = "appVersion";

    @ExtensionKey
    public static final String ARMR_FILE = "file";

    ///////////////////////// End of File Extensions ////////////////////////////////

    /**
     * An HashSet containing the keys of the extensions that are reserved.
     */
    public static final HashSet<String> RESERVED_EXTENSION_KEYS;

    /**
     * List of extension keys that can contain PII (Personal Identification Information)
     */
    static final HashSet<String> PII_REDACTION_EXTENSION_KEYS;

    static {

        // Only constants annotated with @ExtensionKey are collected, so a new key without the
        // annotation will not be in either set.
        Map<String, ExtensionKey> allExtensionKeys = ReflectionUtils.getAnnotatedConstantFields(ExtensionKey.class, Extensions.class);

        RESERVED_EXTENSION_KEYS = new HashSet<>();
        PII_REDACTION_EXTENSION_KEYS = new HashSet<>();

        // A key can land in both sets if it is marked both reserved and canContainPersonalInfo.
        for (String extensionKey : allExtensionKeys.keySet()) {
            ExtensionKey key = allExtensionKeys.get(extensionKey);
            if (key.reserved()) {
                RESERVED_EXTENSION_KEYS.add(extensionKey);
            }

            if (key.canContainPersonalInfo()) {
                PII_REDACTION_EXTENSION_KEYS.add(extensionKey);
            }
        }
    }
}
