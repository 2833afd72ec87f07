package valvirel.core.trampolines;

/**
 * Installs the implementations of the trampolines that do not install themselves when they are
 * constructed, and returns the class holding their static hooks. It extends BootstrapTrampoline
 * only because every class of this package is defined by the bootstrap loader; it is never
 * instantiated.
 */
public abstract class TrampolineInitializer extends BootstrapTrampoline {

	/**
	 * The private constructor means no instance or outside subclass can be made, leaving only the
	 * static methods.
	 */
	private TrampolineInitializer() {
	}

	/**
	 * The first installed implementation stays in place.
	 */
	public static Class<?> initLoadClassTrampoline(final LoadClassTrampoline trampoline) {
		// The first installed implementation stays in place, and later calls still return the
		// class, so callers always get the hooks.
		if (LoadClassTrampoline.impl == null) {
			LoadClassTrampoline.impl = trampoline;
		}
		return LoadClassTrampoline.class;
	}

	/**
	 * The first installed implementation stays in place; the returned class carries the DNS hooks.
	 */
	public static Class<?> initDnsTrampoline(final DNSLookupTrampolineSPI spi) {
		// As for LoadClassTrampoline, a second SPI is silently dropped.
		if (DNSLookupTrampolineSPI.impl == null) {
			DNSLookupTrampolineSPI.impl = spi;
		}
		return DNSLookupTrampolineSPI.class;
	}
}
