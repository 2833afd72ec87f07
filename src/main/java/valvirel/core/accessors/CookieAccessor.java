/*
 * Wraps Cookie getters and setters as handles named by full descriptors built from the API
 * version's namespace prefix, so callers pass cookies as plain Object. newCookie builds a fresh
 * cookie through a constructor resolved in the template's class loader and copies four attributes
 * into it. That constructor is cached for the most recent loader only. getCookieValue scans a
 * cookie array by name.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Reaches Cookie methods through descriptor-named handles, so cookies are passed as plain Object.
 */
public class CookieAccessor {
	/**
	 * Only the descriptor is kept here; the constructor is resolved in getConstructor, once a
	 * template cookie supplies the class loader to look it up in.
	 */
	private final String cookieConstructorSymbol;
	private final MegamorphicMethod<String> getName;
	private final MegamorphicMethod<String> getValue;
	private final MegamorphicMethod<String> getDomain;
	private final MegamorphicMethod<String> getPath;
	private final MegamorphicMethod<String> getComment;
	private final MegamorphicMethod<Integer> getMaxAge;
	private final MegamorphicMethod<Boolean> getSecure;
	private final MegamorphicMethod<Integer> getVersion;
	private final MegamorphicMethod<Boolean> isHttpOnly;
	private final MegamorphicMethod<Void> setDomain;
	private final MegamorphicMethod<Void> setPath;
	private final MegamorphicMethod<Void> setComment;
	private final MegamorphicMethod<Void> setMaxAge;
	private final MegamorphicMethod<Void> setSecure;
	private final MegamorphicMethod<Void> setVersion;
	private final MegamorphicMethod<Void> setHttpOnly;

	/**
	 * The constructor used for the last copied cookie, kept with the loader it was resolved from.
	 */
	private volatile CookieConstructor lastConstructor;

	CookieAccessor(ServletApiVersion version) {
		// With a namespace prefix p, getMaxAge becomes p/servlet/http/Cookie.getMaxAge()I, and
		// every descriptor below is built the same way.
		final String owner = version.namespacePrefix + "/servlet/http/Cookie.";
		cookieConstructorSymbol = owner + "<init>(Ljava/lang/String;Ljava/lang/String;)V";
		getName = new MegamorphicMethod<>(owner + "getName()Ljava/lang/String;");
		getValue = new MegamorphicMethod<>(owner + "getValue()Ljava/lang/String;");
		getDomain = new MegamorphicMethod<>(owner + "getDomain()Ljava/lang/String;");
		getPath = new MegamorphicMethod<>(owner + "getPath()Ljava/lang/String;");
		getComment = new MegamorphicMethod<>(owner + "getComment()Ljava/lang/String;");
		getMaxAge = new MegamorphicMethod<>(owner + "getMaxAge()I");
		getSecure = new MegamorphicMethod<>(owner + "getSecure()Z");
		getVersion = new MegamorphicMethod<>(owner + "getVersion()I");
		isHttpOnly = new MegamorphicMethod<>(owner + "isHttpOnly()Z");
		setDomain = new MegamorphicMethod<>(owner + "setDomain(Ljava/lang/String;)V");
		setPath = new MegamorphicMethod<>(owner + "setPath(Ljava/lang/String;)V");
		setComment = new MegamorphicMethod<>(owner + "setComment(Ljava/lang/String;)V");
		setMaxAge = new MegamorphicMethod<>(owner + "setMaxAge(I)V");
		setSecure = new MegamorphicMethod<>(owner + "setSecure(Z)V");
		setVersion = new MegamorphicMethod<>(owner + "setVersion(I)V");
		setHttpOnly = new MegamorphicMethod<>(owner + "setHttpOnly(Z)V");
	}

	public String getName(Object cookie) {
		return getName.invokeString(cookie);
	}

	public String getValue(Object cookie) {
		return getValue.invokeString(cookie);
	}

	public String getDomain(Object cookie) {
		return getDomain.invokeString(cookie);
	}

	public String getPath(Object cookie) {
		return getPath.invokeString(cookie);
	}

	public String getComment(Object cookie) {
		return getComment.invokeString(cookie);
	}

	public void setDomain(Object cookie, String domain) {
		setDomain.invoke(cookie, domain);
	}

	public void setPath(Object cookie, String path) {
		setPath.invoke(cookie, path);
	}

	public void setComment(Object cookie, String comment) {
		setComment.invoke(cookie, comment);
	}

	/**
	 * Creates a cookie with the given name and value that keeps the template's max age, secure
	 * flag, version and HttpOnly flag. Domain, path and comment are left for the caller to set.
	 */
	public Object newCookie(Object template, String name, String value) {
		// Resolving through the template's own loader makes the new cookie an instance of the same
		// Cookie class as the template. A null template throws NullPointerException here, before
		// anything is built.
		final Object cookie = getConstructor(template.getClass().getClassLoader()).newInstance(name, value);
		// Each value is read from the template with a typed reader and written straight into the
		// new cookie, one attribute per line.
		setMaxAge.invoke(cookie, getMaxAge.invokeInt(template));
		setSecure.invoke(cookie, getSecure.invokeBoolean(template));
		setVersion.invoke(cookie, getVersion.invokeInt(template));
		setHttpOnly.invoke(cookie, isHttpOnly.invokeBoolean(template));
		return cookie;
	}

	/**
	 * Returns the value of the first cookie with the given name, or null when there is none or the
	 * array is null.
	 */
	public String getCookieValue(Object[] cookies, String cookieName) {
		if (cookies == null) {
			return null;
		}
		for (Object cookie : cookies) {
			// Null entries are skipped. A null cookieName throws NullPointerException at the first
			// non-null cookie. With duplicates the first in array order wins, so [a=1, a=2] gives
			// 1 for a.
			if (cookie != null && cookieName.equals(getName(cookie))) {
				return getValue(cookie);
			}
		}
		return null;
	}

	private ConstructorAccess<Object> getConstructor(ClassLoader loader) {
		// The volatile field is read once so the check and the return use the same pair.
		// Alternating between two loaders builds a new ConstructorAccess on every switch. Racing
		// threads may each build one; whichever write lands still pairs an access with its own
		// loader.
		CookieConstructor constructor = lastConstructor;
		if (constructor == null || constructor.loader != loader) {
			constructor = new CookieConstructor(loader,
					new ConstructorAccess<>(BuiltInSelfTest.SERVLET, loader, cookieConstructorSymbol));
			lastConstructor = constructor;
		}
		return constructor.access;
	}

	/**
	 * Pairs a loader with the constructor resolved from it, so both are published together by one
	 * volatile write.
	 */
	private static final class CookieConstructor {
		private final ClassLoader loader;
		private final ConstructorAccess<Object> access;

		private CookieConstructor(ClassLoader loader, ConstructorAccess<Object> access) {
			this.loader = loader;
			this.access = access;
		}
	}
}
