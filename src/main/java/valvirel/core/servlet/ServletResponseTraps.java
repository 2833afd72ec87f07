/*
 * Wraps the outputs an HTTP servlet response hands out and checks values written into its headers,
 * cookies and redirects. For getWriter, getOutputStream and the JSP getOut/popBody calls, the real
 * output is fetched first and then, depending on disable flags, content type and XSS or CSRF-STP
 * rules, swapped for a verifier's output or for a tag-linked instance of the output's own class.
 * The swapped object is stored in the current ServletServiceEvent state under the original output,
 * so later calls in the same event return it instead of building another. For headers, cookies and
 * redirects, tainted values go through CRLF and redirect checks, and the real call is skipped when
 * a check reports an injection. Location values are passed through CSRF-STP handling before they
 * reach the response.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.accessors.BodyContentAccessor;
import valvirel.core.accessors.CookieAccessor;
import valvirel.core.accessors.JspContextAccessor;
import valvirel.core.accessors.JspWriterAccessor;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.accessors.ServletOutputStreamAccessor;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

public final class ServletResponseTraps {

    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

    /**
     * Compared case-insensitively against the trimmed header name in addHeader and setHeader, and
     * passed as the header name when sendRedirect validates its location.
     */
    private static final String LOCATION_HEADER = "Location";

    /**
     * Shared by csrfStpHandle and setContentLength, which asks it whether the servlet stored for a
     * response is the default servlet.
     */
    private final CsrfStpBackend csrfStpBackend;
    private final CsrfStpHandle csrfStpHandle;
    private final RedirectHandle redirectHandle;
    private final HeaderHandle headerHandle;

    /**
     * Matched as a case-insensitive prefix by isSupportedContentType, so a type with parameters
     * such as "text/html; charset=UTF-8" still counts as HTML.
     */
    private static final String[] HTML_CONTENT_TYPES = {
            "text/html"};

    private final boolean isDebug;
    private final XssBackend xssBackend;
    private final TaintingService taintingService;
    private final HttpRuleService httpRuleService;
    /**
     * Output classes whose names match get a freshly allocated instance of their own class linked
     * to the verifier, instead of the verifier's own output object.
     */
    private final ClassNameMatcher zombiedClassesMatcher;
    /**
     * Holds separate switches for writers, output streams and JSP writers; a set switch returns
     * the raw output without any content-type or rule checks.
     */
    private final DisableOutputVerifiers disableOutputVerifiers;
    /**
     * Read once in the constructor, so later reloads of the value are not seen, unlike the three
     * ReloadableValue fields below, which are kept and handed to each verifier.
     */
    private final boolean bufferlessLexing;
    private final ReloadableValue<String> byteEncodingCharset;
    private final ReloadableValue<Boolean> disableByteLexing;
    private final ReloadableValue<Boolean> disableNonASCIILexing;
    private final ServletApiVersion servletApiVersion;
    private final BodyContentAccessor bodyContentAccess;
    private final CookieAccessor cookieAccess;
    private final JspContextAccessor jspContextAccess;
    private final JspWriterAccessor jspWriterAccess;
    private final ServletResponseAccessor servletResponseAccess;
    private final ServletOutputStreamAccessor servletOutputStreamAccessor;
    private final StringDataWrapperFactory stringDataWrapperFactory;


    public ServletResponseTraps(boolean isDebug,
                                XssBackend xssBackend,
                                TaintingService taintingService,
                                TaintDataOperations taintDataOps,
                                HttpRuleService httpRuleService,
                                ClassNameMatcher zombiedClassesMatcher,
                                DisableOutputVerifiers disableOutputVerifiers,
                                ReloadableValue<Boolean> bufferlessLexingValue,
                                ReloadableValue<String> byteEncodingCharset,
                                ReloadableValue<Boolean> disableByteLexing,
                                ReloadableValue<Boolean> disableNonASCIILexing,
                                ServletAccessors servletAccessors,
                                StringDataWrapperFactory stringDataWrapperFactory) {
        this.isDebug = isDebug;
        this.xssBackend = xssBackend;
        this.taintingService = taintingService;
        this.httpRuleService = httpRuleService;
        this.zombiedClassesMatcher = zombiedClassesMatcher;
        this.disableOutputVerifiers = disableOutputVerifiers;
        // The header, redirect and CSRF-STP helpers are built here from the same rule service and
        // response accessor, so they all act on the same response API.
        headerHandle = new HeaderHandle(httpRuleService, servletAccessors.getServletResponseAccessor());
        redirectHandle = new RedirectHandle(httpRuleService, taintingService, taintDataOps, servletAccessors.getServletResponseAccessor());
        csrfStpBackend = new CsrfStpBackend(httpRuleService);
        csrfStpHandle = new CsrfStpHandle(csrfStpBackend,
                servletAccessors.httpSessionAccess,
                servletAccessors.getServletRequestAccessor(),
                servletAccessors.getServletResponseAccessor());
        // Only the current value is kept; the ReloadableValue itself is not stored.
        bufferlessLexing = bufferlessLexingValue.getValue();
        this.byteEncodingCharset = byteEncodingCharset;
        this.disableByteLexing = disableByteLexing;
        this.disableNonASCIILexing = disableNonASCIILexing;
        servletApiVersion = servletAccessors.servletApiVersion;
        bodyContentAccess = servletAccessors.bodyContentAccess;
        cookieAccess = servletAccessors.cookieAccess;
        jspContextAccess = servletAccessors.getJspContextAccessor();
        jspWriterAccess = servletAccessors.jspWriterAccess;
        servletResponseAccess = servletAccessors.getServletResponseAccessor();
        servletOutputStreamAccessor = servletAccessors.servletOutputStreamAccessor;
        this.stringDataWrapperFactory = stringDataWrapperFactory;
    }

    /**
     * Expects a non-null type; shouldCreateVerifier only calls this after ruling out null and
     * empty. Example: " TEXT/HTML;charset=utf-8" is trimmed, and its first 9 characters match
     * "text/html" ignoring case, so the result is true. "text/plain" matches nothing and gives
     * false.
     */
    private static boolean isSupportedContentType(String contentType) {
        contentType = contentType.trim();
        for (String type : HTML_CONTENT_TYPES) {
            if (contentType.regionMatches(true, 0, type, 0, type.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used for non-HTML content types: true only when there is a current event with a non-null
     * request URI and the XSS backend says HTML lexing must be enforced for that URI.
     */
    private boolean xssRuleForURIEnabled(){
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null) {
            final String requestURI = ServletServiceEvent.getCurrentHttpRequestURI(event);
            if (requestURI != null) {
                return xssBackend.shouldEnforceHTMLLexing(requestURI);
            }
        }
        return false;
    }

    /**
     * Looser than xssRuleForURIEnabled: the URI is passed even when null, and any rule returned,
     * URI-specific or default, is enough to answer true.
     */
    private boolean xssRuleForURIorDefaultEnabled(){
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null){
            final String requestURI = ServletServiceEvent.getCurrentHttpRequestURI(event);
            return xssBackend.getXssRuleForUriOrDefault(requestURI) != null;
        } else
            return false;
    }

    /**
     * Returns {@code true} if the XSS lexer should be attached to the
     * specified servlet output object.
     */
    private boolean shouldCreateVerifier(Object response, Object output, String contentType) {
        // Decision order: missing response or output gives false; then the output's own class;
        // then the response type; then content type. Example: "text/plain" wraps only when the URI
        // enforces HTML lexing, while "text/html", an empty type or null wraps when an XSS rule or
        // default exists or CSRF-STP is enabled.
        if (response != null && output != null) {
            // Wrapping one of this package's own outputs again would stack verifiers on top of
            // each other, so any class whose name starts with "valvirel" is returned unwrapped.
            if (output.getClass().getName().startsWith("valvirel")) {
                // if the output is our class - bail out.
                return false;
            } else if (!servletResponseAccess.isHttpServletResponse(response)) {
                // if the response is not HttpServletResponse - bail out
                return false;
            } else if (!StringUtils.isNullOrEmpty(contentType) &&
                    !isSupportedContentType(contentType)) {
                // A non-HTML body is lexed only when a rule for this URI explicitly forces it.
                return xssRuleForURIEnabled();
            } else {
                // No content type yet is handled the same as HTML.
                return xssRuleForURIorDefaultEnabled() || csrfStpHandle.isRuleEnabled();
            }
        } else {
            if (isDebug) {
                VMLog.debugWithTrace(LOG_CATEGORY, "Failed to create a verifier because there is no response or output object!");
            }
            return false;
        }
    }

    /**
     * Any exception from the accessor becomes null, which shouldCreateVerifier then treats as an
     * unknown type, the same as HTML.
     */
    private String getContentType(Object response) {
        try {
            return servletResponseAccess.getContentType(response);
        } catch (Exception failed) {
            VMLog.debug(LogCategory.SERVLET, "Failed to get the content type of the" +
                    "Servlet response: " + response);
            return null;
        }
    }

    /**
     * Synchronized on this instance; when the verifier could not be built (null), the caller gets
     * the unwrapped output.
     */
    private synchronized Object newPrintWriter(String contentType, Object output) {
        final ServletOutputVerifier verifier = newPrintWriterVerifier(contentType, output);
        if (verifier == null) {
            return output;
        } else {
            return getVerifiedOutput(verifier, output);
        }
    }

    /**
     * Creates a tainted JSP writer.
     */
    private synchronized Object newJspWriter(String contentType, Object output) {
        // When the output's class matches the zombie matcher, an instance of that same class is
        // returned instead of the verifier's output.
        final ServletOutputVerifier verifier = newJspWriterVerifier(contentType, output);
        if (verifier == null) {
            return output;
        } else if (shouldTrapWithZombieClass(output)) {

            // The new instance has the same concrete class as the original, so code that expects
            // that exact type still accepts it; the verifier is reached only through its tag.
            final Object zombieInstance = UnsafeUtils.allocateInstance(output.getClass());

            // link the verifier to the zombie instance
            final Tag tag = TagAccessor.getTag(zombieInstance);
            tag.reference = verifier;

            final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            if (event != null) {
                // Storing original→instance in the event lets lookupJspWriter return this same
                // instance on later calls; without an event the instance is dropped and the raw
                // writer returned.
                ServletServiceEvent.setCurrentState(event, output, zombieInstance);
                return zombieInstance;
            } else {
                return output;
            }

        } else {
            return getVerifiedOutput(verifier, output);
        }
    }

    /**
     * Checks the runtime class name of the output against the matcher built from configuration.
     */
    private boolean shouldTrapWithZombieClass(Object output) {
        return zombiedClassesMatcher.containsSlashName(output.getClass().getName());
    }

    /**
     * Same three-way choice as newJspWriter: raw output when no verifier, a tag-linked instance
     * for matched classes, otherwise the verifier's output.
     */
    private synchronized Object newServletOutputStream(String contentType, Object output) {
        final ServletOutputVerifier verifier = newServletOutputStreamVerifier(contentType, output);
        if (verifier == null){
            return output;
        } else if (shouldTrapWithZombieClass(output)) {

            // Cast to OutputStream because the returned object stands in for the servlet output
            // stream.
            final OutputStream zombieInstance = (OutputStream) UnsafeUtils.allocateInstance(output.getClass());

            // link the verifier to the zombie instance
            final Tag tag = TagAccessor.getTag(zombieInstance);
            tag.reference = verifier;

            final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            if (event != null) {
                ServletServiceEvent.setCurrentState(event, output, zombieInstance);
                return zombieInstance;
            } else {
                return output;
            }
        } else {
            return getVerifiedOutput(verifier, output);
        }
    }

    /**
     * Returns the verified output and records it for the current event.
     */
    private static Object getVerifiedOutput(ServletOutputVerifier verifier, Object output) {
        // The mapping original→verified is stored in the current event, which is what lets the
        // lookup methods return the same wrapper on repeated calls instead of stacking a new
        // verifier each time.
        final Object verifiedOutput = verifier.getVerifiedOutput();
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        ServletServiceEvent.setCurrentState(event, output, verifiedOutput);
        return verifiedOutput;
    }

    /**
     * Any failure while building the proxy is reported to the self-test and turned into null, so
     * the caller falls back to the raw writer rather than breaking the response.
     */
    private ServletOutputVerifier newPrintWriterVerifier(String contentType, Object output){
        try {
            return new ServletPrintWriterProxy(isDebug, contentType, output, xssBackend, httpRuleService, taintingService, bufferlessLexing, byteEncodingCharset, disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory);
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return null;
        }
    }

    /**
     * The JSP proxy also receives a superclass from the body-content accessor for this writer,
     * along with both JSP accessors.
     */
    private ServletOutputVerifier newJspWriterVerifier(String contentType, Object writer){
        try {
            return new JspWriterProxy(isDebug, contentType, writer, xssBackend, httpRuleService, taintingService, bufferlessLexing,
                    byteEncodingCharset, disableByteLexing, disableNonASCIILexing, bodyContentAccess, jspWriterAccess, bodyContentAccess.getProxySuperclass(writer), stringDataWrapperFactory);
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return null;
        }
    }

    private ServletOutputVerifier newServletOutputStreamVerifier(String contentType, Object output) {
        try {
            return new ServletOutputStreamProxy(isDebug, contentType, output, xssBackend, httpRuleService, taintingService, bufferlessLexing, byteEncodingCharset, disableByteLexing, disableNonASCIILexing, servletApiVersion, servletOutputStreamAccessor, stringDataWrapperFactory);
        } catch (Throwable failed){
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return null;
        }
    }

    /**
     * With no current event nothing can be cached, so the raw writer is returned unwrapped.
     */
    private Object lookupPrintWriter(Object output, String contentType){
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event == null) {
            return output;
        } else {
            final Object prevWriter = ServletServiceEvent.getCurrentStateValue(event, output);
            if (prevWriter != null) {
                // if the flow is observed for this writer before - return the verified version
                return prevWriter;
            } else {
                if (isDebug) {
                    VMLog.debug(LOG_CATEGORY, "Creating new PrintWriter verifier for class: " + output.getClass().getName());
                }
                return newPrintWriter(contentType, output);
            }
        }
    }

    /**
     * The real getWriter is called outside the try, so its IOException or other failure reaches
     * the caller unchanged; every later failure is caught and the raw writer returned.
     */
    Object invokeGetWriter(Object response) throws IOException {
        final Object output = servletResponseAccess.getWriter(response);
        try {
            if (disableOutputVerifiers.isWriterDisabled) {
                if (isDebug) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + output.getClass().getName());
                }
                return output;
            } else {
                final String contentType = getContentType(response);
                if (shouldCreateVerifier(response, output, contentType) &&
                        // ignore xml as well
                        !"oracle.adfinternal.view.faces.config.rich.XmlPrintWriterWrapper".equals(output.getClass().getName())) {
                    final Object taintedWriter = lookupPrintWriter(output, contentType);
                    // The null check keeps the caller from ever getting null in place of a writer.
                    return taintedWriter == null ? output : taintedWriter;
                } else {
                    if (isDebug) {
                        VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + output + " with content-type: " + contentType);
                    }
                    return output;
                }
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return output;
        }
    }

    /**
     * Mirrors lookupPrintWriter for output streams; the event state is keyed by the original
     * stream object.
     */
    private Object lookupOutputStream(String contentType, Object output){
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event == null) {
            return output;
        } else {
            final Object prevOutput = ServletServiceEvent.getCurrentStateValue(event, output);
            if (prevOutput != null) {
                // if the flow is observed for this writer before - return the verified version
                return prevOutput;
            } else {
                if (isDebug) {
                    VMLog.debug(LOG_CATEGORY, "Creating new StreamWriter verifier for class: " + output.getClass().getName());
                }
                return newServletOutputStream(contentType, output);
            }
        }
    }

    /**
     * Same flow as invokeGetWriter but for output streams, with its own disable switch and no
     * class exclusion.
     */
    Object invokeGetOutputStream(Object response) throws IOException {
        final Object output = servletResponseAccess.getOutputStream(response);
        try {
            if (disableOutputVerifiers.isStreamDisabled) {
                if (isDebug) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + output.getClass().getName());
                }
                return output;
            } else {
                final String contentType = getContentType(response);
                if (shouldCreateVerifier(response, output, contentType)) {
                    final Object taintedWriter = lookupOutputStream(contentType, output);
                    return taintedWriter == null ? output : taintedWriter;
                } else {
                    if (isDebug) {
                        VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + output + " with content-type: " + contentType);
                    }
                    return output;
                }
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return output;
        }
    }

    private Object lookupJspWriter(Object output, String contentType){
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event == null) {
            return output;
        } else {
            final Object prevWriter = ServletServiceEvent.getCurrentStateValue(event, output);
            if (prevWriter != null) {
                // if the flow is observed for this writer before - return the verified version
                return prevWriter;
            } else {
                if (isDebug) {
                    VMLog.debug(LOG_CATEGORY, "Creating new JSP verifier for class: " + output.getClass().getName());
                }
                return newJspWriter(contentType, output);
            }
        }
    }

    /**
     * Handles resolution and creation of the tainted JSP writer
     */
    private Object getJspWriter(Object output, Object jspPageContext){
        try {
            if (disableOutputVerifiers.isJspDisabled) {
                if (isDebug) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + output.getClass().getName());
                }
                return output;
            } else {
                final Object response = jspContextAccess.getResponse(jspPageContext);
                final String contentType = getContentType(response);
                if (shouldCreateVerifier(response, output, contentType)) {
                    // attach the JSPWriter flow observer
                    final Object taintedWriter = lookupJspWriter(output, contentType);
                    return taintedWriter == null ? output : taintedWriter;
                } else {
                    // Unlike the writer and stream paths, no debug message is written when the
                    // verifier is skipped here.
                    return output;
                }
            }
        } catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return output;
        }
    }

    Object invokeGetOut(Object jspPageContext) {
        final Object output = jspContextAccess.getOut(jspPageContext);
        return getJspWriter(output, jspPageContext);
    }

    /**
     * A writer restored by popBody goes through the same path, so each writer on the body stack is
     * wrapped or found in the event state on its way back to the page.
     */
    Object invokePopBody(Object jspPageContext){
        final Object output = jspContextAccess.popBody(jspPageContext);
        return getJspWriter(output, jspPageContext);
    }

    /**
     * Throws before any rule check runs, so a null response fails even when no check would have
     * stopped the call.
     */
    private static void checkNull(Object anyObject) {
        if (anyObject == null) {
            throw new NullPointerException();
        }
    }

    /**
     * When CSRF-STP is on, the value stored in the event under this response is taken as the
     * servlet; Content-Length is dropped only if that servlet exists and is not the default one.
     * With no event or no stored servlet the length is set as usual.
     */
    void setContentLength(Object httpServletResponse, int length) {
        checkNull(httpServletResponse);

        // CSRF-STP: skip Content-Length for responses of non-default servlets
        if (csrfStpHandle.isRuleEnabled()) {
            final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            if (event != null) {
                final Object servlet = ServletServiceEvent.getCurrentStateValue(event, httpServletResponse);
                if (servlet != null) {
                    if (!csrfStpBackend.isDefaultServlet(servlet)) {
                        // do not set the Content-Length header
                        return;
                    }
                }
            }
        }

        servletResponseAccess.setContentLength(httpServletResponse, length);
    }

    /**
     * Fields are checked in order name, value, domain, path, comment; the first tainted one that
     * the rule service reports as injected stops the method and the cookie is never added.
     * Example: a clean name and a tainted value containing CR/LF returns at the
     * "http-cookie-value" check. The cookie name is passed as context for every field.
     */
    void addCookie(Object httpServletResponse, Object cookie) {
        if (httpRuleService.shouldPerformCRLFInjectionAttackOnCookies()) {
            final String name = cookieAccess.getName(cookie);
            if (taintingService.isTainted(name)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies("http-cookie-name", name, name)) {
                    return;
                }
            }
            final String value = cookieAccess.getValue(cookie);
            if (taintingService.isTainted(value)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies("http-cookie-value", name, value)) {
                    return;
                }
            }
            final String domain = cookieAccess.getDomain(cookie);
            if (taintingService.isTainted(domain)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies("http-cookie-domain", name, domain)) {
                    return;
                }
            }
            final String path = cookieAccess.getPath(cookie);
            if (taintingService.isTainted(path)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies("http-cookie-path", name, path)) {
                    return;
                }
            }
            final String comment = cookieAccess.getComment(cookie);
            if (taintingService.isTainted(comment)) {
                if (httpRuleService.validateCRLFInjectionAttackOnCookies("http-cookie-comment", name, comment)) {
                    return;
                }
            }
        }

        // Also reached when CRLF cookie checks are off, so cookies are added unchecked in that
        // case.
        servletResponseAccess.addCookie(httpServletResponse, cookie);
    }

    /**
     * Steps run in a fixed order: CRLF check on name, CRLF check on value, redirect check for a
     * tainted Location, CSRF-STP rewrite of Location, injected-header removal, then the real add.
     * Any step that reports an injection returns without touching the response.
     */
    void addHeader(Object httpServletResponse, String name, String value) {
        checkNull(httpServletResponse);

        // Trimming means " location " is also treated as the Location header; a null name throws
        // here.
        final boolean isLocationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
        final boolean isNameTainted = taintingService.isTainted(name);
        final boolean isValueTainted = taintingService.isTainted(value);


        if (isNameTainted) {
            if (httpRuleService.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
                // injected - do not call the original method
                return;
            }
        }

        if (isValueTainted) {
            if (httpRuleService.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
                // injected - do not call the original
                return;
            }
        }

        // Redirect checks only run for tainted Location values; a return means the rule found an
        // attack and is set to deny.
        if (isLocationHeader && isValueTainted) {
            if (redirectHandle.isRuleEnabled()) {
                final boolean isAttackAndRuleInDeny = redirectHandle.isRedirectAttack(httpServletResponse, value);
                if (isAttackAndRuleInDeny) {
                    // redirect injection attack is observed
                    return;
                }
            }
        }

        // The CSRF-STP rewrite applies to every Location value, tainted or not, and the rewritten
        // value is what gets sent.
        if (isLocationHeader) {
            if (csrfStpHandle.isRuleEnabled()) {
                // protect against CSRF-STP here.
                value = csrfStpHandle.handleHttpRedirect(value);
            }

        }

        // if an injected header was removed, set the header instead of adding it
        if (headerHandle.isRuleEnabled()){
            // When an injected header of this name was removed, setHeader is used so the new value
            // replaces it instead of being appended beside it.
            if (headerHandle.removeInjectedHeader(name)) {
                // insert the header safely
                servletResponseAccess.setHeader(httpServletResponse, name, value);
                return;
            }
        }

        // if it's good - call the original one
        servletResponseAccess.addHeader(httpServletResponse, name, value);
    }

    /**
     * Same checks and order as addHeader; the only difference is the end, where the header is
     * always set.
     */
    void setHeader(Object httpServletResponse, String name, String value) {
        checkNull(httpServletResponse);

        final boolean isLocationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
        final boolean isNameTainted = taintingService.isTainted(name);
        final boolean isValueTainted = taintingService.isTainted(value);

        if (isNameTainted) {
            if (httpRuleService.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
                // injected - do not call the original method
                return;
            }
        }

        if (isValueTainted) {
            if (httpRuleService.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
                // injected - do not call the original
                return;
            }
        }

        if (isLocationHeader && isValueTainted) {
            if (redirectHandle.isRuleEnabled()) {
                final boolean isAttackAndRuleInDeny = redirectHandle.isRedirectAttack(httpServletResponse, value);
                if (isAttackAndRuleInDeny) {
                    // redirect injection attack is observed
                    return;
                }
            }
        }

        if (isLocationHeader) {
            if (csrfStpHandle.isRuleEnabled()) {
                // protect against CSRF-STP here.
                value = csrfStpHandle.handleHttpRedirect(value);
            }
        }

        // drop any injected header before setting it
        if (headerHandle.isRuleEnabled()){
            // The result is ignored because setHeader already replaces any existing value.
            headerHandle.removeInjectedHeader(name);
        }

        // if it's good - set the header
        servletResponseAccess.setHeader(httpServletResponse, name, value);
    }

    /**
     * The location is checked as a Location header value: CRLF first, then redirect rules, both
     * only when it is tainted.
     */
    void sendRedirect(Object httpServletResponse, String location) throws IOException {
        checkNull(httpServletResponse);

        final boolean isValueTainted = taintingService.isTainted(location);

        if (isValueTainted) {
            if (httpRuleService.validateCRLFInjectionAttackOnHeaders("response-header-value", LOCATION_HEADER, location)) {
                // injected - do not call the original
                return;
            }
        }

        if (isValueTainted) {
            if (redirectHandle.isRuleEnabled()) {
                final boolean isAttackAndRuleInDeny = redirectHandle.isRedirectAttack(httpServletResponse, location);
                if (isAttackAndRuleInDeny) {
                    // redirect injection attack is observed
                    return;
                }
            }
        }

        // Applied to every redirect, tainted or not, so the location that reaches the response may
        // differ from the one passed in.
        if (csrfStpHandle.isRuleEnabled()) {
            // protect against CSRF-STP here.
            location = csrfStpHandle.handleHttpRedirect(location);
        }

        servletResponseAccess.sendRedirect(httpServletResponse, location);
    }
}
