/*
 * Wraps six HttpSession methods as handles named by descriptors built from the version's namespace
 * prefix, so sessions travel as plain Object. Each public method forwards its arguments unchanged
 * to its handle.
 */
package valvirel.core.accessors;

import java.util.Enumeration;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Reaches HttpSession methods through descriptor-named handles, so HttpSession objects are passed
 * as plain Object.
 */
public class HttpSessionAccessor {
	private final MegamorphicMethod<Object> getAttribute;
	/**
	 * The handle is typed as an Enumeration of String, while the descriptor itself returns a raw
	 * Enumeration.
	 */
	private final MegamorphicMethod<Enumeration<String>> getAttributeNames;
	private final MegamorphicMethod<String> getId;
	private final MegamorphicMethod<Void> invalidate;
	private final MegamorphicMethod<Boolean> isNew;
	private final MegamorphicMethod<Void> setAttribute;

	HttpSessionAccessor(ServletApiVersion version) {
		final String ns = version.namespacePrefix;
		getAttribute = new MegamorphicMethod<>(ns + "/servlet/http/HttpSession.getAttribute(Ljava/lang/String;)Ljava/lang/Object;");
		getAttributeNames = new MegamorphicMethod<>(ns + "/servlet/http/HttpSession.getAttributeNames()Ljava/util/Enumeration;");
		getId = new MegamorphicMethod<>(ns + "/servlet/http/HttpSession.getId()Ljava/lang/String;");
		invalidate = new MegamorphicMethod<>(ns + "/servlet/http/HttpSession.invalidate()V");
		isNew = new MegamorphicMethod<>(ns + "/servlet/http/HttpSession.isNew()Z");
		setAttribute = new MegamorphicMethod<>(ns + "/servlet/http/HttpSession.setAttribute(Ljava/lang/String;Ljava/lang/Object;)V");
	}

	public Object getAttribute(Object session, String name) {
		return getAttribute.invoke(session, name);
	}

	public Enumeration<String> getAttributeNames(Object session) {
		return getAttributeNames.invoke(session);
	}

	public String getId(Object session) {
		// getId goes through invokeString and isNew through invokeBoolean, both typed readers of
		// the handle. The other methods use the generic invoke.
		return getId.invokeString(session);
	}

	public void invalidate(Object session) {
		invalidate.invoke(session);
	}

	public boolean isNew(Object session) {
		return isNew.invokeBoolean(session);
	}

	public void setAttribute(Object session, String name, Object value) {
		// Arguments are passed in descriptor order, name then value, matching setAttribute(String,
		// Object).
		setAttribute.invoke(session, name, value);
	}
}
