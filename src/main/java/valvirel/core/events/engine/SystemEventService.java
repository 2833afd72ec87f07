/*
 * Abstract sink for engine and system events, with a NOOP instance that drops everything.
 */
package valvirel.core.events.engine;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public abstract class SystemEventService {

    public abstract void processEngineEvent(EngineEvent event);

    public abstract void processSystemEvent(SystemEvent event);

    /**
     * Final, so subclasses implement only the event-object overload; the message is stored under
     * the msg extension.
     */
    public final void processEngineEvent(CefEventType eventType, CefSeverity severity, String message) {
        EngineEvent event = new EngineEvent(eventType, severity);
        event.addExtension("msg", message);
        processEngineEvent(event);
    }

    public static final SystemEventService NOOP = new SystemEventService() {
        @Override
        public void processSystemEvent(SystemEvent event) {
        }

        @Override
        public void processEngineEvent(EngineEvent event) {
        }
    };
}
