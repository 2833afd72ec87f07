/*
 * Tells whether discovery is wanted and notifies listeners when that answer may have changed.
 */
package valvirel.core.apip.integration;

public interface DiscoveryRequest {

    boolean shouldDiscover();

    void addChangeListener(Runnable listener);
}
