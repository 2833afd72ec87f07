/*
 * Turns engine events and system events into CefEvent objects and hands each one to a single
 * transport service. Engine events get their product, version and class id from the labels given
 * at construction, while system events carry their own. In both cases every extension entry is
 * copied onto the CEF event before it is sent.
 */
package valvirel.core.events.engine;

import java.util.Map;

import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventService;

public final class DefaultSystemEventService extends SystemEventService {

    private final String agentLabel;
    private final String implementationVersion;
    private final String engineLabel;
    private final CefEventService transport;

    public DefaultSystemEventService(CefEventService transport, String agentName, String implementationVersion,
                                     String engineLabel) {
        this.transport = transport;
        this.agentLabel = agentName;
        this.implementationVersion = implementationVersion;
        this.engineLabel = engineLabel;
    }

    @Override
    public void processEngineEvent(EngineEvent event) {
        // The agent name passed to the constructor becomes the first CefEvent argument, and the
        // engine label becomes the third.
        CefEvent cefEvent = new CefEvent(agentLabel, implementationVersion, engineLabel, event.eventType(),
                event.getSeverity());
        for(Map.Entry<String, String> extension : event.getExtensions().entrySet()) {
            cefEvent.addExtension(extension.getKey(), extension.getValue());
        }
        sendEvent(cefEvent);
    }

    @Override
    public void processSystemEvent(SystemEvent event) {
        CefEvent cefEvent = new CefEvent(event.getDeviceProduct(), event.getDeviceVersion(),
                event.getDeviceEventClassId(), event.getEventType(), event.getSeverity());
        for(Map.Entry<String, String> extension : event.getExtensions().entrySet()) {
            cefEvent.addExtension(extension.getKey(), extension.getValue());
        }
        sendEvent(cefEvent);
    }

    private void sendEvent(CefEvent cefEvent) {
        // The flag is fixed to false, so nothing sent through this service is marked
        // high-frequency.
        transport.processEvent(cefEvent, false);
    }
}
