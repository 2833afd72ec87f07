package oceanic.ai;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the management portal and launcher that host the agent in a managed installation;
 * neither is part of this build. It offers only the capabilities the agent requires: console
 * logging to standard error, the ARMR versions the policy reader takes, and each CEF event as one
 * line on standard error. The agent reaches the offered objects through their public methods.
 */
public final class CapabilityContainer {

    /** {major, minor} pairs of the ARMR versions a policy may require. */
    private static final int[][] SUPPORTED_ARMR_VERSIONS = {{1, 0}};

    private static final Map<String, Object> CAPABILITIES;

    static {
        Map<String, Object> capabilities = new HashMap<>();
        capabilities.put("console.logging", new ConsoleLogging());
        capabilities.put("armr.supportedArmrVersions", SUPPORTED_ARMR_VERSIONS);
        capabilities.put("events.common", new CommonEvents());
        CAPABILITIES = Collections.unmodifiableMap(capabilities);
    }

    private CapabilityContainer() {
    }

    public static Map<String, Object> getCapabilities() {
        return CAPABILITIES;
    }

    /**
     * Agent console messages, one line each, marked with their level.
     */
    public static final class ConsoleLogging {

        public void severe(String message) {
            System.err.println("[valvirel] SEVERE: " + message);
        }

        public void warning(String message) {
            System.err.println("[valvirel] WARNING: " + message);
        }

        public void info(String message) {
            System.err.println("[valvirel] INFO: " + message);
        }
    }

    /**
     * Security and engine events. The first argument is the whole CEF message; the others repeat
     * its header fields and extensions for a host that stores them apart.
     */
    public static final class CommonEvents {

        public void cefEvent(String cefMessage, String[] headerFields, String[][] extensions) {
            System.err.println(cefMessage);
        }
    }
}
