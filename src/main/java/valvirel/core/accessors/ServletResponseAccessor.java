/*
 * Performs servlet response operations on an untyped response object by forwarding each call to a
 * handle. Each handle is named by a descriptor string built from the API version's prefix. Unlike
 * the stream accessors, this class invokes the handles itself and exposes only the resulting
 * operations. Header, error, redirect and cookie handles are declared on HttpServletResponse in
 * their descriptors, while content type, length and output handles come from ServletResponse.
 * isHttpServletResponse tells whether the HTTP-only calls apply.
 */
package valvirel.core.accessors;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class ServletResponseAccessor {
	
	private final MegamorphicMethod getOutputStream;
	private final MegamorphicMethod getWriter;
	private final MegamorphicMethod setContentLength;
	private final MegamorphicMethod setContentLengthLong;
	private final MegamorphicMethod addHeaderStringString;
	private final MegamorphicMethod<String> getContentType;
	private final MegamorphicMethod setHeaderString;
	private final MegamorphicMethod sendError;
	private final MegamorphicMethod sendErrorString;
	private final MegamorphicMethod sendRedirect;
	private final MegamorphicMethod addCookie;
	
	public ServletResponseAccessor(ServletApiVersion version) {
		final String ns = version.namespacePrefix;
		getOutputStream = new MegamorphicMethod(ns + "/servlet/ServletResponse.getOutputStream()L"+ns+"/servlet/ServletOutputStream;");
		getWriter = new MegamorphicMethod(ns + "/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;");
		setContentLength = new MegamorphicMethod(ns + "/servlet/ServletResponse.setContentLength(I)V");
		setContentLengthLong = new MegamorphicMethod(ns + "/servlet/ServletResponse.setContentLengthLong(J)V");
		addHeaderStringString = new MegamorphicMethod(ns + "/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V");
		getContentType = new MegamorphicMethod(ns + "/servlet/ServletResponse.getContentType()Ljava/lang/String;");
		setHeaderString = new MegamorphicMethod(ns + "/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V");
		sendError = new MegamorphicMethod(ns + "/servlet/http/HttpServletResponse.sendError(I)V");
		// The (ILjava/lang/String;)V descriptor selects the sendError overload that takes a status
		// code and a message, separate from sendError(I)V above.
		sendErrorString = new MegamorphicMethod(ns + "/servlet/http/HttpServletResponse.sendError(ILjava/lang/String;)V");
		sendRedirect = new MegamorphicMethod(ns + "/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V");
		addCookie = new MegamorphicMethod(ns + "/servlet/http/HttpServletResponse.addCookie(L"+ns+"/servlet/http/Cookie;)V");
	}

	public void sendRedirect(Object servletResponse, String url) throws IOException {
		sendRedirect.invoke(servletResponse, url);		
	}

	public void addHeader(Object servletResponse, String headerKey, String headerValue) {
		addHeaderStringString.invoke(servletResponse, headerKey, headerValue);		
	}

	public void addCookie(Object servletResponse, Object cookie) {
		addCookie.invoke(servletResponse, cookie);		
	}

	public void sendError(Object servletResponse, int sc) throws IOException {
		sendError.invoke(servletResponse, sc);
	}
	
	public void sendError(Object servletResponse, int sc, String msg) throws IOException {
		sendErrorString.invoke(servletResponse, sc, msg);
	}

	public void setHeader(Object servletResponse, String headerKey, String headerValue) {
		setHeaderString.invoke(servletResponse, headerKey, headerValue);		
	}

	/**
	 * Reuses the addHeader handle, whose descriptor declares it on HttpServletResponse, for the
	 * instance test.
	 */
	public boolean isHttpServletResponse(Object response) {
		return addHeaderStringString.isInstanceOf(response);
	}

	/**
	 * Any Throwable from the call, not only a missing method, yields null. A null result therefore
	 * does not distinguish an unset content type from a failed call.
	 */
	public String getContentType(Object response) {
		try {
			return getContentType.invokeString(response);
		} catch (Throwable methodDoesNotExist) {
			// the method may be missing in older servlet APIs
			return null;
		}
	}

	public void setContentLength(Object response, int contentLength) {
		setContentLength.invoke(response, contentLength);
	}
	
	/**
	 * This is the long overload, keyed by the J descriptor, for lengths beyond the int range that
	 * setContentLength accepts.
	 */
	public void setContentLengthLong(Object response, long contentLength) {
		setContentLengthLong.invoke(response, contentLength);
	}

	/**
	 * The descriptor returns the namespaced ServletOutputStream. The cast to java.io.OutputStream
	 * relies on ServletOutputStream extending OutputStream in the servlet API.
	 */
	public OutputStream getOutputStream(Object servletResponse) throws IOException {
		return (OutputStream) getOutputStream.invoke(servletResponse);
	}

	/**
	 * Returned as Object, although the descriptor names java.io.PrintWriter.
	 */
	public Object getWriter(final Object servletResponse) throws IOException {
		return getWriter.invoke(servletResponse);
	}
}
