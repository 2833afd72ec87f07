package valvirel.core.servlet;

import java.net.MalformedURLException;
import java.net.URL;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.StringUtils;

public class CSRFInjector {

	private final CsrfStpBackend csrfStpBackend;
	private final String csrfTokenName;
	private final String INJECTED_HTML_CSRF_TOKEN_PRE;
	private final String csrfTokenValueGet;
	private final String csrfTokenValuePost;
	private final URL requestURL;
	private static final String INJECTED_HTML_CSRF_TOKEN_POST = "\" />";

	public CSRFInjector(CsrfStpBackend csrfStpBackend, String csrfTokenValueGet,
			String csrfTokenValuePost,String requestURL) {
		this.csrfStpBackend = csrfStpBackend;
		this.csrfTokenName = csrfStpBackend.getRequestCSRFTokenName();
		this.csrfTokenValueGet = csrfTokenValueGet;
		this.csrfTokenValuePost = csrfTokenValuePost;
		// Opening of the hidden input up to the value's opening quote; getHTMLCodeForFormField
		// appends the token and the closing.
		this.INJECTED_HTML_CSRF_TOKEN_PRE = "\n" + "<input type=\"hidden\""+ " name=\"" + csrfTokenName + "\" value=\"";
		// A null or malformed request URL leaves requestURL null, and then both isInjectable
		// methods always return false.
		URL createdURL = null;
		if (requestURL != null) {
			try {
				createdURL = new URL(requestURL);
			} catch (MalformedURLException e) {
				BuiltInSelfTest.SERVLET.failIfEnabled(e);
			}
		}
		this.requestURL = createdURL;
	}

	/**
	 * Replaces the URL found between offset and index in the data with the same URL
	 * carrying the GET CSRF token as the first query string parameter, and moves the
	 * data offset past the replaced URL.
	 * <p>
	 * Note that this function does not check the whitelist nor verify the method.
	 *
	 * @param data the data holding the URL
	 * @param offset start of the URL
	 * @param index end of the URL
	 */
	public void injectCSRFTokenForGet(DataWrapper data, int offset, int index) {
		String newUrl = injectCSRFTokenIntoUrl(data.toString(offset, index));
		// replace works from data.offset, so the offset must be set first. Afterwards it is moved
		// past the new URL so that URL is not scanned again.
		data.offset = offset;
		data.replace(index - offset, newUrl);
		data.offset = offset + newUrl.length();
	}

	String injectCSRFTokenIntoUrl(String url) {
		String token = csrfTokenValueGet;
		// The URL is returned unchanged when there is no GET token.
		if (url == null || StringUtils.isNullOrEmpty(token)) {
			return url;
		}
		StringBuilder tokenParameterValuePair = getCSRFTokenParameterValuePair(token);
		int injectIndex = getUrlInjectIndex(url);
		// url already has a query string
		if (injectIndex != 0 && url.charAt(injectIndex - 1) == '?') {
			if (url.startsWith(tokenParameterValuePair.toString(), injectIndex)) {
				return url;
			}
			tokenParameterValuePair.append('&');
		}
		else {
			// Example with name t and token abc: "/a#f" becomes "/a?t=abc#f", and "/a?x=1" becomes
			// "/a?t=abc&x=1".
			tokenParameterValuePair.insert(0, '?');
		}
		StringBuilder urlInjected = new StringBuilder(url);
		urlInjected.insert(injectIndex, tokenParameterValuePair);
		return urlInjected.toString();
	}

	private int getUrlInjectIndex(String url) {
		// inject the token as the first parameter
		int fragmentIndex = url.indexOf('#');
		int injectIndex = url.indexOf('?');
		// A '?' after '#' belongs to the fragment, not to a query.
		if (injectIndex != -1 && (fragmentIndex == -1 || injectIndex < fragmentIndex)) {
			injectIndex += 1;
		}
		else {
			// before the fragment, if any
			injectIndex = fragmentIndex;

			if (injectIndex == -1) {
				injectIndex = url.length();
			}
		}
		return injectIndex;
	}

	public void injectCSRFTokenAsHiddenInput(DataWrapper data, String httpMethod) {
		final CSRFHttpMethod csrfHttpMethod = CSRFHttpMethod.resolve(httpMethod);
		String token = getCSRFTokenValue(csrfHttpMethod);
		// Methods other than GET and POST have no token, so nothing is inserted.
		if (token != null && token.length() != 0) {
			String htmlCode = getHTMLCodeForFormField(token);
			data.insert(htmlCode);
			data.moveOffset(htmlCode.length());
		}
	}

	private String getCSRFTokenValue(final CSRFHttpMethod csrfHttpMethod) {
		switch(csrfHttpMethod) {
            case GET: return csrfTokenValueGet;
            case POST: return csrfTokenValuePost;
            default: return null;
		}
	}

	/**
	 * Checks if the {@link URL} is injectable for the given http method
	 * @param method the http method
	 * @param relativeURL the attribute value
	 * @return true if it can be injected, false otherwise
	 */
	public boolean isInjectableAttributeURL(final CSRFHttpMethod method, final String relativeURL) {
		// Blank attribute values are rejected here; form actions skip this test.
		return requestURL != null && relativeURL != null && !isWhitespace(relativeURL) && isInjectableUrl(method, relativeURL);
	}

	public boolean isInjectableFormUrl(final CSRFHttpMethod method, final String relativeURL) {
		return requestURL != null && relativeURL != null && isInjectableUrl(method, relativeURL);
	}

	private boolean isInjectableUrl(final CSRFHttpMethod method, final String relativeURL) {
		URL absoluteURL = getAbsoluteURL(relativeURL);
		if (absoluteURL == null) {
			return false;
		}
		// Needs an http or https scheme, the request's host (getHost ignores the port), a path
		// that is not whitelisted, and a rule that protects this method.
		return csrfStpBackend.isSchemeSupported(absoluteURL.getProtocol()) && absoluteURL.getHost().equals(requestURL.getHost()) && !csrfStpBackend.isURIWhitelisted(absoluteURL.getPath()) && csrfStpBackend.isRuleEnforcingProtectionForMethod(method.name());
	}

	private URL getAbsoluteURL(String relativeURL) {
		try {
			// Relative values resolve against the request URL; malformed ones give null and are
			// not injected.
			return new URL(requestURL, relativeURL);
		}
		catch (MalformedURLException e) {
			return null;
		}
	}

	private boolean isWhitespace(String value) {
		return value.trim().length() == 0;
	}
	
	StringBuilder getCSRFTokenParameterValuePair(String csrfTokenValue) {
		// Capacity is exactly the length of "name=value".
		StringBuilder sb = new StringBuilder(csrfTokenName.length() + 1 + csrfTokenValue.length());
		sb.append(csrfTokenName).append('=').append(csrfTokenValue);
		return sb;
	}

	String getHTMLCodeForFormField(String csrfToken) {
		StringBuilder sb = new StringBuilder(150);
		sb.append(INJECTED_HTML_CSRF_TOKEN_PRE).append(csrfToken).append(INJECTED_HTML_CSRF_TOKEN_POST);
		return sb.toString();
	}

}
