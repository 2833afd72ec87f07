/*
 * Implements the ServletTrampoline hooks by forwarding each call to one of two collaborators:
 * request, filter and servlet-service hooks go to ServletRequestTraps, while response, writer,
 * cookie and page-context hooks go to ServletResponseTraps. Requests, responses and the other
 * servlet objects arrive typed as Object and are passed through unchanged. Only two hooks
 * transform anything: the long content length is clamped to int range before forwarding, and the
 * output stream result is cast to OutputStream.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.trampolines.ServletTrampoline;

/**
 * Servlet implementation of Trampoline.
 *
 */
public final class ServletTrampolineImpl extends ServletTrampoline {

  /**
   * Receives every request-side hook, including doFilter and servlet service.
   */
  private final ServletRequestTraps servletRequestTraps;
  /**
   * Receives every response-side hook, including the page-context ones.
   */
  private final ServletResponseTraps servletResponseTraps;
  
  /**
   * Both collaborators are stored as given with no null check, so a null one fails with
   * NullPointerException only when a hook that uses it runs.
   */
  public ServletTrampolineImpl(
      final ServletRequestTraps servletRequestTraps,
      final ServletResponseTraps servletResponseTraps) {
    this.servletRequestTraps = servletRequestTraps;
    this.servletResponseTraps = servletResponseTraps;
  }

  /**
   * Exceptions thrown by the filter trap propagate unchanged to the trampoline's caller.
   */
  @Override
  protected void doFilterImpl(final Object filter,
      final Object servletRequest, final Object servletResponse,
      final Object filterChain) throws Exception, IOException {
    servletRequestTraps.doFilter(filter, servletRequest, servletResponse,
        filterChain);
  }

  /**
   * This parameter lookup and the three after it return whatever the request trap returns, with no
   * conversion.
   */
  @Override
  protected String getParameterImpl(final Object servletRequest, final String name) {
    return servletRequestTraps.getParameter(servletRequest, name);
  }

  @Override
  protected String[] getParameterValuesImpl(final Object servletRequest, final String name) {
    return servletRequestTraps.getParameterValues(servletRequest, name);
  }

  @Override
  protected Object getParameterMapImpl(final Object servletRequest) {
    return servletRequestTraps.getParameterMap(servletRequest);
  }

  @Override
  protected Enumeration getParameterNamesImpl(final Object servletRequest) {
    return servletRequestTraps.getParameterNames(servletRequest);
  }

  @Override
  protected Object getReaderImpl(final Object servletRequest) {
    return servletRequestTraps.getReader(servletRequest);
  }

  @Override
  protected Object getInputStreamImpl(final Object servletRequest) {
    return servletRequestTraps.getInputStream(servletRequest);
  }

  /**
   * Overload with an explicit create flag; the one below calls the trap's single-argument
   * getSession, leaving the default behaviour to that trap.
   */
  @Override
  protected Object getSessionImpl(final Object servletRequest, final boolean create) {
    return servletRequestTraps.getSession(servletRequest, create);
  }

  @Override
  protected Object getSessionImpl(final Object servletRequest) {
    return servletRequestTraps.getSession(servletRequest);
  }

  @Override
  protected String getHeaderImpl(final Object servletRequest, final String name) {
    return servletRequestTraps.getHeader(servletRequest, name);
  }

  @Override
  protected String getMethodImpl(final Object servletRequest) {
    return servletRequestTraps.getMethod(servletRequest);
  }

  @Override
  protected String getPathInfoImpl(final Object servletRequest) {
    return servletRequestTraps.getPathInfo(servletRequest);
  }

  @Override
  protected String getPathTranslatedImpl(final Object servletRequest) {
    return servletRequestTraps.getPathTranslated(servletRequest);
  }

  @Override
  protected String getQueryStringImpl(final Object servletRequest) {
    return servletRequestTraps.getQueryString(servletRequest);
  }

  @Override
  protected String getRequestURIImpl(final Object servletRequest) {
    return servletRequestTraps.getRequestURI(servletRequest);
  }

  @Override
  protected StringBuffer getRequestURLImpl(final Object servletRequest) {
    return servletRequestTraps.getRequestURL(servletRequest);
  }

  @Override
  protected String getServletPathImpl(final Object servletRequest) {
    return servletRequestTraps.getServletPath(servletRequest);
  }

  @Override
  protected Enumeration getHeadersImpl(final Object servletRequest,
      final String name) {
    return servletRequestTraps.getHeaders(servletRequest, name);
  }

  @Override
  protected Enumeration getHeaderNamesImpl(final Object servletRequest) {
    return servletRequestTraps.getHeaderNames(servletRequest);
  }

  @Override
  protected Object[] getCookiesImpl(final Object servletRequest) {
    return servletRequestTraps.getCookies(servletRequest);
  }

  /**
   * Servlet service is routed through the request traps, not the response traps, even though it
   * also receives the response.
   */
  @Override
  protected void serviceImpl(final Object servlet,
      final Object servletRequest, final Object servletResponse)
          throws Exception, IOException {
    servletRequestTraps.servletService(servlet, servletRequest, servletResponse);
  }

  @Override
  protected void setContentLengthImpl(final Object response, final int length) {
    servletResponseTraps.setContentLength(response, length);
  }

  /**
   * Forwards to the same int setContentLength trap as the method above.
   */
  @Override
  protected void setContentLengthLongImpl(final Object response, final long length) {
    // Math.min caps the value before the cast, so 3,000,000,000 becomes 2,147,483,647 instead of
    // wrapping to the negative int -1,294,967,296.
    servletResponseTraps.setContentLength(response, (int) Math.min(length, Integer.MAX_VALUE));
  }

  @Override
  protected void setHeaderImpl(final Object httpResponse, final String name, final String value) {
    servletResponseTraps.setHeader(httpResponse, name, value);
  }

  @Override
  protected void addHeaderImpl(final Object httpResponse, final String name, final String value) {
    servletResponseTraps.addHeader(httpResponse, name, value);
  }

  @Override
  protected void sendRedirectImpl(final Object httpResponse, final String location) throws IOException {
    servletResponseTraps.sendRedirect(httpResponse, location);
  }

  /**
   * The writer result stays an untyped Object, unlike getOutputStreamImpl below.
   */
  @Override
  protected Object getWriterImpl(final Object servletResponse) throws IOException {
    return servletResponseTraps.invokeGetWriter(servletResponse);
  }

  @Override
  protected OutputStream getOutputStreamImpl(final Object servletResponse) throws IOException {
    final Object result = servletResponseTraps.invokeGetOutputStream(servletResponse);
    // A null result passes the cast; a result of any other type throws ClassCastException here.
    return (OutputStream) result;
  }

  /**
   * This hook and popBodyImpl take a page context object rather than a response, yet both are
   * served by the response traps.
   */
  @Override
  protected Object getOutImpl(final Object pageContext) {
    return servletResponseTraps.invokeGetOut(pageContext);
  }

  @Override
  protected Object popBodyImpl(final Object pageContext) {
    return servletResponseTraps.invokePopBody(pageContext);
  }

  @Override
  protected void addCookieImpl(final Object httpResponse, final Object cookie) {
    servletResponseTraps.addCookie(httpResponse, cookie);
  }
}
