package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.NonceGenerator;
import valvirel.core.utils.StringUtils;

class CsrfStpHandle {
    
    private static final int HTTP_ERROR_CODE = 403;
    private final CsrfStpBackend csrfStpBackend;
    private final HttpSessionAccessor httpSessionAccess;
    private final ServletRequestAccessor servletRequestAccess;
    private final ServletResponseAccessor servletResponseAccess;

    CsrfStpHandle(CsrfStpBackend backend,
                  HttpSessionAccessor httpSessionAccess,
                  ServletRequestAccessor servletRequestAccess,
                  ServletResponseAccessor servletResponseAccess) {
        this.csrfStpBackend = backend;
        this.httpSessionAccess = httpSessionAccess;
        this.servletRequestAccess = servletRequestAccess;
        this.servletResponseAccess = servletResponseAccess;
    }

    void bindCSRFTokensToSession(Object httpSession) {
        // The same token is reused for every key only when the single token setting is enabled.
        String csrfToken = generateCsrfToken();

        // One token is generated before the loop. With the single token setting on, every key
        // missing a token gets this same value. Otherwise it is replaced per key below, so each
        // key gets its own token.
        for (String csrfTokenKey : CSRFHttpMethod.TOKEN_KEYS) {
            // Retrieve the token from the session.
            String sessionCSRFToken =
                (String) httpSessionAccess.getAttribute(httpSession, csrfTokenKey);

            // Retrieve the token from the current Oceanic event.
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            String eventCSRFToken = (String)
                ServletServiceEvent.getCurrentStateValue(event, csrfTokenKey);

            // Validate both the session and event CSRF tokens are null or empty.
            if (StringUtils.isNullOrEmpty(sessionCSRFToken) &&
                    StringUtils.isNullOrEmpty(eventCSRFToken)) {

                if (!csrfStpBackend.isSingleTokenEnabled()) {
                    csrfToken = generateCsrfToken();
                }

                // Set the CSRF token in the session.
                httpSessionAccess.setAttribute(httpSession, csrfTokenKey, csrfToken);

                // Set the CSRF token in the current Oceanic event.
                ServletServiceEvent.setCurrentState(event, csrfTokenKey, csrfToken);
            }
        }
    }
    
    /**
     * Generates and returns a random URL-safe CSRF token.
     * @return a randomly-generated CSRF token.
     */
    String generateCsrfToken() {
        return NonceGenerator.generateUrlSafeNonce();
    }

