/*
 * Wraps servlet request methods behind handles resolved from descriptor strings. Callers pass the
 * request as a plain Object and receive values typed after the return type each descriptor names.
 * The constructor builds every handle from the version's namespace prefix. Each public method then
 * forwards its arguments to one handle, choosing invokeString, invokeInt or invoke to match the
 * descriptor's return type. ServletRequest and HttpServletRequest methods are mixed, and
 * isHttpServletRequest tells whether the HttpServletRequest-declared ones apply to a given object.
 */
package valvirel.core.accessors;

import java.util.Enumeration;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class ServletRequestAccessor {
	/**
	 * Fields with no type argument yield Object from invoke, so the wrappers below cast to their
	 * descriptor's return type. The three Enumeration-typed fields need no cast.
	 */
	final MegamorphicMethod getRequestURI;
	final MegamorphicMethod getLocalAddr;
	final MegamorphicMethod getLocalPort;
	final MegamorphicMethod getLocalName;
	final MegamorphicMethod getServerName;
	final MegamorphicMethod getRemoteAddr;
	final MegamorphicMethod getRemoteUser;
	final MegamorphicMethod getCookies;
	final MegamorphicMethod getSession;
	final MegamorphicMethod getParameter;
	final MegamorphicMethod getParameterMap;
	final MegamorphicMethod getParameterValues;
	final MegamorphicMethod<Enumeration<String>> getParameterNames;
	final MegamorphicMethod getSessionCreate;
	final MegamorphicMethod getMethod;
	final MegamorphicMethod getHeader;
	final MegamorphicMethod<Enumeration<String>> getHeaders;
	final MegamorphicMethod<Enumeration<String>> getHeaderNames;
	final MegamorphicMethod getPathInfo;
	final MegamorphicMethod getPathTranslated;
	final MegamorphicMethod getQueryString;
	final MegamorphicMethod getRequestURL;
	final MegamorphicMethod getServletPath;
	final MegamorphicMethod getUserPrincipal;
	final MegamorphicMethod getContentType;
	final MegamorphicMethod getReader;
	final MegamorphicMethod getInputStream;

	ServletRequestAccessor(ServletApiVersion version) {
		final String ns = version.namespacePrefix;
		getRequestURI = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;");
		getLocalAddr = new MegamorphicMethod(ns + "/servlet/ServletRequest.getLocalAddr()Ljava/lang/String;");
		getLocalPort = new MegamorphicMethod(ns + "/servlet/ServletRequest.getLocalPort()I");
		getLocalName = new MegamorphicMethod(ns + "/servlet/ServletRequest.getLocalName()Ljava/lang/String;");
		getServerName = new MegamorphicMethod(ns + "/servlet/ServletRequest.getServerName()Ljava/lang/String;");
		getRemoteAddr = new MegamorphicMethod(ns + "/servlet/ServletRequest.getRemoteAddr()Ljava/lang/String;");
		getRemoteUser = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getRemoteUser()Ljava/lang/String;");
		// The Cookie array type inside the return descriptor also carries the prefix, so only the
		// namespace in use can satisfy it.
		getCookies = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getCookies()[L"+ns+"/servlet/http/Cookie;");
		getSession = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getSession()L"+ns+"/servlet/http/HttpSession;");
		getParameter = new MegamorphicMethod(ns + "/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;");
		getParameterMap = new MegamorphicMethod(ns + "/servlet/ServletRequest.getParameterMap()Ljava/util/Map;");
		getParameterValues = new MegamorphicMethod(ns + "/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;");
		getParameterNames = new MegamorphicMethod(ns + "/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;");
		// This is a separate handle for the getSession(boolean) overload; its (Z) descriptor
		// distinguishes it from the no-argument getSession above.
		getSessionCreate = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getSession(Z)L"+ns+"/servlet/http/HttpSession;");
		getMethod = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;");
		getHeader = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;");
		getHeaders = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;");
		getHeaderNames = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;");
		getPathInfo = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;");
		getPathTranslated = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;");
		getQueryString = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;");
		getRequestURL = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;");
		getServletPath = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;");
		getUserPrincipal = new MegamorphicMethod(ns + "/servlet/http/HttpServletRequest.getUserPrincipal()Ljava/security/Principal;");
		getContentType = new MegamorphicMethod(ns + "/servlet/ServletRequest.getContentType()Ljava/lang/String;");
		getReader = new MegamorphicMethod(ns + "/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;");
		getInputStream = new MegamorphicMethod(ns + "/servlet/ServletRequest.getInputStream()L"+ns+"/servlet/ServletInputStream;");
	}
	
	public String getContentTypeOrNull(Object servletRequest) {
		return getContentType.invokeString(servletRequest);
	}
	
	public Object getUserPrincipalOrNull(Object servletRequest) {
		return getUserPrincipal.invoke(servletRequest);
	}

	/**
	 * Reuses the getMethod handle, whose descriptor declares it on HttpServletRequest, for the
	 * instance test rather than keeping a handle just for type checks.
	 */
	public boolean isHttpServletRequest(Object servletRequest) {
		return getMethod.isInstanceOf(servletRequest);
	}

	public String getServletPath(Object servletRequest) {
		return getServletPath.invokeString(servletRequest);
	}

	/**
	 * The cast matches the descriptor's Ljava/lang/StringBuffer; return type.
	 */
	public StringBuffer getRequestURL(Object servletRequest) {
		return (StringBuffer) getRequestURL.invoke(servletRequest);
	}

	public String getQueryStringOrNull(Object servletRequest) {
		return getQueryString.invokeString(servletRequest);
	}

	public String getPathTranslatedOrNull(Object servletRequest) {
		return getPathTranslated.invokeString(servletRequest);
	}

	public String getPathInfoOrNull(Object servletRequest) {
		return getPathInfo.invokeString(servletRequest);
	}

	/**
	 * Uses the generically typed handle, so no cast is needed. The wrapper adds no null check of
	 * its own; whatever the handle returns is passed straight back.
	 */
	public Enumeration<String> getHeaderNamesOrNull(Object servletRequest) {
		return getHeaderNames.invoke(servletRequest);
	}

	public Enumeration<String> getHeadersOrNull(Object servletRequest, String key) {
		return getHeaders.invoke(servletRequest, key);
	}

	public String getHeader(Object servletRequest, String key) {
		return getHeader.invokeString(servletRequest, key);
	}

	public String getMethod(Object servletRequest) {
		return getMethod.invokeString(servletRequest);
	}

	public Enumeration<String> getParameterNames(Object request) {
		return getParameterNames.invoke(request);
	}

	/**
	 * The descriptor returns [Ljava/lang/String;, a String array, hence the cast. The key is
	 * passed through unchanged.
	 */
	public String[] getParameterValues(Object request, String key) {
		return (String[]) getParameterValues.invoke(request, key);
}

	public Object getParameterMap(Object servletRequest) {
		return getParameterMap.invoke(servletRequest);
	}

	public String getParameterOrNull(Object servletRequest, String itemName) {

		return getParameter.invokeString(servletRequest, itemName);
	}

	public String getRequestURI(Object servletRequest) {
		return getRequestURI.invokeString(servletRequest);
	}
	
	public String getLocalAddr(Object servletRequest) {
		return getLocalAddr.invokeString(servletRequest);
	}
	
	public int getLocalPort(Object servletRequest) {
		return getLocalPort.invokeInt(servletRequest);
	}
	
	public String getLocalName(Object servletRequest) {
		return getLocalName.invokeString(servletRequest);
	}
	
	public String getServerName(Object servletRequest) {
		return getServerName.invokeString(servletRequest);
	}
	
	public String getRemoteAddr(Object servletRequest) {
		return getRemoteAddr.invokeString(servletRequest);
	}
	
	public String getRemoteUserOrNull(Object servletRequest) {
		return getRemoteUser.invokeString(servletRequest);
	}

	/**
	 * Returned as Object[] because Cookie is named only in the descriptor string. Callers must
	 * handle the elements reflectively or through types from the matching namespace.
	 */
	public Object[] getCookies(Object request) {
		return (Object[]) getCookies.invoke(request);
	}

	/**
	 * Forwards to the no-argument getSession descriptor.
	 */
	public Object getSessionOrNull(Object request) {
		return getSession.invoke(request);
	}

	/**
	 * b is passed as the boolean argument of getSession(Z), which is the create flag of that
	 * servlet overload.
	 */
	public Object getSessionOrNull(Object request, boolean b) {
		return getSessionCreate.invoke(request, b);
	}

	/**
	 * Returned as Object, although the descriptor names java.io.BufferedReader.
	 */
	public Object getReader(Object request) {
		return getReader.invoke(request);
	}

	/**
	 * The descriptor returns the namespaced ServletInputStream, whose further methods
	 * ServletInputStreamAccessor covers.
	 */
	public Object getInputStream(Object servletRequest) {
		return getInputStream.invoke(servletRequest);
	}


}
