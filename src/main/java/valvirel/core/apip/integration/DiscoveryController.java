/*
 * Runs Spring Boot API discovery at most once, after discovery has been requested and a Spring
 * application context exists. install attaches a notifier to both context and request changes.
 * Each notification checks shouldDiscover and then fetches the context. On the first attempt with
 * a non-null context, the controller reports the start to the callback, followed by either
 * completion or failure.
 */
package valvirel.core.apip.integration;

import java.util.concurrent.atomic.AtomicBoolean;

import valvirel.core.apip.spring.boot.discovery.ApplicationContextProvider;
import valvirel.core.apip.spring.boot.discovery.SpringBootDiscovery;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;

public final class DiscoveryController {

    /**
     * Set by the first attempt that has a context and never cleared, so this controller does not
     * retry a failed run.
     */
    private final AtomicBoolean discoveryInitiated = new AtomicBoolean(false);
    private final DiscoveryStatusCallback callback;
    private final ApplicationContextProvider springAppContextProvider;

    private DiscoveryController(
            DiscoveryRequest discoveryRequest,
            DiscoveryStatusCallback callback,
            ApplicationContextProvider springAppContextProvider) {
        this.callback = callback;
        this.springAppContextProvider = springAppContextProvider;
    }

    void maybeRunDiscovery() {
        Object maybeSpringContext = springAppContextProvider.getApplicationContext();
        maybeRunDiscoveryWith(maybeSpringContext);
    }

    private void maybeRunDiscoveryWith(Object maybeSpringContext) {
        // A missing context returns before the flag is set, so a later notification can still
        // start discovery.
        if (maybeSpringContext == null) {
            return;
        }
        // getAndSet lets exactly one caller through, even when notifications arrive concurrently.
        if (discoveryInitiated.getAndSet(true)) {
            return;
        }
        long discoveryTimestamp = System.currentTimeMillis();
        callback.discoveryStarted(discoveryTimestamp);
        // The try also covers discoveryComplete, so an exception thrown inside the callback is
        // reported through discoveryFailed too. discoveryStarted sits outside the try.
        try {
            ApiConfiguration apiData = SpringBootDiscovery.extractApiConfigurationFromApplicationContext(maybeSpringContext);
            callback.discoveryComplete(apiData);
        } catch (Throwable t) {
            callback.discoveryFailed(t);
        }
    }

    /**
     * Listeners are registered before the first attempt, so a change that arrives during install
     * still triggers discovery. The first direct attempt also checks shouldDiscover.
     */
    public static void install(
            final DiscoveryRequest discoveryRequest,
            DiscoveryStatusCallback discoveryCallback,
            final ApplicationContextProvider springContextProvider) {
        final DiscoveryController ctl = new DiscoveryController(discoveryRequest, discoveryCallback, springContextProvider);
        Runnable notifier = new Runnable() {
            @Override
            public void run() {
                if (discoveryRequest.shouldDiscover()) {
                    ctl.maybeRunDiscovery();
                }
            }
        };
        springContextProvider.addListener(notifier);
        discoveryRequest.addChangeListener(notifier);
        // Runs once right away, in case both conditions already hold.
        notifier.run();
    }

}
