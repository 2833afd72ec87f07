/*
 * Routes invoke hooks on servlet, request, response and JSP methods to one shared instance. Each
 * public static method is bound by InvokeHookFor to a primary target descriptor, with further
 * owners listed in methods, so one hook covers both the javax and jakarta namespaces and, where
 * the method is inherited, both the ServletRequest or ServletResponse interface and its Http
 * subinterface. The first parameter is the call's receiver, followed by the call's arguments.
 * Servlet-specific types are taken and returned as Object, so this class names no javax or jakarta
 * type. A subclass must be constructed before any hook fires.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.hook.InvokeHookFor;

public abstract class ServletTrampoline extends BootstrapTrampoline {

    /**
     * First subclass instance constructed; every hook dispatches through it and throws
     * NullPointerException while it is null.
     */
    private static ServletTrampoline impl;

    /**
     * Later subclass instances never replace the first one installed here.
     */
    protected ServletTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Covers the Filter interface in both namespaces. The parameters are the filter, the request,
     * the response and the chain, in that order.
     */
    @InvokeHookFor(method = "javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V", methods = {"jakarta/servlet/Filter.doFilter(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;Ljakarta/servlet/FilterChain;)V"})
    public static void doFilter(Object filter, Object servletRequest, Object servletResponse, Object filterChain) throws Exception, IOException {
        impl.doFilterImpl(filter, servletRequest, servletResponse, filterChain);
    }

    protected abstract void doFilterImpl(Object filter, Object servletRequest, Object servletResponse, Object filterChain) throws Exception, IOException;

    /**
     * Four owners are listed because getParameter is declared on ServletRequest and inherited by
     * HttpServletRequest, in both namespaces.
     */
    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;", methods = {"javax/servlet/http/HttpServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;","jakarta/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;","jakarta/servlet/http/HttpServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;"})
    public static String getParameter(Object servletRequest, String name) {
        return impl.getParameterImpl(servletRequest, name);
    }
    protected abstract String getParameterImpl(Object servletRequest, String name);

    /**
     * The target returns a String array whose type is the same in both namespaces, so it is
     * returned with its real type rather than as Object.
     */
    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;", methods = {"javax/servlet/http/HttpServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;","jakarta/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;","jakarta/servlet/http/HttpServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;"})
    public static String[] getParameterValues(Object servletRequest, String name) {
        return impl.getParameterValuesImpl(servletRequest, name);
    }
    protected abstract String[] getParameterValuesImpl(Object servletRequest, String name);

    /**
     * Returned as Object although every listed target returns java.util.Map, so the implementation
     * may hand back any value and the caller receives it as that call's result.
     */
    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;", methods = {"javax/servlet/http/HttpServletRequest.getParameterMap()Ljava/util/Map;","jakarta/servlet/ServletRequest.getParameterMap()Ljava/util/Map;","jakarta/servlet/http/HttpServletRequest.getParameterMap()Ljava/util/Map;"})
    public static Object getParameterMap(Object servletRequest) {
        return impl.getParameterMapImpl(servletRequest);
    }
    protected abstract Object getParameterMapImpl(Object servletRequest);

    /**
     * Raw Enumeration matches the java.util.Enumeration return type shared by all four
     * descriptors.
     */
    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;", methods = {"javax/servlet/http/HttpServletRequest.getParameterNames()Ljava/util/Enumeration;","jakarta/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;","jakarta/servlet/http/HttpServletRequest.getParameterNames()Ljava/util/Enumeration;"})
    public static Enumeration getParameterNames(Object servletRequest) {
        return impl.getParameterNamesImpl(servletRequest);
    }
    protected abstract Enumeration getParameterNamesImpl(Object servletRequest);

    /**
     * Every listed descriptor returns java.io.BufferedReader; the result is still declared Object,
     * so the implementation decides the concrete reader.
     */
    @InvokeHookFor(method = "javax/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;", methods = {"javax/servlet/http/HttpServletRequest.getReader()Ljava/io/BufferedReader;","jakarta/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;","jakarta/servlet/http/HttpServletRequest.getReader()Ljava/io/BufferedReader;"})
    public static Object getReader(Object servletRequest) throws IOException {
        return impl.getReaderImpl(servletRequest);
    }
    protected abstract Object getReaderImpl(Object servletRequest) throws IOException;

    /**
     * The javax owners return javax ServletInputStream and the jakarta owners return jakarta
     * ServletInputStream; returning Object lets one method serve both.
     */
    @InvokeHookFor(method = "javax/servlet/ServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;", methods = {"javax/servlet/http/HttpServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;","jakarta/servlet/ServletRequest.getInputStream()Ljakarta/servlet/ServletInputStream;","jakarta/servlet/http/HttpServletRequest.getInputStream()Ljakarta/servlet/ServletInputStream;"})
    public static Object getInputStream(Object servletRequest) throws IOException {
        return impl.getInputStreamImpl(servletRequest);
    }
    protected abstract Object getInputStreamImpl(Object servletRequest) throws IOException;

    /**
     * The boolean overload and the no-argument overload below map to separate getSessionImpl
     * overloads, chosen by arity, because their descriptors differ (Z versus none).
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;", methods = {"jakarta/servlet/http/HttpServletRequest.getSession(Z)Ljakarta/servlet/http/HttpSession;"})
    public static Object getSession(Object servletRequest, boolean create) {
        return impl.getSessionImpl(servletRequest, create);
    }
    protected abstract Object getSessionImpl(Object servletRequest, boolean create);

    /**
     * Routes to the single-argument getSessionImpl, not the boolean one; implementations must
     * handle both.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;", methods = {"jakarta/servlet/http/HttpServletRequest.getSession()Ljakarta/servlet/http/HttpSession;"})
    public static Object getSession(Object servletRequest) {
        return impl.getSessionImpl(servletRequest);
    }
    protected abstract Object getSessionImpl(Object servletRequest);

    /**
     * Only HttpServletRequest owners are listed, since headers are declared on the HTTP
     * subinterface rather than on ServletRequest.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;", methods = {"jakarta/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;"})
    public static String getHeader(Object servletRequest, String name) {
        return impl.getHeaderImpl(servletRequest, name);
    }
    protected abstract String getHeaderImpl(Object servletRequest, String name);

    /**
     * HTTP method accessor, HttpServletRequest owners only.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;", methods = {"jakarta/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;"})
    public static String getMethod(Object servletRequest) {
        return impl.getMethodImpl(servletRequest);
    }
    protected abstract String getMethodImpl(Object servletRequest);

    /**
     * Path-info accessor, HttpServletRequest owners only.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;", methods = {"jakarta/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;"})
    public static String getPathInfo(Object servletRequest) {
        return impl.getPathInfoImpl(servletRequest);
    }
    protected abstract String getPathInfoImpl(Object servletRequest);

    /**
     * Translated-path accessor, HttpServletRequest owners only.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;", methods = {"jakarta/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;"})
    public static String getPathTranslated(Object servletRequest) {
        return impl.getPathTranslatedImpl(servletRequest);
    }
    protected abstract String getPathTranslatedImpl(Object servletRequest);

    /**
     * Query-string accessor, HttpServletRequest owners only.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;", methods = {"jakarta/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;"})
    public static String getQueryString(Object servletRequest) {
        return impl.getQueryStringImpl(servletRequest);
    }
    protected abstract String getQueryStringImpl(Object servletRequest);

    /**
     * Returns the URI as a String, while getRequestURL below returns a StringBuffer, matching the
     * two descriptors.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;", methods = {"jakarta/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;"})
    public static String getRequestURI(Object servletRequest) {
        return impl.getRequestURIImpl(servletRequest);
    }
    protected abstract String getRequestURIImpl(Object servletRequest);

    /**
     * The StringBuffer return is kept because java.lang.StringBuffer is the declared return in
     * both namespaces.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;", methods = {"jakarta/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;"})
    public static StringBuffer getRequestURL(Object servletRequest) {
        return impl.getRequestURLImpl(servletRequest);
    }
    protected abstract StringBuffer getRequestURLImpl(Object servletRequest);

    /**
     * Servlet-path accessor, HttpServletRequest owners only.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;", methods = {"jakarta/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;"})
    public static String getServletPath(Object servletRequest) {
        return impl.getServletPathImpl(servletRequest);
    }
    protected abstract String getServletPathImpl(Object servletRequest);

    /**
     * Takes a header name and returns all its values as an Enumeration; getHeaderNames below takes
     * no name.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;", methods = {"jakarta/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;"})
    public static Enumeration getHeaders(Object servletRequest, String name) {
        return impl.getHeadersImpl(servletRequest, name);
    }
    protected abstract Enumeration getHeadersImpl(Object servletRequest, String name);

    /**
     * Returns the header names as an Enumeration.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;", methods = {"jakarta/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;"})
    public static Enumeration getHeaderNames(Object servletRequest) {
        return impl.getHeaderNamesImpl(servletRequest);
    }
    protected abstract Enumeration getHeaderNamesImpl(Object servletRequest);

    /**
     * Object[] stands in for Cookie[] because the Cookie element type differs between javax and
     * jakarta.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;", methods = {"jakarta/servlet/http/HttpServletRequest.getCookies()[Ljakarta/servlet/http/Cookie;"})
    public static Object[] getCookies(Object servletRequest) {
        return impl.getCookiesImpl(servletRequest);
    }
    protected abstract Object[] getCookiesImpl(Object servletRequest);

    /**
     * Containers call the servlet through the Servlet interface; the jakarta HttpServlet owner is
     * listed as well.
     */
    @InvokeHookFor(method = "javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", methods = {"jakarta/servlet/Servlet.service(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V","jakarta/servlet/http/HttpServlet.service(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V"})
    public static void service(Object servlet, Object servletRequest, Object servletResponse) throws Exception, IOException {
        impl.serviceImpl(servlet, servletRequest, servletResponse);
    }
    protected abstract void serviceImpl(Object servlet, Object servletRequest, Object servletResponse) throws Exception, IOException;

    /**
     * setHeader and addHeader are hooked separately because they are distinct target methods with
     * their own implementation methods.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V", methods = {"jakarta/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V"})
    public static void setHeader(Object httpResponse, String name, String value) {
        impl.setHeaderImpl(httpResponse, name, value);
    }
    protected abstract void setHeaderImpl(Object httpResponse, String name, String value);

    /**
     * Same parameters as setHeader, routed to addHeaderImpl.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V", methods = {"jakarta/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V"})
    public static void addHeader(Object httpResponse, String name, String value) {
        impl.addHeaderImpl(httpResponse, name, value);
    }
    protected abstract void addHeaderImpl(Object httpResponse, String name, String value);

    /**
     * The cookie is taken as Object for the same namespace reason as getCookies.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V", methods = {"jakarta/servlet/http/HttpServletResponse.addCookie(Ljakarta/servlet/http/Cookie;)V"})
    public static void addCookie(Object httpResponse, Object cookie) { impl.addCookieImpl(httpResponse, cookie); }
    protected abstract void addCookieImpl(Object httpResponse, Object cookie);

    /**
     * The location string is passed through unchanged to sendRedirectImpl; IOException propagates
     * to the original caller.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V", methods = {"jakarta/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V"})
    public static void sendRedirect(Object httpResponse, String location) throws IOException {
        impl.sendRedirectImpl(httpResponse, location);
    }
    protected abstract void sendRedirectImpl(Object httpResponse, String location) throws IOException;

    /**
     * The int overload has descriptor (I)V and setContentLengthLong has (J)V, so each needs its
     * own hook.
     */
    @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLength(I)V", methods = {"javax/servlet/http/HttpServletResponse.setContentLength(I)V","jakarta/servlet/ServletResponse.setContentLength(I)V","jakarta/servlet/http/HttpServletResponse.setContentLength(I)V"})
    public static void setContentLength(Object httpResponse, int length) {
        impl.setContentLengthImpl(httpResponse, length);
    }
    protected abstract void setContentLengthImpl(Object httpResponse, int length);

    /**
     * Carries the long length; an int-sized value could not hold lengths above 2147483647.
     */
    @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLengthLong(J)V", methods = {"javax/servlet/http/HttpServletResponse.setContentLengthLong(J)V","jakarta/servlet/ServletResponse.setContentLengthLong(J)V","jakarta/servlet/http/HttpServletResponse.setContentLengthLong(J)V"})
    public static void setContentLengthLong(Object httpResponse, long length) {
        impl.setContentLengthLongImpl(httpResponse, length);
    }
    protected abstract void setContentLengthLongImpl(Object httpResponse, long length);

    /**
     * PrintWriter is java.io in both namespaces, so all four descriptors share one return type,
     * yet the result is declared Object.
     */
    @InvokeHookFor(method = "javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;", methods = {"javax/servlet/http/HttpServletResponse.getWriter()Ljava/io/PrintWriter;","jakarta/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;","jakarta/servlet/http/HttpServletResponse.getWriter()Ljava/io/PrintWriter;"})
    public static Object getWriter(Object servletResponse) throws IOException {
        return impl.getWriterImpl(servletResponse);
    }
    protected abstract Object getWriterImpl(Object servletResponse) throws IOException;

    /**
     * Declared as java.io.OutputStream, which both namespaces' ServletOutputStream extend, so the
     * implementation returns some OutputStream.
     */
    @InvokeHookFor(method = "javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;", methods = {"javax/servlet/http/HttpServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;","jakarta/servlet/ServletResponse.getOutputStream()Ljakarta/servlet/ServletOutputStream;","jakarta/servlet/http/HttpServletResponse.getOutputStream()Ljakarta/servlet/ServletOutputStream;"})
    public static OutputStream getOutputStream(Object servletResponse) throws IOException {
        return impl.getOutputStreamImpl(servletResponse);
    }
    protected abstract OutputStream getOutputStreamImpl(Object servletResponse) throws IOException;

    /**
     * JSP writer accessor listed on both PageContext and JspContext in each namespace; JspWriter
     * differs by namespace, hence Object.
     */
    @InvokeHookFor(method = "javax/servlet/jsp/PageContext.getOut()Ljavax/servlet/jsp/JspWriter;", methods = {"javax/servlet/jsp/JspContext.getOut()Ljavax/servlet/jsp/JspWriter;","jakarta/servlet/jsp/PageContext.getOut()Ljakarta/servlet/jsp/JspWriter;","jakarta/servlet/jsp/JspContext.getOut()Ljakarta/servlet/jsp/JspWriter;"})
    public static Object getOut(Object pageContext) {
        return impl.getOutImpl(pageContext);
    }
    protected abstract Object getOutImpl(Object pageContext);

    /**
     * Covers popBody on the same four JSP owners as getOut; its result is returned as Object.
     */
    @InvokeHookFor(method = "javax/servlet/jsp/PageContext.popBody()Ljavax/servlet/jsp/JspWriter;", methods = {"javax/servlet/jsp/JspContext.popBody()Ljavax/servlet/jsp/JspWriter;","jakarta/servlet/jsp/PageContext.popBody()Ljakarta/servlet/jsp/JspWriter;","jakarta/servlet/jsp/JspContext.popBody()Ljakarta/servlet/jsp/JspWriter;"})
    public static Object popBody(Object pageContext) {
        return impl.popBodyImpl(pageContext);
    }
    protected abstract Object popBodyImpl(Object pageContext);

}
