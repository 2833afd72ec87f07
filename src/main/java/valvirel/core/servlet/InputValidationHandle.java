/*
 * Filters request input through the rule service. Cookies are kept only when validateRequestCookie
 * returns non-null, and query strings are rebuilt from the parameter values for which
 * validateParameter returns non-null. On any Throwable, both methods report it to the servlet
 * self-test when that is enabled and return their input unchanged.
 */
package valvirel.core.servlet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import valvirel.core.accessors.CookieAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.HttpUtils;

final class InputValidationHandle {


	private final HttpRuleService httpRuleService;

	private final CookieAccessor cookieAccess;

	InputValidationHandle(final HttpRuleService httpRuleService, final CookieAccessor cookieAccess){
		this.httpRuleService = httpRuleService;
		this.cookieAccess = cookieAccess;
	}

	final Object[] getValidatedCookies(final Object[] cookies){
		try{
			// The copy is scratch space: kept cookies are compacted to its front. For example, [a,
			// null, b] with b rejected leaves a in slot 0 and a count of 1, and null entries are
			// dropped.
			final Object[] validatedCookies = Arrays.copyOf(cookies,cookies.length);
			int totalValidCookies = 0;
			for (final Object cookie : cookies) {
				if (cookie != null) {
					final String name = this.cookieAccess.getName(cookie);
					final String value = this.cookieAccess.getValue(cookie);
					if (this.httpRuleService.validateRequestCookie(name,value) != null)
						validatedCookies[ totalValidCookies++ ] = cookie;
				}
			}

			// When nothing was dropped, the caller's own array is returned rather than a trimmed
			// copy.
			if (cookies.length == totalValidCookies)
				return cookies;

			return Arrays.copyOf(validatedCookies,totalValidCookies);

		} catch (final Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled())
				BuiltInSelfTest.SERVLET.fail(t);

			return cookies;
		}
	}

	final String getValidatedQueryString(final String queryString){
		try {
			final Map<String, List<String>> parameters = HttpUtils.getParameters(queryString);
			if (parameters == null)
				return queryString;

			final StringBuilder sb = new StringBuilder();
			for (final Map.Entry<String, List<String>> entry : parameters.entrySet()) {
				for (final String value : entry.getValue()) {
					final String paramName = entry.getKey();
					final String validatedData = this.httpRuleService.validateParameter(paramName,value);
					if (validatedData != null) {
						// Each kept pair is written as name=value&, so a non-empty result ends
						// with a trailing "&". Values are appended as the rule service returned
						// them.
						sb.append(paramName).append("=").append(validatedData).append("&");
					}
				}
			}

			return sb.toString();

		} catch (final Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled())
				BuiltInSelfTest.SERVLET.fail(t);

			return queryString;
		}
	}
}
