/*
 * Sink for CEF events tagged with an agent name; NOOP discards every event given to it.
 */
package valvirel.core.events;

import valvirel.core.events.cef.CefEvent;

public interface RemoteEventLogger {
    RemoteEventLogger NOOP = new RemoteEventLogger() {
        @Override public void log(String armrAgentName, CefEvent cefEvent) { }
    };
    void log(String armrAgentName, CefEvent cefEvent);
}
