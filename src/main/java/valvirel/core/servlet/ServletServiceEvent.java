/*
 * Keeps per-request servlet state on the ThreadEvent supplied by one shared ThreadEventCache,
 * through setter and getter pairs that each store or read one ServletServiceEventKeys entry. Every
 * accessor takes the event as a parameter and does nothing, or returns null or false, when that
 * event is null, so callers need not check for a missing event. extractTaintData ties the pairs
 * together: it reads the current event, reuses or builds a TaintDescription from the values the
 * setters stored, and writes it back under its own key. Values therefore appear in a description
 * only if their setters ran on the same event before it was built.
 */
package valvirel.core.servlet;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/*
 * Handles ThreadEvents to track state. 
 */
public final class ServletServiceEvent {

  /**
   * Single cache shared by all static methods here; startEvent and getCurrentEvent only delegate
   * to it, so which event counts as current is decided by ThreadEventCache.
   */
  private static final ThreadEventCache EVENTS = new ThreadEventCache();
    
  public static ThreadEvent startEvent() {
    return EVENTS.startEvent();
  }

  public static ThreadEvent getCurrentEvent() {
    return EVENTS.getCurrentEvent();
  }

  /**
   * Generic form of the typed getters below; a null event yields null rather than an exception.
   */
  static Object getCurrentStateValue(ThreadEvent currentTE, Object key) {
    if (currentTE != null) {
      return currentTE.getState(key);
    }
    return null;
  }
  
  /**
   * Returns true only when an event was present and the value was stored, letting callers tell a
   * dropped write from a completed one.
   */
  static boolean setCurrentState(ThreadEvent currentTE,
      Object key, Object value) {
    if (currentTE != null) {
      currentTE.setState(key, value);
      return true;
    }
    return false;
  }

