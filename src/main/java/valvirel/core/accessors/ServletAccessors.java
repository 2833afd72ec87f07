/*
 * Builds one of each servlet API accessor from a single ServletApiVersion, so all their
 * descriptors share the same namespace prefix. The version and six accessors are public final
 * fields. The request, response, filter, servlet and JSP context accessors are private and reached
 * through getters.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;

/**
 * Builds every servlet API accessor for one API version, once per agent.
 */
public final class ServletAccessors {
	/**
	 * Kept so holders of this object can tell which namespace the accessors were built for.
	 */
	public final ServletApiVersion servletApiVersion;
	public final CookieAccessor cookieAccess;
	public final HttpSessionAccessor httpSessionAccess;
	public final BodyContentAccessor bodyContentAccess;
	public final JspWriterAccessor jspWriterAccess;
	public final ServletInputStreamAccessor servletInputStreamAccessor;
	public final ServletOutputStreamAccessor servletOutputStreamAccessor;
	private final ServletRequestAccessor servletRequestAccessor;
	private final ServletResponseAccessor servletResponseAccessor;
	private final FilterAccessor filterAccessor;
	private final ServletAccessor servletAccessor;
	private final JspContextAccessor jspContextAccessor;

	/**
	 * Every accessor is created eagerly here and never replaced, since all fields are final. Each
	 * constructor receives only the version, so the order of construction does not matter.
	 */
	public ServletAccessors(ServletApiVersion version) {
		servletApiVersion = version;
		cookieAccess = new CookieAccessor(version);
		httpSessionAccess = new HttpSessionAccessor(version);
		bodyContentAccess = new BodyContentAccessor(version);
		jspWriterAccess = new JspWriterAccessor(version);
		servletInputStreamAccessor = new ServletInputStreamAccessor(version);
		servletOutputStreamAccessor = new ServletOutputStreamAccessor(version);
		servletRequestAccessor = new ServletRequestAccessor(version);
		servletResponseAccessor = new ServletResponseAccessor(version);
		filterAccessor = new FilterAccessor(version);
		servletAccessor = new ServletAccessor(version);
		jspContextAccessor = new JspContextAccessor(version);
	}

	public ServletRequestAccessor getServletRequestAccessor() {
		return servletRequestAccessor;
	}

	public ServletResponseAccessor getServletResponseAccessor() {
		return servletResponseAccessor;
	}

	public FilterAccessor getFilterAccessor() {
		return filterAccessor;
	}

	public ServletAccessor getServletAccessor() {
		return servletAccessor;
	}

	public JspContextAccessor getJspContextAccessor() {
		return jspContextAccessor;
	}
}
