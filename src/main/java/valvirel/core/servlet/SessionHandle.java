package valvirel.core.servlet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.logging.BuiltInSelfTest;

/**
 * SessionHandle regenerates the session ID of authenticated HttpSessions,
 * copying the session attributes over to the new session.
 *
 */
public class SessionHandle {
  /*
   * Session attribute marking that the session ID has already been
   * regenerated, so it is not regenerated twice.
   */
  static final String SESSION_ID_REGENERATED_ATTRIBUTE_NAME =
      "_OCEANIC_SESSION_ID_REGENERATED";

  /**
   * Compared with equals, so any other stored value does not count as regenerated.
   */
  private static final String SESSION_ID_REGENERATED_ATTRIBUTE_VALUE = "TRUE";

  /**
   * Sentinel compared against the stored session ID in ServletServiceEvent.extractTaintData.
   */
  public static final String UNKNOWN_SESSION_ID = "Unknown";

  private final HttpRuleService httpRuleService;
  private final ServletRequestAccessor servletRequestAccess;
  private final HttpSessionAccessor httpSessionAccess;

  /**
   * Constructs SessionHandle with the given rule service and accessors.
   */
  public SessionHandle(
      final HttpRuleService httpRuleService,
      final HttpSessionAccessor httpSessionAccess,
      final ServletRequestAccessor servletRequestAccess) {
    this.httpRuleService = httpRuleService;
    this.httpSessionAccess = httpSessionAccess;
    this.servletRequestAccess = servletRequestAccess;
  }

  /**
   * A null rule storage means the rule is treated as disabled.
   */
  public boolean isRuleEnabled() {
    final HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();
    return (httpRuleStorage != null && httpRuleStorage.hasAuthenticateSessionRule());
  }

  /**
   * wrapper method to perform checks and regenerate session id.
   *
   * @param httpServletRequest - The HttpServletRequest
   */
  synchronized void regenerateSessionID(final Object httpServletRequest) {
    // Both steps run under this object's lock, so two threads cannot check and then regenerate the
    // session at the same time.
    if (isRuleEnabled() && this.isSessionIDRegenerationAllowed(httpServletRequest)) {
      this.regenerateSessionId(httpServletRequest);
    }
  }


  /**
   * checks if session id regeneration is allowed: the request needs a session,
   * an authenticated user, and a session id not regenerated before.
   *
   * @param httpServletRequest - The HttpServletRequest.
   * @return true if session id regeneration is allowed.
   */
  boolean isSessionIDRegenerationAllowed(final Object httpServletRequest) {
    final Object httpSession =
        SessionAccessUtils.getSession(servletRequestAccess, httpServletRequest);
    if (httpSession == null) {
      // nothing to regenerate if no session to begin with
      return false;
    }

    final Object userPrincipal =
        servletRequestAccess.getUserPrincipalOrNull(httpServletRequest);
    if (userPrincipal == null) {
      // the request is not authenticated
      return false;
    }

    // This cast throws ClassCastException if the attribute holds a non-String value.
    String hasSIDbeenRegenerated;
    try {
      hasSIDbeenRegenerated = (String) httpSessionAccess.getAttribute(
          httpSession, SessionHandle.SESSION_ID_REGENERATED_ATTRIBUTE_NAME);
    } catch (IllegalStateException ise) {
      return false;
    }

    return (hasSIDbeenRegenerated == null || !hasSIDbeenRegenerated.equals(
        SessionHandle.SESSION_ID_REGENERATED_ATTRIBUTE_VALUE));
  }

  /**
   * regenerate (re-fingerprint) session id and copy state over.
   *
   * @param httpServletRequest - The HttpServletRequest.
   */
  synchronized void regenerateSessionId(final Object httpServletRequest) {
    Object httpSession =
        SessionAccessUtils.getSession(servletRequestAccess, httpServletRequest);
    if (httpSession == null) {
      return;
    }
    // The attributes must be copied before invalidate, because an invalidated session can no
    // longer be read.
    final HashMap<String, Object> attributes =
        this.copySessionAttributes(httpSession);
    // From here the old session is gone; if creating the new one fails, the request is left with
    // no session and the copied attributes are lost.
    httpSessionAccess.invalidate(httpSession);
    try {
      // create the replacement session with a new id
      httpSession = servletRequestAccess.getSessionOrNull(httpServletRequest, true);
    } catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
      return;
    }
    // The flag is written last, so a regenerated session carries both its restored attributes and
    // the marker that blocks a second regeneration.
    this.addAttributesToSession(attributes, httpSession);
    this.setSessionFixationAttributeFlag(httpSession);
  }

  /**
   * Marks the session as having a regenerated session id.
   *
   * @param httpSession - The HttpSession
   */
  void setSessionFixationAttributeFlag(final Object httpSession) {
    httpSessionAccess.setAttribute(httpSession,
        SessionHandle.SESSION_ID_REGENERATED_ATTRIBUTE_NAME,
        SessionHandle.SESSION_ID_REGENERATED_ATTRIBUTE_VALUE);
  }

  /**
   *
   * @param httpSession - The HttpSession
   * @return a map of the session attributes that was kept so it can be
   *         restored later.
   */
  HashMap<String, Object> copySessionAttributes(final Object httpSession) {
    final HashMap<String, Object> tempMap = new HashMap<String, Object>();
    // A null session gives an empty map, which addAttributesToSession then treats as nothing to
    // do.
    if (httpSession == null) {
      // no need to copy attribute if no session to begin with
      return tempMap;
    }

    @SuppressWarnings("unchecked")
    final Enumeration<String> ea = 
        httpSessionAccess.getAttributeNames(httpSession);
    while (ea.hasMoreElements()) {
      final String attributeName = ea.nextElement();
      final Object attributeValue =
          httpSessionAccess.getAttribute(httpSession, attributeName);
      // References are copied, not the objects, so the new session shares the same attribute
      // instances as the old one.
      tempMap.put(attributeName, attributeValue);
    }
    return tempMap;
  }

  /**
   * Sets the given attributes on the session.
   *
   * @param attributes - The attributes to set
   * @param httpSession - The HttpSession
   */
  void addAttributesToSession(
      final Map<String, Object> attributes, final Object httpSession) {
    // A null or empty map, or a null session, leaves the session unchanged.
    if (attributes == null || attributes.isEmpty() || httpSession == null) {
      return;
    }

    for (final Map.Entry<String, Object> entry : attributes.entrySet()) {
      httpSessionAccess.setAttribute(
          httpSession, entry.getKey(), entry.getValue());
    }
  }
}