    /**
     * If the CSRF token is valid for the given request, the session-bound CSRF
     * tokens are stored in the current event and this request may continue;
     * otherwise the CSRF action configured in the backend is applied.
     * @param httpServletRequest HTTP servlet request.
     * @param httpServletResponse HTTP servlet response.
     * @return true if valid.
     */
    boolean validateAndSetCSRFTokens(Object httpServletRequest,
                                     Object httpServletResponse) {
        // Any Throwable caught here falls through to the final return true. An internal error
        // therefore lets the request continue instead of blocking it.
        try {
            // When the CSRF rule is disabled, allow this request to continue.
            if (!isRuleEnabled()) {
                return true;
            }
            if (isRequestCSRFTokenValid(httpServletRequest, httpServletResponse)) {
                // Tokens are copied into the event only after a successful check, so a blocked
                // request never exposes the session tokens to later handling.
                setCSRFTokens(httpServletRequest);
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            if ((BuiltInSelfTest.SERVLET.isEnabled())) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
        return true;
    }

    private void setCSRFTokens(Object httpServletRequest) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        
        try {
            // The request URL is stored before the session lookup. handleHttpRedirect reads it
            // later, and it is recorded even when there is no session. It has its own try so a
            // failure here does not stop the token copy below.
            StringBuffer requestURLBuffer = servletRequestAccess.getRequestURL(httpServletRequest);
            if (requestURLBuffer != null) {
                String requestURL = requestURLBuffer.toString();
                if (StringUtils.isNotNullAndNotEmpty(requestURL)) {
                    ServletServiceEvent.setCurrentState(event, "X-Oceanic-Request-URL", requestURL);
                }
            }
        } catch (Throwable t) {
             if (BuiltInSelfTest.SERVLET.isEnabled()) BuiltInSelfTest.SERVLET.fail(t);
        }

        Object httpSession = SessionAccessUtils.getSession(this.servletRequestAccess, httpServletRequest);
        if (httpSession == null) {
            return;
        }

        try {
            for (String csrfTokenKey : CSRFHttpMethod.TOKEN_KEYS) {
                String sessionCSRFToken =
                    (String) this.httpSessionAccess.getAttribute(httpSession, csrfTokenKey);
                // The session value is copied as is, including null when no token is bound for
                // that key.
                ServletServiceEvent.setCurrentState(event, csrfTokenKey, sessionCSRFToken);
            }
        } catch (Throwable t) {
             if (BuiltInSelfTest.SERVLET.isEnabled()) {
                 BuiltInSelfTest.SERVLET.fail(t);
             }
        }
    }
    
    public boolean isRuleEnabled() {
        return csrfStpBackend.isRuleEnabled();
    }
    
    /**
     * If this CSRF request should be validated.
     *
     * Skip this CSRF token validation if there is no HTTP session, the request is
     * multipart, the HTTP method is not supported, the request URI is whitelisted,
     * the rule does not enforce protection for the request method, the session is
     * new, or the X-Requested-With header is present and its validation is disabled.
     * 
     * @param httpServletRequest HTTP servlet request.
     * @return true if CSRF token validation should be performed.
     */
    public boolean isValidationRequiredForRequest(Object httpServletRequest) {
        // The checks run in a fixed order and the first match skips validation. Without a session
        // there is no bound token to compare against.
        Object httpSession = SessionAccessUtils.getSession(this.servletRequestAccess, httpServletRequest);
        if (httpSession == null) {
            return false;
        }
        
        try {
            // If this is a multipart request.
            String method = this.servletRequestAccess.getMethod(httpServletRequest);
            String contentType = this.servletRequestAccess.getContentTypeOrNull(httpServletRequest);
            if (HttpUtils.isMultipartContent(method, contentType)) {
                return false;
            }
            // When the HTTP request method is not supported.
            if (!CSRFHttpMethod.isSupported(method)) {
                return false;
            }
            
            // When the request URI is whitelisted.
            String requestURI = this.servletRequestAccess.getRequestURI(httpServletRequest);
            if (isURIWhitelisted(requestURI)) {
                return false;
            }
            // When the rule does not protect this request method.
            if (!isRuleEnforcingProtectionForMethod(method)) {
                return false;
            }
            // When the HTTP session was created just now.
            if (this.httpSessionAccess.isNew(httpSession)) {
                return false;
            }
            // When the X-Requested-With header does not exist or ...
            // When it exists and validation is enabled, perform CSRF token validation.
            if (this.servletRequestAccess.getHeader(httpServletRequest, "X-Requested-With") == null ||
               this.csrfStpBackend.isValidateXRequestedWithHeaderEnabled()) {
                return true;
            }
        } catch (Throwable t) {
            // An error while deciding also skips validation, because control falls through to
            // return false.
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
        // Skip the token validation.
        return false;
    }
    
    /**
     * If the CSRF request should be allowed.
     * 
     * @param httpServletRequest HTTP servlet request.
     * @param httpServletResponse HTTP servlet response.
     * @return true if CSRF token is valid.
     * @throws IOException if sending the error response fails.
     */
    boolean isRequestCSRFTokenValid(Object httpServletRequest, Object httpServletResponse) throws IOException {
        // When no validation is required, allow the request.
        if (!isValidationRequiredForRequest(httpServletRequest)) {
            return true;
        }
        // The session is fetched again because the check above returns only a boolean. The null
        // guard allows the request if the session is gone.
        Object httpSession = SessionAccessUtils.getSession(this.servletRequestAccess, httpServletRequest);        
        if (httpSession == null) {
            return true;
        }
        
        try {
            validateCSRFToken(httpSession, httpServletRequest);
        } catch (CsrfException e) {
            // A CSRF validation violation was detected, return the action.
            return applyCSRFAction(e.getMessage(), httpServletResponse);
        } catch (Throwable t) {
            // Unexpected errors are treated like a mismatch and go through the configured action
            // with a fixed message.
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            // The request CSRF token could not be verified, return the action.
            return applyCSRFAction("CSRF token could not be validated", httpServletResponse);
        }
        // No CSRF violation was detected, continue.
        return true;
    }
    
    /**
     * Whether the request URI is whitelisted.
     * 
     * The CsrfStpBackend will determine if the request URI
     * should be whitelisted from the CSRF token validation check.
     * @param requestUri HTTP request URI.
     * @return true if the request URI is whitelisted.
     */
    private boolean isURIWhitelisted(String requestUri) {
        return this.csrfStpBackend.isURIWhitelisted(requestUri);
    }

    /**
     * Whether the rule enforces protection when the method is used.
     * 
     * @param method HTTP method.
     * @return true if the request method should be protected.
     */
    private boolean isRuleEnforcingProtectionForMethod(String method) {
        return this.csrfStpBackend.isRuleEnforcingProtectionForMethod(method);
    }
    
    /**
     * The session-bound CSRF token matches the CSRF token sent
     * in the HTTP request.
     * @param httpSession HTTP session.
     * @param servletRequest HTTP servlet request.
     * @throws CsrfException A CSRF violation has been detected.
     */
    private void validateCSRFToken(Object httpSession, Object servletRequest) throws CsrfException {
        CSRFHttpMethod csrfHttpMethod = CSRFHttpMethod.resolve(this.servletRequestAccess.getMethod(servletRequest));
        // An unsupported method returns without throwing, which counts as valid.
        if (!csrfHttpMethod.isSupported()) {
            return;
        }
        
        // Retrieve the session-bound CSRF token from the HTTP session.
        String sessionCSRFToken =
            (String) this.httpSessionAccess.getAttribute(httpSession, csrfHttpMethod.tokenKey());
        
        // Retrieve the CSRF token sent in the servlet request. If no token is found,
        // return null, which will cause a CSRF exception.
        String requestCSRFToken =
            this.servletRequestAccess.getParameterOrNull(servletRequest, this.csrfStpBackend.getRequestCSRFTokenName());
        
        // The session bound CSRF-Token and the HTTP request CSRF-Token must match.
        verifyCSRFTokens(sessionCSRFToken, requestCSRFToken);
    }
    
    /**
     * Apply the CSRF action configured for this STP and return true if this
     * request is allowed or false if it is blocked.
     * @param failingCondition description of the failed CSRF check.
     * @param httpServletResponse HTTP servlet response.
     * @return true if the request is allowed.
     * @throws IOException if sending the error response fails.
     */
    private boolean applyCSRFAction(String failingCondition,
            Object httpServletResponse) throws IOException {
        // The backend decides whether a violation is only logged or blocked. A 403 is sent only
        // when it is blocked.
        boolean isAllowed = this.csrfStpBackend.logAndApplyAction(failingCondition);
        if (!isAllowed) {
            // Send an HTTP error response to the client.
            this.servletResponseAccess.sendError(httpServletResponse, HTTP_ERROR_CODE,
                "CSRF token validation failed");
        }
        return isAllowed;
    }

     /**
     * Process an "HttpServletResponse.sendRedirect" HTTP response by retrieving
     * the original request URL and CSRF token from the current Oceanic event
     * and handling the redirect.
     * 
     * @param location HTTP redirect location.
     * @return HTTP redirect location.
     */
    String handleHttpRedirect(String location) {
        // The GET token key is used because the client follows a redirect with a GET request.
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        final String requestURL =
            (String) ServletServiceEvent.getCurrentStateValue(event, "X-Oceanic-Request-URL");
        final String csrfToken =
            (String) ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.GET.tokenKey());
        return handleHttpRedirect(location, requestURL, csrfToken);
    }

    /**
     * Process an "HttpServletResponse.sendRedirect" HTTP response with the
     * provided original request URL and CSRF token and return the updated
     * redirect location.
     * 
     * @param location HTTP redirect location.
     * @param requestURL The original request URL.
     * @param csrfToken The current CSRF token.
     * @return HTTP redirect location.
     */
    String handleHttpRedirect(String location, String requestURL, String csrfToken) {
        // If either value is null, the location is returned unchanged. The debug line reports only
        // whether the token is present, never its value.
        if (requestURL != null && csrfToken != null) {
            // Create a new CSRF injector for the original request URL.
            CSRFInjector csrfInjector = new CSRFInjector(
                this.csrfStpBackend, csrfToken, null, requestURL);
            // Verify the redirect location is injectable.
            if (isHttpRedirectInjectable(csrfInjector, location)) {
                // Inject the CSRF token into the redirect location.
                return injectTokenIntoLocation(csrfInjector, location);
            }
        } else { // Log a debug statement related to the NULL values.
            VMLog.debug(LogCategory.HTTP, "The method 'httpServletResponse' was invoked "
                + "but it was not possible to inject the CSRF token due to NULL value(s) "
                + "passed to the method.\n"
                + "  requestURL = " + requestURL + "\n"
                + "  csrfToken = " + (csrfToken == null ? "null" : "<present>"));
        }
        return location;
    }
    
    /**
     * Validate that the HTTP redirect location URL is injectable.
     * 
     * @param csrfInjector HTTP injector.
     * @param location HTTP location.
     * @return true if the URL can be injected.
     */
    public boolean isHttpRedirectInjectable(CSRFInjector csrfInjector, String location) {
        return csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, location);
    }
    
