package valvirel.core.trampolines;

/**
 * Lets class loaders that do not delegate to the bootstrap loader still resolve the trampoline
 * classes, which rewritten code refers to but which only the bootstrap loader defines. The
 * rewritten loadClass methods of such loaders pass the requested name to loadClass here first; a
 * non-null result is returned as the loaded class.
 */
public abstract class LoadClassTrampoline extends BootstrapTrampoline {

	/**
	 * Installed by TrampolineInitializer.initLoadClassTrampoline, not by the constructor, so
	 * further instances built for hook registration leave it unchanged.
	 */
	static LoadClassTrampoline impl;

	protected LoadClassTrampoline() {
	}

	/**
	 * Returns the class the bootstrap loader defines for name when name belongs to the trampolines,
	 * otherwise null.
	 */
	protected abstract Class<?> loadClassImpl(String name);

	/**
	 * Null until an implementation is installed, so loaders keep their own lookup.
	 */
	public static Class<?> loadClass(final String name) {
		final LoadClassTrampoline current = impl;
		if (current == null || name == null) {
			return null;
		}
		return current.loadClassImpl(name);
	}
}
