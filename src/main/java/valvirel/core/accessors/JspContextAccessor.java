/*
 * Forwards three calls on a page context passed as plain Object to handles named by descriptors.
 * Each call returns the writer or response untyped.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Reaches JspContext and PageContext methods through descriptor-named handles. getOut and popBody
 * are declared by JspContext, getResponse by PageContext.
 */
public class JspContextAccessor {
	private final MegamorphicMethod<Object> getOut;
	private final MegamorphicMethod<Object> getResponse;
	private final MegamorphicMethod<Object> popBody;

	JspContextAccessor(ServletApiVersion version) {
		final String ns = version.namespacePrefix;
		getOut = new MegamorphicMethod<>(ns + "/servlet/jsp/JspContext.getOut()L" + ns + "/servlet/jsp/JspWriter;");
		// The owner in this descriptor is PageContext, so the object given to getResponse must be
		// a PageContext and not only a JspContext.
		getResponse = new MegamorphicMethod<>(ns + "/servlet/jsp/PageContext.getResponse()L" + ns + "/servlet/ServletResponse;");
		// popBody's descriptor returns JspWriter, which getOut and popBody both hand back as plain
		// Object.
		popBody = new MegamorphicMethod<>(ns + "/servlet/jsp/JspContext.popBody()L" + ns + "/servlet/jsp/JspWriter;");
	}

	public Object getOut(Object pageContext) {
		return getOut.invoke(pageContext);
	}

	public Object getResponse(Object pageContext) {
		return getResponse.invoke(pageContext);
	}

	public Object popBody(Object pageContext) {
		return popBody.invoke(pageContext);
	}
}
