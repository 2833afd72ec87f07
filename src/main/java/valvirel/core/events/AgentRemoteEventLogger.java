/*
 * Adapts a CefEvent into the flat string arrays that a CefEventListener accepts, and forwards them
 * together with the syslog header on each log call.
 */
package valvirel.core.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.events.cef.CefEvent;

public final class AgentRemoteEventLogger implements RemoteEventLogger {

  private final CefEventListener peer;

  public AgentRemoteEventLogger(CefEventListener peer) {
    this.peer = peer;
  }

  @Override
  public void log(String syslogHeader, CefEvent cefEvent) {
    peer.cefEvent(syslogHeader, getHeaderProperties(cefEvent), getMcExtensions(cefEvent));
  }

  /**
   * Turns each extension entry into a two-element {key, value} array in the map's iteration order.
   * An empty map yields an empty outer array rather than null.
   */
  private String[][] getMcExtensions(CefEvent cefEvent) {
    Map<String, String> extensions = cefEvent.getExtensions();
    Collection<String[]> result = new ArrayList<String[]>(extensions.size());
    for (Map.Entry<String, String> extension : extensions.entrySet()) {
      result.add(new String[]{extension.getKey(), extension.getValue()});
    }

    return result.toArray(new String[0][]);
  }

  /**
   * Header fields are passed by position in this fixed order: product, version, event class id,
   * event type name, severity label.
   */
  private static String[] getHeaderProperties(CefEvent cefEvent) {
    return new String[]{
            cefEvent.getDeviceProduct(),
            cefEvent.getDeviceVersion(),
            cefEvent.getDeviceEventClassId(),
            cefEvent.getCefEventType().getName(),
            cefEvent.getSeverity().getLabel()
    };
  }
}
