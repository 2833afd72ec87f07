/*
 * Intercepts servlet and filter invocations and the request getters an application calls, applying
 * HTTP rules, input validation, sanitization and taint marking before request values reach
 * application code. doFilter and servletService check the servlet API version and pass into
 * processServletRequest. That method opens a per-thread ThreadEvent, records request metadata in
 * it, runs the CSRF, response-header and session handling, and only then invokes the real filter
 * or servlet. The event is ended in a finally block. The getter traps run later on the same thread
 * and read state from that event, such as the request URI used for sanitization logging and the
 * CSRF origin failure flag. Body streams and readers are wrapped in proxies cached in the event,
 * so repeated calls hand back the same wrapper.
 */
package valvirel.core.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.accessors.CookieAccessor;
import valvirel.core.accessors.FilterAccessor;
import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletAccessor;
import valvirel.core.accessors.ServletAccessors;
import valvirel.core.accessors.ServletInputStreamAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.events.cef.CefLogUtils;
import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.LogFactory;
import valvirel.core.logging.VMLog;
import valvirel.core.security.io.BufferedReaderProxy;
import valvirel.core.security.io.InputStreamProxy;
import valvirel.core.security.io.ReaderProxy;
import valvirel.core.security.io.ServletInputStreamProxy;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * One instance holds the rule handles and servlet accessors built in the constructor; every trap
 * method below works through them on untyped request, response and session objects.
 */
public final class ServletRequestTraps {

    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

    /**
     * Shared by all instances and set through setTrackRequestContext; volatile so request threads
     * see a change at once. While false, setHttpSecurityStates records nothing in the event.
     */
    private static volatile boolean trackRequestContext = false;

    private final boolean isDebug;
    private final CsrfStpHandle csrfStpHandle;
    private final CSRFOriginsHandle csrfOriginsHandle;
    private final HeaderHandle headerHandle;
    private final SessionHandle sessionHandle;
    private final TaintingService taintingService;
    private final Tainter tainter;
    private CookieTainter cookieTainter;
    private final InputValidationHandle inputValidationHandle;
    private final HttpRuleService httpRuleService;
    private final DeserialBackend deserialBackend;
    private final SanitizationBackend sanitizationBackend;
    private final ServletInputStreamAccessor servletInputStreamAccessor;
    /**
     * Read on every request rather than cached, so a reload takes effect on the next request; when
     * true, the proxy client-address headers and the request metadata block are not recorded.
     */
    private final ReloadableValue<Boolean> shouldReduceTaintMetadata;

    /**
     * Stream class name derived from the servlet API version, handed to ServletInputStreamProxy so
     * the wrapper matches the container's stream type.
     */
    private final String servletInputStreamFqn;

    private final CookieAccessor cookieAccess;
    private final FilterAccessor filterAccess;
    private final HttpSessionAccessor httpSessionAccess;
    private final ServletAccessor servletAccess;
    private final ServletRequestAccessor servletRequestAccess;
    private final ServletResponseAccessor servletResponseAccess;
    private final ServletSecurityController servletSecurityController;

    private final ServletApiVersion servletApiVersion;

