package valvirel.core.trampolines;

/**
 * Gives rewritten classes the tag of an object whose injected tag field is still null.
 */
public abstract class TagTrampoline extends BootstrapTrampoline {

	/**
	 * Internal name of this class, as rewritten code calls it.
	 */
	public static final String SLASH_NAME = TagTrampoline.class.getName().replace('.', '/');

	private static TagTrampoline impl;

	protected TagTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	protected abstract Object getTagImpl(Object object);

	public static Object getTag(final Object object) {
		// Without a constructed subclass, impl is null and every call throws NullPointerException.
		return impl.getTagImpl(object);
	}
}