  /**
   * Builds the TaintData for a taint source from the current event, falling back to the
   * unavailable description when there is no event or when building fails.
   */
  static TaintData extractTaintData(final TaintSource taintSource) {
    final ThreadEvent threadEvent = getCurrentEvent();

    if (threadEvent == null) {
      return new TaintData(taintSource,
          TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
    }

    // A stored description is reused only while the session is still Unknown.
    TaintDescription taintDescription = getTaintDescription(threadEvent);
    // Reuse applies only when the stored session id equals "Unknown"; with a session id such as
    // "abc123", or with none stored (null), the description is rebuilt and the stored one
    // overwritten on every call.
    if (taintDescription != null
        && SessionHandle.UNKNOWN_SESSION_ID.equals(
            getCurrentHttpSessionID(threadEvent))) {
      return new TaintData(taintSource, taintDescription);
    }

    try {
      // HTTP requests get the full servlet description; any other event gets a single
      // remoteIpAddress pair, whose value is null if setRequestRemoteIpAddress never ran on this
      // event.
      taintDescription = isHttpServletRequest(threadEvent)
          ? ServletTaintDescription.fromServletThreadEvent(threadEvent)
              : TaintDescription.fromKeyValuePair("remoteIpAddress",
                  getCurrentRequestRemoteIpAddress(threadEvent));
    } catch (Throwable t) {
      // Catching Throwable means any failure, Errors included, ends in the unavailable description
      // instead of propagating to the code that asked for taint data.
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
      // This fallback is stored below like any built description, so a later call with an
      // "Unknown" session reuses it.
      taintDescription = TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION;
    }

    // Store the description in the event.
    setTaintDescription(threadEvent, taintDescription);

    return new TaintData(taintSource, taintDescription);
  }

  public static void setCurrentHttpRequestURI(ThreadEvent currentTE, String value) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI, value);
    }
  }

  public static String getCurrentHttpRequestURI(ThreadEvent currentTE) {
    if (currentTE != null) {
      return (String) currentTE.getState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI);
    }
    return null;
  }

  /**
   * Feeds both the reuse check in extractTaintData and the httpSessionId extension of
   * ServletTaintDescription.
   */
  static void setHttpSessionID(ThreadEvent currentTE, String value) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID, value);
    }
  }

  public static String getCurrentHttpSessionID(ThreadEvent currentTE) {
    if (currentTE != null) {
      return (String) currentTE.getState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID);
    }
    return null;
  }

  static void setRequestRemoteIpAddress(ThreadEvent currentTE, String value) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, value);
    }
  }

  public static String getCurrentRequestRemoteIpAddress(ThreadEvent currentTE) {
    if (currentTE != null) {
      return (String) currentTE.getState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS);
    }
    return null;
  }

  static void setServletResponse(ThreadEvent currentTE, Object value) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.SERVLET_RESPONSE, value);
    }
  }

  static Object getCurrentServletResponse(ThreadEvent currentTE) {
    if (currentTE != null) {
      return currentTE.getState(ServletServiceEventKeys.SERVLET_RESPONSE);
    }
    return null;
  }

  static void setRequestLocalAddress(ThreadEvent currentTE, String value) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, value);
    }
  }

  public static String getCurrentRequestLocalAddress(ThreadEvent currentTE) {
    if (currentTE != null) {
      return (String) currentTE.getState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS);
    }
    return null;
  }

  static void setRequestLocalPort(ThreadEvent currentTE, String value) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.REQUEST_LOCAL_PORT, value);
    }
  }

  public static String getCurrentRequestLocalPort(ThreadEvent currentTE) {
    if (currentTE != null) {
      return (String) currentTE.getState(ServletServiceEventKeys.REQUEST_LOCAL_PORT);
    }
    return null;
  }

  /**
   * The flag is stored autoboxed, and Boolean.valueOf maps it to the cached Boolean.TRUE or
   * Boolean.FALSE instance.
   */
  static void seenHttpServletRequest(ThreadEvent currentTE, boolean isHttpServletRequest) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.IS_HTTP_REQUEST, isHttpServletRequest);
    }
  }

  static boolean isHttpServletRequest(ThreadEvent currentTE) {
    if (currentTE != null) {
      // The identity comparison works because of that boxing; a flag that was never set (null)
      // reads as false.
      return (currentTE.getState(ServletServiceEventKeys.IS_HTTP_REQUEST) == Boolean.TRUE);
    }
    return false;
  }

  static void setRequestInitialAttributes(final ThreadEvent currentTE,
      final ServletRequestInitialAttributes requestInitialAttributes) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.REQUEST_INITIAL_ATTRIBUTES,
          requestInitialAttributes);
    }
  }

  public static ServletRequestInitialAttributes getRequestInitialAttributes(
      final ThreadEvent currentTE) {

    if (currentTE != null) {
      return (ServletRequestInitialAttributes) currentTE.getState(
          ServletServiceEventKeys.REQUEST_INITIAL_ATTRIBUTES);
    }
    return null;
  }

  static void setRequestHeaderAttributes(final ThreadEvent currentTE,
      final ServletRequestHeaders servletRequestHeaders) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.REQUEST_HEADER_ATTRIBUTES,
          servletRequestHeaders);
    }
  }

  public static ServletRequestHeaders getRequestHeaderAttributes(
      final ThreadEvent currentTE) {
    if (currentTE != null) {
      return (ServletRequestHeaders) currentTE.getState(
          ServletServiceEventKeys.REQUEST_HEADER_ATTRIBUTES);
    }
    return null;
  }

  static void setRequestMetadataAttributes(final ThreadEvent currentTE,
      final ServletRequestMetadataAttributes requestMetadataAttributes) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.REQUEST_METADATA_ATTRIBUTES,
          requestMetadataAttributes);
    }
  }

  public static ServletRequestMetadataAttributes getRequestMetadataAttributes(
      final ThreadEvent currentTE) {
    if (currentTE != null) {
      return (ServletRequestMetadataAttributes) currentTE.getState(
          ServletServiceEventKeys.REQUEST_METADATA_ATTRIBUTES);
    }
    return null;
  }

  /**
   * Private pair: only extractTaintData reads and writes the cached description.
   */
  private static void setTaintDescription(ThreadEvent currentTE,
      TaintDescription taintDescription) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION,
          taintDescription);
    }
  }

  private static TaintDescription getTaintDescription(ThreadEvent currentTE) {
    if (currentTE != null) {
      return (TaintDescription) currentTE.getState(
          ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION);
    }
    return null;
  }

  static void csrfOriginValidationFailed(ThreadEvent currentTE) {
    if (currentTE != null) {
      currentTE.setState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED,
          Boolean.TRUE);
    }
  }

  static boolean hasCSRFOriginValidationFailed(ThreadEvent currentTE) {
    if (currentTE != null) {
      // The check is presence only, so any non-null value under this key, not just TRUE, reads as
      // failed.
      return (currentTE.getState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED) != null);
    }
    return false;
  }

}
