package oceanic.ai;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the management portal and launcher that host the agent in a managed installation;
 * neither is part of this build. It offers only the capabilities the agent requires: console
 * logging to standard error, the ARMR versions the policy reader takes, each CEF event as one
 * line on standard error, and a standing request for API discovery whose records are written on
 * standard error too. The agent reaches the offered objects through their public methods.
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
        capabilities.put("apip.discovery.request", new ApiDiscoveryRequest());
        capabilities.put("apip.discovery.callback", new ApiDiscovery());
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

    /**
     * The host's request for API discovery: always wanted, on this node, named by its host name.
     * The answer never changes, so no listener is kept.
     */
    public static final class ApiDiscoveryRequest {

        private final String nodeId = localHostName();

        public boolean shouldDiscover() {
            return true;
        }

        public String getNodeId() {
            return nodeId;
        }

        public void addChangeListener(Runnable listener) {
        }

        private static String localHostName() {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                return InetAddress.getLoopbackAddress().getHostName();
            }
        }
    }

    /**
     * The outcome of API discovery. A managed installation's portal keeps the records as the
     * application's API inventory; here each record, the JSON of one route's path and HTTP
     * method, is one line on standard error.
     */
    public static final class ApiDiscovery {

        public void discoveryStarted(long contextId) {
            System.err.println("[valvirel] API discovery started");
        }

        public void discoveryCompleted(Collection<String> apis) {
            for (String api : apis) {
                System.err.println(api);
            }
        }

        public void discoveryFailed(Throwable cause) {
            System.err.println("[valvirel] API discovery failed: " + cause);
        }
    }
}
