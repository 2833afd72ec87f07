/*
 * Engine event with a fixed type and severity, plus a string-to-string extension map that callers
 * fill before passing the event to a SystemEventService.
 */
package valvirel.core.events.engine;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public class EngineEvent {
    private final CefEventType eventType;
    private final CefSeverity severity;
    private final Map<String, String> extensions = new HashMap<>();

    public EngineEvent(CefEventType eventType, CefSeverity severity) {
        this.eventType = eventType;
        this.severity = severity;
    }

    CefEventType eventType() {
        return eventType;
    }

    CefSeverity getSeverity() {
        return severity;
    }

    public Map<String, String> getExtensions() {
        return extensions;
    }

    public void addExtension(String key, String value){
        extensions.put(key,value);
    }

    /**
     * The map keeps one value per key, so this replaces any earlier outcome value on the event.
     */
    public static void setOutcomeSuccess(EngineEvent event) {
        event.addExtension("outcome", "success");
    }
}