    /**
     * Builds each handle from the same httpRuleService and accessor set, so rule state and object
     * access are consistent across CSRF, header, session and validation handling.
     */
    public ServletRequestTraps(
            boolean isDebug,
            HttpRuleService httpRuleService,
            TaintingService taintingService,
            Tainter tainter,
            DeserialBackend deserialBackend,
            SanitizationBackend sanitizationBackend,
            ReloadableValue<String> optionalSessionCookieName,
            ServletAccessors servletAccessors,
            TaintDataFactory taintDataFactory,
            ReloadableValue<Boolean> shouldReduceTaintMetadata,
            ServletApiVersion servletApiVersion) {
        this.isDebug = isDebug;

        // Used by getQueryString and getCookies for their rule-based validation.
        inputValidationHandle = new InputValidationHandle(
                httpRuleService, servletAccessors.cookieAccess);
        this.httpRuleService = httpRuleService;
        headerHandle = new HeaderHandle(httpRuleService,
                servletAccessors.getServletResponseAccessor());
        csrfStpHandle = new CsrfStpHandle(new CsrfStpBackend(httpRuleService),
            servletAccessors.httpSessionAccess,
                servletAccessors.getServletRequestAccessor(),
                servletAccessors.getServletResponseAccessor());
        csrfOriginsHandle = new CSRFOriginsHandle(servletAccessors.cookieAccess,
                servletAccessors.getServletRequestAccessor(),
                httpRuleService, optionalSessionCookieName);
        sessionHandle = new SessionHandle(httpRuleService,
                servletAccessors.httpSessionAccess,
                servletAccessors.getServletRequestAccessor());

        cookieTainter = new CookieTainter(
                taintingService, servletAccessors.cookieAccess, taintDataFactory);

        this.taintingService = taintingService;
        this.tainter = tainter;
        this.deserialBackend = deserialBackend;
        this.sanitizationBackend = sanitizationBackend;
        this.cookieAccess = servletAccessors.cookieAccess;
        this.filterAccess = servletAccessors.getFilterAccessor();
        this.httpSessionAccess = servletAccessors.httpSessionAccess;
        this.servletAccess = servletAccessors.getServletAccessor();
        this.servletRequestAccess = servletAccessors.getServletRequestAccessor();
        this.servletResponseAccess = servletAccessors.getServletResponseAccessor();
        // Applies the rule action carried by an UncatchableThrowable caught in
        // processServletRequest.
        this.servletSecurityController = new ServletSecurityController(servletResponseAccess);
        this.servletInputStreamAccessor = servletAccessors.servletInputStreamAccessor;
        this.servletInputStreamFqn = ServletClassNames.servletInputStreamFqn(servletApiVersion);
        this.shouldReduceTaintMetadata = shouldReduceTaintMetadata;
        this.servletApiVersion = servletApiVersion;
    }

    /**
     * Fails fast with a bare NullPointerException before any accessor or rule call is made on a
     * null target.
     */
    private static void checkNull(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
    }

    /**
     * The version check runs before any processing, so objects from a mismatched servlet API never
     * reach the accessors.
     */
    public void doFilter(Object filter, Object req, Object res, Object filterChain)
            throws Exception, IOException {
        servletApiVersion.throwExceptionOnMismatch(filter, req, res);
        processServletRequest(filter, req, res, filterChain, true);
    }

    /**
     * A servlet has no chain, so null is passed and isFilter selects the service path in
     * invokeServletOrFilter.
     */
    public void servletService(Object servlet, Object req, Object res)
            throws Exception, IOException {
        servletApiVersion.throwExceptionOnMismatch(servlet, req, res);
        processServletRequest(servlet, req, res, null, false);
    }

    /**
     * Enables or disables tracking of the request context.
     *
     * @param track whether the request context should be tracked
     */
    public static void setTrackRequestContext(boolean track) {
        trackRequestContext = track;
    }

    /**
     * Rules are evaluated only when both request and response are HTTP types; otherwise isAllowed
     * stays true and the target is invoked with no checks. When the rules reject the request, the
     * target is never invoked.
     */
    private void processServletRequest(Object servletOrFilter, Object req, Object res, Object filterChain, boolean isFilter)
            throws Exception, IOException {
        checkNull(servletOrFilter);

        final boolean isHttpServletRequest = servletRequestAccess.isHttpServletRequest(req);
        final boolean isHttpServletResponse = servletResponseAccess.isHttpServletResponse(res);
        // Started before the try so the finally block ends it on every path, including the early
        // return for a rejected request.
        ThreadEvent event = ServletServiceEvent.startEvent();
        try {
            boolean isAllowed = true;
            if (isHttpServletRequest && isHttpServletResponse) {
                if (isDebug) {
                    VMLog.debug(LogCategory.HTTP, "Processing request URI: "
                            + servletRequestAccess.getRequestURI(req));
                }
                // Records request state in the event first, then runs the security actions that
                // depend on it.
                isAllowed = isHttpRequestAllowed(req, res, event);
            }
            if (!isAllowed) {
                return;
            }
            try {
                invokeServletOrFilter(servletOrFilter, req, res, filterChain, isFilter);
                return;
            } catch (Throwable t) {
                // if we throw such exception, we want to curtail rest of the processing.
                if (t instanceof UncatchableThrowable) {
                    // The rule cause travels inside the throwable; the controller applies its
                    // action on this event, and the throwable is not rethrown, so the caller sees
                    // a normal return.
                    servletSecurityController.applyAction(event, ((UncatchableThrowable)t).getRuleCause());
                } else {
                    // else, just rethrow application exceptions
                    ThrowableUtils.rethrowAsUncheckedException(t);
                    return;
                }
            }
        } finally {
            ThreadEvent.endEvent(event);
        }
    }

