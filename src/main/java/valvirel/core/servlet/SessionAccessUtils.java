package valvirel.core.servlet;

import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.logging.BuiltInSelfTest;

/**
 * SessionAccessUtils holds HttpSession utility methods.
 *
 */
class SessionAccessUtils {

  /**
   * Returns the existing session of the request without creating one.
   * 
   * @param servletRequestAccess
   * @param request
   * @return HttpSession if available or null
   */
  static Object getSession(ServletRequestAccessor servletRequestAccess,
      Object request) {
    // Passing false means this lookup never creates a session.
    Object httpSession = null;
    try {
      httpSession = servletRequestAccess.getSessionOrNull(request, false);
    } catch (Throwable t) {
      // Any failure during the lookup is reported as "no session" instead of being thrown.
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
      return null;
    }
    return httpSession;
  }

}
