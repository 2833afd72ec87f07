/*
 * Builds a TaintDescription whose extensions map holds request details copied from a ThreadEvent's
 * servlet state at construction time. Each of the six possible keys is added only when its source
 * value is non-null, so the map can hold anywhere from zero to six entries.
 */
package valvirel.core.servlet;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.tainting.TaintDescription;

/**
 * ServletTaintDescription extracts the TaintDescription from ThreadEvent 
 * for a HttpServlet request.
 *
 */
final class ServletTaintDescription extends TaintDescription {

  /**
   * Factory method.
   */
  static TaintDescription fromServletThreadEvent(final ThreadEvent threadEvent) {
    // A null event gets the shared unavailable description instead of an empty
    // ServletTaintDescription.
    if (threadEvent == null) {
      return TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION;
    }
    return new ServletTaintDescription(threadEvent);
  }

  /**
   * Sized for the six keys the constructor can add.
   */
  private final HashMap<String, String> extensions = new HashMap<String, String>(6);

  private  ServletTaintDescription(final ThreadEvent threadEvent) {
    final ServletRequestInitialAttributes requestInitialAttributes =
        ServletServiceEvent.getRequestInitialAttributes(threadEvent);
    if (requestInitialAttributes != null && requestInitialAttributes.requestUri != null) {
      extensions.put("httpRequestUri", requestInitialAttributes.requestUri);
    }

    final String internalHttpRequestUri =
        ServletServiceEvent.getCurrentHttpRequestURI(threadEvent);
    if (internalHttpRequestUri != null) {
      extensions.put("internalHttpRequestUri", internalHttpRequestUri);
    }

    final String sessionId = ServletServiceEvent.getCurrentHttpSessionID(threadEvent);
    if (sessionId != null) {
      extensions.put("httpSessionId", sessionId);
    }

    final ServletRequestMetadataAttributes requestMetadataAttributes =
        ServletServiceEvent.getRequestMetadataAttributes(threadEvent);
    // Remote user and cookies are checked separately, so either one can be present without the
    // other.
    if (requestMetadataAttributes != null) {
      if (requestMetadataAttributes.remoteUser != null) {
        extensions.put("httpRemoteUser", requestMetadataAttributes.remoteUser);
      }
      if (requestMetadataAttributes.requestCookiesCsv != null) {
        extensions.put("httpCookies", requestMetadataAttributes.requestCookiesCsv);
      }
    }

    final String remoteIpAddress =
        ServletServiceEvent.getCurrentRequestRemoteIpAddress(threadEvent);
    if (remoteIpAddress != null) {
      extensions.put("remoteIpAddress", remoteIpAddress);
    }
  }

  @Override
  public Map<String, String> getExtensions() {
    // The internal map itself is returned, so changes a caller makes to it show up in this
    // description.
    return extensions;
  }

}