    /**
     * Any Throwable from state recording or security actions is reported to the self test and
     * treated as allowed, so a failure inside the rule machinery never blocks the request.
     */
    private boolean isHttpRequestAllowed(Object req, Object res, ThreadEvent event)
            throws Exception, IOException {
        try {
            setHttpSecurityStates(event, req, res);
            return performSecurityActions(event, req, res);
        } catch (Throwable t) {
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
            return true;
        }
    }

    /**
     * Filters run through the chain, while servlets call service directly after the event is given
     * the response and servlet pair.
     */
    void invokeServletOrFilter(Object servletOrFilter, Object req, Object res, Object filterChain,
            boolean isFilter)
            throws Exception, IOException {
        if (isFilter) {
            filterAccess.doFilter(servletOrFilter, req, res, filterChain);
        } else {
            // The servlet is recorded for its response, whose content length depends on it.
            ServletServiceEvent.setCurrentState(ServletServiceEvent.getCurrentEvent(), res, servletOrFilter);
            servletAccess.service(servletOrFilter, req, res);
        }
    }

    /**
     * The first call for an event, recognised by no response having been stored yet, records the
     * initial method and URI and the proxy client-address headers. Later calls on the same event
     * keep those but overwrite the URI, the HTTP flag and the response.
     */
    protected void setHttpSecurityStates(final ThreadEvent event, Object req, Object res) {
        if (!trackRequestContext) {
            return;
        }

        try {
            if (ServletServiceEvent.getCurrentServletResponse(event) == null) {
                ServletServiceEvent.setRequestInitialAttributes(event,
                        new ServletRequestInitialAttributes(
                                servletRequestAccess.getMethod(req),
                                servletRequestAccess.getRequestURI(req)));
                // Client-address headers added by proxies are kept so the original client can be
                // reported; X-Forwarded-For is read as all its values.
                if (!shouldReduceTaintMetadata.getValue()) {
                    ServletServiceEvent.setRequestHeaderAttributes(event,
                            ServletRequestHeaders.make(
                                    servletRequestAccess.getHeader(req, "CF-Connecting-IP"),
                                    servletRequestAccess.getHeader(req, "CF-Connecting-IPV6"),
                                    servletRequestAccess.getHeadersOrNull(req, "X-Forwarded-For"),
                                    servletRequestAccess.getHeader(req, "X-Real-IP"))
                            );
                }
            }
            ServletServiceEvent.seenHttpServletRequest(event, servletRequestAccess.isHttpServletRequest(req));
            ServletServiceEvent.setCurrentHttpRequestURI(event, servletRequestAccess.getRequestURI(req));
            ServletServiceEvent.setServletResponse(event, res);

            // The metadata block, session id and address fields are skipped when reduced metadata
            // is configured, which leaves the session id for getSession to fill in.
            if (!shouldReduceTaintMetadata.getValue()) {
                ServletServiceEvent.setRequestMetadataAttributes(event, new ServletRequestMetadataAttributes(servletRequestAccess.getLocalName(req),
                        servletRequestAccess.getRemoteUserOrNull(req),
                        encodeHttpCookiesToCsv(req),
                        servletRequestAccess.getServerName(req)));

                ServletServiceEvent.setHttpSessionID(event, getHttpSessionId(req));
                ServletServiceEvent.setRequestLocalAddress(event, servletRequestAccess.getLocalAddr(req));
                // The int port is stored as a string, the same form getInputStream uses.
                ServletServiceEvent.setRequestLocalPort(event, Integer.toString(servletRequestAccess.getLocalPort(req)));
                ServletServiceEvent.setRequestRemoteIpAddress(event, servletRequestAccess.getRemoteAddr(req));
            }
        } catch (Throwable t) {
            // Failures are reported to the self test and swallowed, so missing metadata never
            // stops the request.
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
        }
    }

