/*
 * Forwards discovery events to an agent callback and turns a discovered API configuration into a
 * flat list of serialized endpoint strings. discoveryStarted must come first, because it stores
 * the timestamp that each later serialized endpoint carries. The node id is read from the provider
 * once per endpoint.
 */
package valvirel.core.apip.integration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.apip.spring.boot.model.ApiBinding;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;
import valvirel.core.apip.spring.boot.model.ModelWriter;
import valvirel.core.apip.spring.boot.model.Route;

public class AgentDiscoveryStatusCallbackAdapter implements DiscoveryStatusCallback {

    /**
     * Stands in for a route that declares no supported methods, so such a route yields one "*"
     * entry per path pattern.
     */
    private static final Set<String> ALL_METHODS = Collections.singleton("*");

    private final ApiDiscoveryCallback peer;
    private final NodeIdProvider nodeIdProvider;
    /**
     * Stays 0 until discoveryStarted is called.
     */
    private long discoveryTimestamp;

    public AgentDiscoveryStatusCallbackAdapter(ApiDiscoveryCallback peer,
                                               NodeIdProvider nodeIdProvider) {
        this.peer = peer;
        this.nodeIdProvider = nodeIdProvider;
    }

    @Override
    public void discoveryStarted(long discoveryTimestamp) {
        this.discoveryTimestamp = discoveryTimestamp;
        peer.discoveryStarted(discoveryTimestamp);
    }

    @Override
    public void discoveryComplete(ApiConfiguration discoveryData) {
        try {
            List<String> discoveredEndpoints = new ArrayList<>();
            // Emits one entry per binding, path pattern and method. For example, a route with two
            // path patterns and methods GET and POST produces four strings.
            for (ApiBinding binding : discoveryData.getBindings()) {
                Route route = binding.getRoute();
                for (String pathPattern : route.getPathPatterns()) {
                    Collection<String> methods = route.getSupportedMethods() == null ? ALL_METHODS : route.getSupportedMethods();
                    for (String method : methods) {
                        discoveredEndpoints.add(serializeEndpoint(discoveryData, binding, pathPattern, method));
                    }
                }
            }
            // The list is handed over only when every endpoint has serialized. On an IOException,
            // discoveryCompleted receives nothing and the failure is reported instead.
            peer.discoveryCompleted(discoveredEndpoints);
        } catch (IOException e) {
            discoveryFailed(e);
        }
    }

    private String serializeEndpoint(ApiConfiguration discoveryData, ApiBinding binding, String pathPattern, String method) throws IOException {
        StringBuilder out = new StringBuilder();
        // Writes the V1 form into a fresh builder, using the timestamp stored by discoveryStarted.
        ModelWriter.writeV1(discoveryTimestamp, nodeIdProvider.getNodeId(), discoveryData, method, pathPattern, binding, out);
        return out.toString();
    }

    @Override
    public void discoveryFailed(Throwable t) {
        peer.discoveryFailed(t);
    }
}
