package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Calls Filter.doFilter on a filter passed as plain Object.
 */
public class FilterAccessor {
	private final MegamorphicMethod<Void> doFilter;

	FilterAccessor(ServletApiVersion version) {
		final String ns = version.namespacePrefix;
		// The descriptor spells out all three parameter types under the prefix, so it only matches
		// doFilter of the same API namespace as the filter.
		doFilter = new MegamorphicMethod<>(ns + "/servlet/Filter.doFilter(L" + ns + "/servlet/ServletRequest;L" + ns
				+ "/servlet/ServletResponse;L" + ns + "/servlet/FilterChain;)V");
	}

	/**
	 * Exceptions thrown by the filter reach the caller unwrapped.
	 */
	public void doFilter(Object filter, Object request, Object response, Object chain) throws Exception {
		doFilter.invoke(filter, request, response, chain);
	}
}