    private String encodeHttpCookiesToCsv(Object req) {
        return encodeHttpCookiesToCsv(servletRequestAccess.getCookies(req));
    }

    /**
     * Null or empty cookie arrays give an empty string, and null entries are skipped. Each
     * name=value pair goes through the CEF special-character encoder on its own, and the results
     * are joined with commas.
     */
    private String encodeHttpCookiesToCsv(Object[] cookies) {
        if (cookies == null || cookies.length == 0) {
            return "";
        }

        ArrayList<String> cookiesEscaped = new ArrayList<String>(cookies.length);
        for (Object cookie : cookies) {
            if (cookie != null) {
                String cookieValuePair = cookieAccess.getName(cookie) + "="
                    + cookieAccess.getValue(cookie);
                cookiesEscaped.add(CefLogUtils.encodeSpecialCharacters(cookieValuePair));
            }
        }
        return StringUtils.join(cookiesEscaped, ",");
    }

    /**
     * Passes create=false so recording metadata never creates a session; "Unknown" is returned
     * both when there is no session and when the lookup fails.
     */
    private String getHttpSessionId(Object req) {
        try {
            Object httpSession = servletRequestAccess.getSessionOrNull(req, false);
            if (httpSession == null) {
                return "Unknown";
            } else {
                return httpSessionAccess.getId(httpSession);
            }
        } catch (Throwable t) {
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
            return "Unknown";
        }
    }

    /**
     * With a null event, the CSRF and header steps are skipped, but session regeneration still
     * runs and the request is allowed. A missing or rejected method under input validation, or
     * failed CSRF token validation, rejects the request. An invalid origin only flags the event,
     * which later makes the parameter, cookie and header traps hide values instead of blocking.
     */
    private boolean performSecurityActions(
            ThreadEvent event, Object req, Object res) {
        if (event != null) {

            String httpMethod;
            if (httpRuleService.isInputValidationEnabled()) {
                // Uses the validating getMethod so the origin check below receives the validated
                // method; validateMethod returning null or empty counts as rejection.
                httpMethod = getMethod(req);
                if (StringUtils.isNullOrEmpty(httpMethod)) {
                    return false;
                }
            } else {
                httpMethod = servletRequestAccess.getMethod(req);
            }

            if (!csrfStpHandle.validateAndSetCSRFTokens(req, res)) {
                return false;
            }

            if (!csrfOriginsHandle.hasValidOrigin(req, httpMethod)) {
                ServletServiceEvent.csrfOriginValidationFailed(event);
            }

            // Response headers are set before the target runs, while the response can still be
            // changed.
            headerHandle.setHttpResponseHeaders(res, event);
        }

        // Runs for every HTTP request reaching this point, whether or not an event exists.
        sessionHandle.regenerateSessionID(req);
        return true;
    }

    /**
     * Order: the CSRF origin flag hides the parameter, then the rule service validates the value,
     * then the sanitizer may report an attack, which also yields null. Otherwise the validated
     * value is tainted and returned; the sanitizer result does not replace it.
     */
    public String getParameter(Object req, String name) {
        checkNull(req);

        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return null;
        }
        String value = servletRequestAccess.getParameterOrNull(req, name);

        value = httpRuleService.validateParameter(name, value);

        if (sanitizationBackend.isSanitizationEnabled()) {
            LoggingDetails details = LoggingDetails.requestParameter(name);
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
            SanitizerResult result = sanitizationBackend.logAndSanitize(value, details, uri);
            if (result == SanitizerResult.ATTACK) {
                return null;
            }
        }

