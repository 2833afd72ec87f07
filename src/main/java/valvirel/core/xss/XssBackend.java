package valvirel.core.xss;

import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.armr.http.HttpXssStorage;
import valvirel.core.lexer.Result;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintInformationService;

public final class XssBackend {

    private static final LogCategory LOG_CATEGORY = LogCategory.XSS;

    private final boolean isDebug;
    private final HttpRuleService httpRuleService;
    private final TaintInformationService taintInformationService;

    public XssBackend(
            boolean isDebug,
            HttpRuleService httpRuleService,
            TaintInformationService taintInformationService) {
        this.isDebug = isDebug;
        this.httpRuleService = httpRuleService;
        this.taintInformationService = taintInformationService;
    }

    /**
     * Returns null when no rule storage is loaded yet; callers treat that as "no XSS rules".
     */
    private HttpXssStorage getHttpXssStorage() {
        HttpRuleStorage httpStorage = httpRuleService.getHttpRuleStorage();
        if (httpStorage == null) {
            return null;
        }
        return httpStorage.getHttpXssStorage();
    }

    /**
     * @param requestURI URI to look up.
     * @return null if there is no XSS storage, otherwise the rule wrapper
     * the storage provides for the given {@code requestURI}.
     */
    public HttpXssRuleWrapper getXssRuleForUriOrDefault(String requestURI) {
        HttpXssStorage xssStorage = getHttpXssStorage();
        if (xssStorage == null) {
            return null;
        } else {
            return xssStorage.getRuleWrapper(requestURI);
        }
    }

    /**
     * Return whether HTML XSS verification should be applied to the given URI,
     * i.e. whether the XSS storage contains a rule for its path.
     *
     * @param requestURI URI to test.
     * @return {@code true} if requestURI needs be verified.
     */
    public boolean shouldEnforceHTMLLexing(String requestURI) {
        // Without a storage no URI is lexed, so verification is off until rules are available.
        HttpXssStorage xssStorage = getHttpXssStorage();
        if (xssStorage == null) {
            return false;
        } else {
            boolean xssVerificationEnforced = xssStorage.containsRuleForUriPath(requestURI);

            if (isDebug) {
                VMLog.debug(LOG_CATEGORY, "XSS verification enforced="
                        + xssVerificationEnforced + " for URI=" + requestURI);
            }
            return xssVerificationEnforced;
        }
    }

    /**
     * If the lexing result is a syntax mutation, logs it with the rule matching
     * the URI and throws an XssException carrying the result to use.
     * Otherwise the result is returned unchanged.
     *
     * @param requestURI URI of the request.
     * @param result lexing result.
     * @param data the verified data.
     * @return the result when it is not a syntax mutation.
     * @throws valvirel.core.xss.XssException if the result is a syntax mutation.
     */
    public Result verify(String requestURI, Result result, String data, int off, int len) throws XssException {
        // The exception is the normal way to report a mutation; callers must use
        // XssException.getResult rather than the return value.
        if (result.isSyntaxMutation()) { // Attack Case
            HttpXssRuleWrapper rule = getXssRuleForUriOrDefault(requestURI);
            throw getExceptionForAttack(rule, result);
        } else { // Pass Case
            debugLogIsNotSyntaxMutation(data);
            return result;
        }
    }

    /**
     * Without a rule, or if logging the event fails, the thrown exception carries Result.PASS, so
     * the data is let through.
     */
    private static XssException getExceptionForAttack(HttpXssRuleWrapper ruleWrapper, Result result) {
        if (ruleWrapper == null) {
            return new XssException(Result.PASS);
        }

        try {
            String mutation = result.getLexedData();
            ruleWrapper.logEvent(mutation, result.getTaintData());
        } catch (Throwable t) {
            // Catches Throwable so a failure while reading taint data or logging never aborts
            // request processing; it only fails when the self test is enabled.
            BuiltInSelfTest.TAINTDATA.failIfEnabled(t);
            return new XssException(Result.PASS);
        }

        return new XssException(getResultForAttack(ruleWrapper, result));
    }

    private static Result getResultForAttack(HttpXssRuleWrapper ruleWrapper, Result result) {
        // In allowed or detect mode the mutation is logged but the caller gets a non-mutation copy
        // of the result; otherwise the original mutation result is kept.
        return ruleWrapper.isAllowedOrDetect() ? Result.makeNotMutationWithClonedData(result) : result;
    }

    /**
     * The taint lookup runs only in debug mode, so it adds no cost otherwise.
     */
    private void debugLogIsNotSyntaxMutation(String data) {
        if (isDebug) {
            VMLog.debug(LOG_CATEGORY, "Verification did not identify HTML mutation for data=" + data);
            VMLog.debug(LOG_CATEGORY, "data was " + (taintInformationService.isTainted(data) ? "" : "not ") + "tainted");
        }
    }

}