    /**
     * Inject the CSRF token into the page URL that will be redirected to.
     * 
     * @param csrfInjector CSRF proxy injector.
     * @param location HTTP redirect location.
     * @return the redirect location with the CSRF token injected.
     */
    public String injectTokenIntoLocation(CSRFInjector csrfInjector, String location) {
        return csrfInjector.injectCSRFTokenIntoUrl(location);
    } 
    
    /**
     * Default implementation of the CSRF token verification.
     * 
     * @param sessionCSRFToken The session-bound CSRF token.
     * @param requestCSRFToken The CSRF token transmitted in the HTTP request.
     * @throws CsrfException A CSRF violation has been detected.
     */
    static void verifyCSRFTokens(String sessionCSRFToken, String requestCSRFToken)
            throws CsrfException {
        // The session bound CSRF-Token and the HTTP request CSRF-Token must match.
        if (StringUtils.isNullOrEmpty(sessionCSRFToken)) {
            throw new CsrfException("Session CSRF token is missing");
        } else if (StringUtils.isNullOrEmpty(requestCSRFToken)) {
            throw new CsrfException("Request CSRF token is missing");
        }
        if (!requestCSRFToken.equals(sessionCSRFToken)) {
            throw new CsrfException("CSRF tokens failed to match");
        }
    }
}
