/*
 * Event that carries its own device product, version and class id alongside its type and severity.
 * DefaultSystemEventService can therefore build a CEF event from it without agent-level labels.
 * Only the extension map changes after construction.
 */
package valvirel.core.events.engine;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public class SystemEvent {

    private final String deviceProduct;
    private final String deviceVersion;
    private final String deviceEventClassId;
    private final CefEventType eventType;
    private final CefSeverity severity;
    /**
     * As a HashMap, it keeps one value per key, so a repeated addExtension with the same key
     * overwrites the earlier value; iteration order is unspecified.
     */
    private final Map<String, String> extensions = new HashMap<>();

    public SystemEvent(String deviceProduct,String deviceVersion, String deviceEventClassId,
                 CefEventType eventType, CefSeverity severity) {
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.deviceEventClassId = deviceEventClassId;
        this.eventType = eventType;
        this.severity = severity;
    }

    public String getDeviceProduct() {
        return deviceProduct;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getDeviceEventClassId() {
        return deviceEventClassId;
    }

    public CefEventType getEventType() {
        return eventType;
    }

    public CefSeverity getSeverity() {
        return severity;
    }

    /**
     * Returns the field itself, so changes made through this map show up in the event.
     */
    public Map<String, String> getExtensions() {
        return extensions;
    }

    public void addExtension(String key, String value){
        extensions.put(key,value);
    }
}
