package valvirel.core.env;

import valvirel.core.Messages;

/**
 * The Servlet API version. Mixing two servlet APIs, or an API with an implementation of a different one, results in unexpected
 * behavior. This enum can be used for detection of any such attempts and, on its occurrence, throws an
 * {@link IllegalStateException} complaining about the risk of a misconfigured combination of APIs and implementations.
 */
public enum ServletApiVersion {
	/** Servlet API version 4, in the {@code javax} namespace. */
	JAVAX_SERVLET_4("javax") {
		@Override
		public void throwExceptionOnMismatch(final Object... apiInstances) {
			// A javax-based setup rejects any instance whose supertypes live under the jakarta
			// namespace.
			throwExceptionOnMismatch(this, "jakarta", apiInstances);
		}
	},
	/** Servlet API version 5, in the {@code jakarta} namespace. */
	JAKARTA_SERVLET_5("jakarta") {
		@Override
		public void throwExceptionOnMismatch(final Object... apiInstances) {
			// A jakarta-based setup rejects javax supertypes, the mirror of the check above.
			throwExceptionOnMismatch(this, "javax", apiInstances);
		}
	};

	/** Namespace of the servlet API classes. */
	public final String namespacePrefix;

	/**
	 * Get the API version detected from the specified class namespace/package.
	 * @param identifier The namespace prefix.
	 * @return The API version detected from the namespace prefix.
	 */
	public static ServletApiVersion fromIdentifier(final String identifier) {
		// Any identifier other than "jakarta" (case-insensitive), including null, falls back to
		// the javax version.
		return JAKARTA_SERVLET_5.namespacePrefix.equalsIgnoreCase(identifier) ? JAKARTA_SERVLET_5 : JAVAX_SERVLET_4;
	}

	private ServletApiVersion(final String namespace) {
		this.namespacePrefix = namespace;
	}

	/**
	 * Verify a number of object instances if their superclasses and interfaces come from an API version (namespace) that is
	 * different than this version. If a different namespace is detected then an {@link IllegalStateException} exception is thrown.
	 * @param apiInstances The object instances to verify.
	 */
	public abstract void throwExceptionOnMismatch(Object... apiInstances);

	/**
	 * Verifies the specified object instances if their superclass and interface namespaces are restricted. If a restricted namespace
	 * is detected then the method considers a possible mismatch and throws an {@link IllegalStateException}.
	 * @param thisApiVersion The API version reporting the mismatch.
	 * @param forbiddenPrefix A namespace prefix that is not permitted by the caller.
	 * @param apiInstances The object instances to verify.
	 */
	static void throwExceptionOnMismatch(final ServletApiVersion thisApiVersion, final String forbiddenPrefix,
	                                     final Object... apiInstances) {
		for (final Object apiInstance : apiInstances) {
			// Null entries are skipped, so passing nulls never triggers a mismatch.
			if (apiInstance != null) {
				final Class<?> apiInstanceClass = apiInstance.getClass();
				// Only the superclass chain is checked, not the concrete class itself; the walk
				// stops before Object, so a direct Object subclass checks nothing here.
				for (Class<?> apiInstanceSuperClass = apiInstanceClass.getSuperclass();
					 apiInstanceSuperClass != Object.class; apiInstanceSuperClass = apiInstanceSuperClass.getSuperclass()) {
					throwExceptionOnMismatch(thisApiVersion, forbiddenPrefix, apiInstanceSuperClass);
				}
				// Only interfaces declared directly on the concrete class are checked; interfaces
				// of superclasses or superinterfaces are not visited.
				for (final Class<?> interfaceClass : apiInstanceClass.getInterfaces()) {
					throwExceptionOnMismatch(thisApiVersion, forbiddenPrefix, interfaceClass);
				}
			}
		}
	}

	/**
	 * Verifies an object class or interface whether its namespace is restricted. If a restricted namespace is detected then the
	 * method considers a possible mismatch and throws an {@link IllegalStateException}.
	 * @param thisApiVersion The API version reporting the mismatch.
	 * @param apiClass The API class to verify.
	 * @param forbiddenPrefix A namespace prefix that is not permitted by the caller.
	 */
	private static void throwExceptionOnMismatch(final ServletApiVersion thisApiVersion, final String forbiddenPrefix,
	                                             final Class<?> apiClass) {
		// A plain string prefix test, so "javax" also matches non-servlet packages such as
		// javax.swing, and any class under the other namespace fails.
		if (apiClass.getName().startsWith(forbiddenPrefix)) {
			throw new IllegalStateException(
					Messages.servletApiMisconfiguration(thisApiVersion.namespacePrefix, apiClass.getName()));
		}
	}
}
