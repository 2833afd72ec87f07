/*
 * Receives discovery progress: a start timestamp, then either the discovered API configuration or
 * the failure.
 */
package valvirel.core.apip.integration;

import valvirel.core.apip.spring.boot.model.ApiConfiguration;

public interface DiscoveryStatusCallback {

    void discoveryStarted(long discoveryTimestamp);

    void discoveryComplete(ApiConfiguration discovery);

    void discoveryFailed(Throwable t);
}