        return tainter.taint(value);
    }

    /**
     * Returns an empty map when the origin flag is set, and the container's map unchanged when it
     * is null, empty or no feature is enabled. Otherwise it builds an unmodifiable copy. For
     * example, with {id:["5"], q:["<x>"]} and the sanitizer reporting q as an attack, only id with
     * tainted values is kept.
     */
    public Object getParameterMap(Object req) {
        checkNull(req);

        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return Collections.emptyMap();
        }

        Object map = servletRequestAccess.getParameterMap(req);
        if (map != null && !MapAccess.get().isEmpty(map)) {
            final boolean isTaintingEnabled = taintingService.isTaintingEnabled();
            final boolean isInputValidationEnabled = httpRuleService.isInputValidationEnabled();
            final boolean isSanitizationEnabled = sanitizationBackend.isSanitizationEnabled();
            if (!isTaintingEnabled && !isInputValidationEnabled && !isSanitizationEnabled) {
                return map;
            }

            // Sized to the source map because at most every entry is copied.
            Object secureMap = MapAccess.get().newHashMap(MapAccess.get().size(map));
            Object iter = MapAccess.get().entrySetIterator(map);
            while (IteratorAccess.get().hasNext(iter)) {
                Object mapEntry = IteratorAccess.get().next(iter);

                Object parameterName = MapEntryAccess.get().getKey(mapEntry);
                Object value = MapEntryAccess.get().getValue(mapEntry);

                // Only String to String[] entries are validated, sanitized and tainted; any other
                // pair is copied unchanged below.
                if (parameterName instanceof String && value instanceof String[]) {
                    String name = (String) parameterName;
                    String[] values = (String[]) value;

                    if (isInputValidationEnabled) {
                        values = httpRuleService.validateParameter(name, values);
                        // A null from validation means the whole parameter is dropped from the
                        // copy.
                        if (values == null) {
                            continue;
                        }
                    }

                    if (sanitizationBackend.isSanitizationEnabled()) {
                        LoggingDetails details = LoggingDetails.requestParameterMap(name);
                        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
                        String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
                        SanitizerResult result = sanitizationBackend.logAndSanitize(values, details, uri);
                        if (result == SanitizerResult.ATTACK) {
                            continue;
                        }
                    }

                    if (isTaintingEnabled) {
                        values = tainter.taint(values);
                    }

                    MapAccess.get().put(secureMap, name, values);
                } else {
                    if (isDebug) {
                        VMLog.debug(LogCategory.SERVLET,
                                "Unknown type in getParameterMap()."
                                + "Map element was not validated nor tainted.");
                    }
                    MapAccess.get().put(secureMap, parameterName, value);
                }
            }
            // Returned read-only, matching the servlet contract that the parameter map cannot be
            // modified by callers.
            return CollectionsAccess.get().unmodifiableMap(secureMap);
        } else {
            return map;
        }
    }

    /**
     * Null or empty arrays are returned as they are. Otherwise the values are validated, the whole
     * array becomes null if the sanitizer reports an attack, and the result is tainted when
     * tainting is on.
     */
    public String[] getParameterValues(Object req, String name) {
        checkNull(req);

        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return null;
        }

        String[] values = servletRequestAccess.getParameterValues(req, name);

        if (values == null || values.length == 0) {
            return values;
        }

        if (httpRuleService.isInputValidationEnabled()) {
            values = httpRuleService.validateParameter(name, values);
        }

        if (sanitizationBackend.isSanitizationEnabled()) {
            LoggingDetails details = LoggingDetails.requestParameterValues(name);
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
            SanitizerResult result = sanitizationBackend.logAndSanitize(values, details, uri);
            if (result == SanitizerResult.ATTACK) {
                return null;
            }
        }

        if (taintingService.isTaintingEnabled()) {
            values = tainter.taint(values);
        }
        return values;
    }

    /**
     * With input validation, a name is kept only when getParameter returns non-null for it, so
     * names whose values fail validation, sanitization or the origin check disappear. Without it,
     * every name is only tainted. The result is a fresh enumeration over a snapshot.
     */
    public Enumeration<String> getParameterNames(final Object req) {
        checkNull(req);

        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return CollectionsAccess.get().emptyEnumeration();
        }

        Enumeration<String> parameterNames = servletRequestAccess.getParameterNames(req);

        if (parameterNames == null || !parameterNames.hasMoreElements()) {
            return parameterNames;
        }

        final boolean isTaintingEnabled = taintingService.isTaintingEnabled();
        final boolean isInputValidationEnabled = httpRuleService.isInputValidationEnabled();
        if (!isTaintingEnabled && !isInputValidationEnabled) {
            return parameterNames;
        }

        ArrayList<String> validParameterNames;
        if (isInputValidationEnabled) {
            // Overriding add puts the filtering and tainting into the copy loop below, so the loop
            // stays the same for both list kinds.
            validParameterNames = new ArrayList<String>() {
                @Override
                public boolean add(String parameterName) {
                    if (getParameter(req, parameterName) != null) {
                        return super.add(tainter.taint(parameterName));
                    }
                    return false;
                }
            };
        } else {
            validParameterNames = new TaintedArrayList(tainter);
        }

        while (parameterNames.hasMoreElements()) {
            validParameterNames.add(parameterNames.nextElement());
        }

        return CollectionsAccess.get().enumerationFromArray(validParameterNames.toArray());
    }

    /**
     * Any proxy cached for this reader in the event is returned, so repeated getReader calls share
     * one wrapper and its state.
     */
    public Object getReader(Object req) {
        BufferedReader bufReader = (BufferedReader) servletRequestAccess.getReader(req);

        ThreadEvent event = ServletServiceEvent.getCurrentEvent();

        Object cachedBufReader = ServletServiceEvent.getCurrentStateValue(event, bufReader);
        if (cachedBufReader != null) {
            return cachedBufReader;
        } else {
            return newBufferedReader(bufReader);
        }
    }

    /**
     * Without an event, the container's stream is returned unwrapped. With sanitization on, the
     * URI and address fields the sanitizer logs are set here, because setHttpSecurityStates skips
     * them when tracking is off or metadata is reduced.
     */
    public Object getInputStream(Object req) {
        InputStream servletInputStream = (InputStream) servletRequestAccess.getInputStream(req);

        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event == null) {
            return servletInputStream;
        }

        if (sanitizationBackend.isSanitizationEnabled()) {
            ServletServiceEvent.setCurrentHttpRequestURI(event, servletRequestAccess.getRequestURI(req));

            // Set initial request meta-data attributes
            ServletServiceEvent.setRequestLocalAddress(
                    event, servletRequestAccess.getLocalAddr(req));
            ServletServiceEvent.setRequestLocalPort(
                    event, String.valueOf(servletRequestAccess.getLocalPort(req)));
            ServletServiceEvent.setRequestRemoteIpAddress(
                    event, servletRequestAccess.getRemoteAddr(req));
        }

        // This stream is the key under which newInputStream caches its proxy, so a later call
        // finds the same proxy.
        InputStream is = (InputStream) servletRequestAccess.getInputStream(req);
        Object cachedIs = ServletServiceEvent.getCurrentStateValue(event, is);
        if (cachedIs != null) {
            return cachedIs;
        } else {
            return newInputStream(is);
        }
    }

    /**
     * A null session (none exists and create is false) is returned at once. CSRF tokens are bound
     * to the session when that rule is enabled. A newly created session's id is copied into the
     * event, replacing any "Unknown" recorded earlier. Both steps only log their failures, and the
     * session is always returned when one exists.
     */
    public Object getSession(Object httpServletRequest, boolean create) {
        checkNull(httpServletRequest);
        Object httpSession = servletRequestAccess.getSessionOrNull(httpServletRequest, create);
        if (httpSession == null) {
            return null;
        }

        try {
            if (csrfStpHandle.isRuleEnabled()) {
                csrfStpHandle.bindCSRFTokensToSession(httpSession);
            }
        } catch (Throwable t) {
            VMLog.debug(LogCategory.CSRF_STP, "Failed to bind the CSRF tokens to the HTTP session");
            VMLog.debug(LogCategory.CSRF_STP, t);
        }

        try {
            // Update the Session ID in the current thread's ServletServiceEvent
            if (httpSessionAccess.isNew(httpSession)) {
                ThreadEvent event = ServletServiceEvent.getCurrentEvent();
                if (event != null) {
                    String sessionId = httpSessionAccess.getId(httpSession);
                    ServletServiceEvent.setHttpSessionID(event, sessionId);
                }
            }
        } catch (Throwable t) {
            VMLog.debug(LOG_CATEGORY, "Failed to update the current Session ID in " +
                    "the ServletServiceEvent");
            VMLog.debug(LOG_CATEGORY, t);
        }

        return httpSession;
    }

    /**
     * Same as the container's no-argument form: a session is created if none exists.
     */
    public Object getSession(Object req) {
        return getSession(req, true);
    }

    /**
     * The rule service may return null or empty for a rejected method, which
     * performSecurityActions treats as a block.
     */
    public String getMethod(Object req) {
        checkNull(req);

        String method = servletRequestAccess.getMethod(req);

        return httpRuleService.validateMethod(method);
    }

    /**
     * Case-insensitive substring match, so "Cookie", "Set-Cookie" and "X-Cookie-Id" all count; a
     * null name throws.
     */
    private static boolean isCookieHeader(String name) {
        return name.toLowerCase().contains("cookie");
    }

    /**
     * Any header whose name contains "cookie" is hidden while the event carries a failed origin
     * check; every other header is validated and then tainted.
     */
    public String getHeader(Object req, String name) {
        checkNull(req);

        String value = servletRequestAccess.getHeader(req, name);

        if (isCookieHeader(name) &&
                ServletServiceEvent.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent())) {
            return null;
        }

        value = httpRuleService.validateRequestHeader(name, value);

        return tainter.taint(value);
    }

    /**
     * Cookie headers go through cookie-specific validation and other headers through per-value
     * header validation; rejected values are dropped. If anything throws, the container's
     * enumeration is returned as a fallback.
     */
    public Enumeration<String> getHeaders(Object req, final String name) {
        checkNull(req);

        Enumeration<String> headers = servletRequestAccess.getHeadersOrNull(req, name);

        if (headers == null || !headers.hasMoreElements()) {
            return headers;
        }

        try {
            final boolean isCookieHeader = isCookieHeader(name);
            if (isCookieHeader &&
                    ServletServiceEvent.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent())) {
                return CollectionsAccess.get().emptyEnumeration();
            }

            final boolean isTaintingEnabled = taintingService.isTaintingEnabled();
            final boolean isInputValidationEnabled = httpRuleService.isInputValidationEnabled();
            if (!isTaintingEnabled && !isInputValidationEnabled) {
                return headers;
            }
            ArrayList<String> validHeaders;
            if (isInputValidationEnabled) {
                if (!isCookieHeader) {
                    validHeaders = new ArrayList<String>() {
                        @Override
                        public boolean add(String value) {
                            String validatedValue = httpRuleService.validateRequestHeader(name, value);
                            if (validatedValue != null) {
                                return super.add(tainter.taint(validatedValue));
                            }
                            return false;
                        }
                    };
                } else {
                    validHeaders = new ArrayList<String>() {
                        @Override
                        public boolean add(String cookieHeader) {
                            cookieHeader = httpRuleService.getValidatedCookieHeader(cookieHeader);
                            if (cookieHeader != null) {
                                return super.add(tainter.taint(cookieHeader));
                            }
                            return false;
                        }
                    };
                }
            } else {
                validHeaders = new TaintedArrayList(tainter);
            }

            while (headers.hasMoreElements()) {
                String value = headers.nextElement();
                validHeaders.add(value);
            }
            return CollectionsAccess.get().enumerationFromArray(validHeaders.toArray());
        } catch (Throwable t) {
            VMLog.debugWithTrace(LogCategory.SERVLET, t);
            return headers;
        }
    }

    /**
     * With input validation, a name is kept only when getHeader returns non-null for it, which
     * also removes cookie headers after a failed origin check. Null names are skipped before the
     * list sees them.
     */
    public Enumeration<String> getHeaderNames(final Object req) {
        checkNull(req);

        Enumeration<String> headerNames = servletRequestAccess.getHeaderNamesOrNull(req);

        if (headerNames == null || !headerNames.hasMoreElements()) {
            return headerNames;
        }

        final boolean isTaintingEnabled = taintingService.isTaintingEnabled();
        final boolean isInputValidationEnabled = httpRuleService.isInputValidationEnabled();
        if (!isTaintingEnabled && !isInputValidationEnabled) {
            return headerNames;
        }

        ArrayList<String> validHeaderNames;
        if (isInputValidationEnabled) {
            validHeaderNames = new ArrayList<String>() {
                @Override
                public boolean add(String headerName) {
                    if (getHeader(req, headerName) != null) {
                        return super.add(tainter.taint(headerName));
                    }
                    return false;
                }
            };
        } else {
            validHeaderNames = new TaintedArrayList(tainter);
        }

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (headerName != null) {
                validHeaderNames.add(headerName);
            }
        }
        return CollectionsAccess.get().enumerationFromArray(validHeaderNames.toArray());
    }

    /**
     * Path info is tainted only, with no validation; the same holds for path-translated, URI, URL
     * and servlet path below.
     */
    public String getPathInfo(Object req) {
        checkNull(req);
        String param = servletRequestAccess.getPathInfoOrNull(req);

        return tainter.taint(param);
    }

    public String getPathTranslated(Object req) {
        checkNull(req);
        String param = servletRequestAccess.getPathTranslatedOrNull(req);

        return tainter.taint(param);
    }

    /**
     * The query string is validated only when present and input validation is on; tainting always
     * applies.
     */
    public String getQueryString(Object req) {
        checkNull(req);
        String query = servletRequestAccess.getQueryStringOrNull(req);
        if (query != null && httpRuleService.isInputValidationEnabled()) {
            query = inputValidationHandle.getValidatedQueryString(query);
        }
        return tainter.taint(query);
    }

    public String getRequestURI(Object req) {
        checkNull(req);
        String param = servletRequestAccess.getRequestURI(req);

        return tainter.taint(param);
    }

    /**
     * The container's StringBuffer is handed to the tainter, and whatever it returns is what the
     * caller receives.
     */
    public StringBuffer getRequestURL(Object req) {
        checkNull(req);
        StringBuffer param = servletRequestAccess.getRequestURL(req);

        return tainter.taint(param);
    }

    public String getServletPath(Object req) {
        checkNull(req);
        String param = servletRequestAccess.getServletPath(req);

        return tainter.taint(param);
    }

    /**
     * Cookies are hidden entirely after a failed origin check. With validation on, the validated
     * array replaces the container's, and the array is returned after taintCookies has been
     * applied to it.
     */
    public Object[] getCookies(Object req) {
        checkNull(req);

        if (csrfOriginsHandle.hasCSRFOriginValidationFailed()) {
            return null;
        }

        Object[] cookies = servletRequestAccess.getCookies(req);
        if (cookies == null) {
            return null;
        }

        if (httpRuleService.isInputValidationEnabled()) {
            cookies = inputValidationHandle.getValidatedCookies(cookies);
        }

        // taint cookies
        cookieTainter.taintCookies(cookies);
        return cookies;
    }

    /**
     * Only add(String) is overridden, which is the one call the copy loops in this class make on
     * it.
     */
    static final class TaintedArrayList extends ArrayList<String> {
        private final Tainter tainter;

        public TaintedArrayList(Tainter tainter) {
            this.tainter = tainter;
        }

        @Override
        public boolean add(String value) {
            return super.add(tainter.taint(value));
        }
    }

    /**
     * Unwrapped when neither external XML handling nor sanitization is enabled, and when building
     * the proxy fails. Otherwise the proxy's implementation is cached under the original stream in
     * the event, which is the lookup getInputStream performs.
     */
    private Object newInputStream(InputStream is) {
        // we need to enter proxying only if deserialization or sanitization is enabled
        if (!deserialBackend.isExternalXmlEnabled() &&
                !sanitizationBackend.isSanitizationEnabled()) {
            return is;
        }

        InputStreamProxy proxy;
        try {
            proxy = new ServletInputStreamProxy(
                    LogFactory.getLog(isDebug),
                    is,
                    deserialBackend,
                    sanitizationBackend,
                    servletInputStreamAccessor,
                    servletInputStreamFqn);
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return is;
        }
        Object cachedIs = proxy.getImpl();
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        ServletServiceEvent.setCurrentState(event, is, cachedIs);
        return cachedIs;
    }

    /**
     * Gated only on the external XML setting, though the sanitization backend is also handed to
     * the proxy; the wrapper is cached under the original reader for getReader to find.
     */
    private Object newBufferedReader(BufferedReader bufReader) {
        if (!deserialBackend.isExternalXmlEnabled()) {
            return bufReader;
        }

        ReaderProxy proxy;

        try {
            proxy = new BufferedReaderProxy(
                bufReader,
                deserialBackend,
                sanitizationBackend);
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return bufReader;
        }

        Object cachedBufReader = proxy.getImpl();
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        ServletServiceEvent.setCurrentState(event, bufReader, cachedBufReader);
        return cachedBufReader;
    }
}
