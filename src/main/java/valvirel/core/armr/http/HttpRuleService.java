package valvirel.core.armr.http;

public interface HttpRuleService {

    /**
     * @return true if input validation rules are configured
     */
    boolean isInputValidationEnabled();

    /**
     * Returns null when the array is null or any value fails validation. Otherwise returns the
     * array passed in.
     */
    String[] validateParameter(final String name, final String[] values);

    /**
     * Returns null for a null or rejected value. Otherwise returns the value to use.
     */
    String validateParameter(final String name, final String value);

    /**
     * Invoked for checking if any of cookies from Cookie Request Header
     * have any threats.
     * If yes, this method will return only those cookies which do not have
     * any threats.
     *
     * @param cookieHeader value of Cookie Header
     * @return value of Cookie Header with removed security risk cookies
     */
    String getValidatedCookieHeader(final String cookieHeader);

    /**
     * Invoked when needed to validate value of Cookie from a Request.
     */
    String validateRequestCookie(final String name, final String value);

    String validateRequestHeader(final String name, final String value);

    String validateMethod(final String method);

    /**
     * Used for verifying if CRLF injection check should be performed on Cookies
     */
    boolean shouldPerformCRLFInjectionAttackOnCookies();

    boolean validateCRLFInjectionAttackOnCookies(final String type,
                                                 final String name,
                                                 final String input);

    boolean validateCRLFInjectionAttackOnHeaders(final String type,
                                                 final String name,
                                                 final String input);

    /**
     * Gets the {@link HttpRuleStorage} associated with this {@link HttpRuleService} instance.
     *
     * @return {@link HttpRuleStorage}, or {@code null} if not defined
     */
    HttpRuleStorage getHttpRuleStorage();
}
