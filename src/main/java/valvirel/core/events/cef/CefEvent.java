/*
 * Holds one CEF event: its header fields, severity, creation time and a mutable map of extensions.
 * The public constructor stamps the current time, and callers then add extensions. The map
 * returned by getExtensions is the live one, so ExtensionsRedactionCefEventService can remove or
 * rewrite entries in place before DefaultCefEventService formats the event.
 */
package valvirel.core.events.cef;

import java.util.HashMap;
import java.util.Map;

public class CefEvent {

    private final String                   deviceProduct;
    private final String                   deviceVersion;
    private final String                   deviceEventClassId;
    private final CefEventType             cefEventType;
    private final CefSeverity              severity;
    private final long                     eventTimestamp;

    /**
     * A HashMap keeps no order, so extensions reach the CEF message in hash order, and adding a
     * key again overwrites its earlier value.
     */
    private final HashMap<String, String>  extensions = new HashMap<>();

    public CefEvent(String deviceProduct,
                    String deviceVersion,
                    String deviceEventClassId,
                    CefEventType cefEventType,
                    CefSeverity severity) {
        // The timestamp is taken when the event is built, not when it is processed, and it later
        // becomes the rt extension.
        this(System.currentTimeMillis(), deviceProduct, deviceVersion, deviceEventClassId, cefEventType, severity);
    }

    private CefEvent(long eventTimestamp,
                    String deviceProduct,
                    String deviceVersion,
                    String deviceEventClassId,
                    CefEventType cefEventType,
                    CefSeverity severity) {
        this.eventTimestamp = eventTimestamp;
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.deviceEventClassId = deviceEventClassId;
        this.cefEventType = cefEventType;
        // A null severity becomes UNKNOWN, so getSeverity never returns null, which the header
        // writer and the syslog priority switch depend on.
        this.severity = severity != null ? severity : CefSeverity.UNKNOWN;
    }

    public void addExtension(String extName, String extValue) {
        // Null names or values are dropped silently, which keeps the map free of nulls that the
        // extension writers would fail on when they call length().
        if (extName == null || extValue == null) {
            return;
        }
        extensions.put(extName, extValue);
    }

    public Map<String, String> getExtensions() {
        // Returns the live map rather than a copy, so a removal through its iterator changes this
        // event.
        return extensions;
    }

    public CefEventType getCefEventType() {
        return cefEventType;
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

    public CefSeverity getSeverity() {
        return severity;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }
}
