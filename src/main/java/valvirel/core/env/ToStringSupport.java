package valvirel.core.env;

/**
 * Supports getting a {@link String} representation of objects through a single replaceable implementation, falling back to
 * {@link Object#toString()} when none is installed.
 */
public abstract class ToStringSupport {
	private static ToStringSupport support;

	/** Installs this instance as the implementation; only one may ever be created. */
	protected ToStringSupport() {
		// The first constructed subclass wins for the life of the class loader; a second
		// construction throws and the first stays installed.
		if (support != null) {
			throw new UnsupportedOperationException();
		}

		ToStringSupport.support = this;
	}

	protected abstract String toStringImpl(final Object node);

	public static String toString(final Object node) {
		final ToStringSupport impl = ToStringSupport.support;
		// Without an installed implementation, a null node throws NullPointerException from
		// toString().
		return impl != null ? impl.toStringImpl(node) : node.toString();
	}
}
