package valvirel.core.trampolines;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;

/**
 * Stands in for the StringConcatFactory bootstrap methods of invokedynamic string concatenation
 * (Java 9 and later). Rewritten call sites bootstrap through makeConcatWithConstants and
 * makeConcat here; the call sites the implementation builds then call concatWithConstants and
 * concat, which keep the plain concatenation unless an operand may carry taint.
 */
public abstract class StringConcatFactoryTrampoline extends BootstrapTrampoline {

	/**
	 * The first constructed subclass instance; null until one exists, and the bootstrap methods
	 * then hand out the plain StringConcatFactory call sites.
	 */
	private static StringConcatFactoryTrampoline impl;

	protected StringConcatFactoryTrampoline() {
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * Static, unlike the sibling trampolines: the implementation asks for the registered instance
	 * from its constructor.
	 */
	protected static StringConcatFactoryTrampoline getImpl() {
		return impl;
	}

	protected abstract String concatWithConstantsImpl(MethodHandle handle, String recipe, Object[] constants,
			MethodType type, Object[] args) throws Throwable;

	protected abstract CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name,
			MethodType type, String recipe, Object[] constants) throws StringConcatException;

	protected abstract String concatImpl(MethodHandle handle, MethodType type, Object[] args) throws Throwable;

	protected abstract CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType type)
			throws StringConcatException;

	/**
	 * @see StringConcatFactory#makeConcatWithConstants(MethodHandles.Lookup, String, MethodType, String, Object...)
	 */
	public static CallSite makeConcatWithConstants(MethodHandles.Lookup lookup, String name, MethodType type,
			String recipe, Object... constants) throws StringConcatException {
		if (impl == null) {
			return StringConcatFactory.makeConcatWithConstants(lookup, name, type, recipe, constants);
		}
		return impl.makeConcatWithConstantsImpl(lookup, name, type, recipe, constants);
	}

	/**
	 * @see StringConcatFactory#makeConcat(MethodHandles.Lookup, String, MethodType)
	 */
	public static CallSite makeConcat(MethodHandles.Lookup lookup, String name, MethodType type)
			throws StringConcatException {
		if (impl == null) {
			return StringConcatFactory.makeConcat(lookup, name, type);
		}
		return impl.makeConcatImpl(lookup, name, type);
	}

	/**
	 * Target of the call sites built by makeConcatWithConstantsImpl. handle is the plain call site
	 * spread over an Object[] of the arguments; it is used as it is when no argument may be
	 * tainted. The constants come from the class file and carry no taint.
	 */
	public static String concatWithConstants(MethodHandle handle, String recipe, Object[] constants,
			MethodType type, Object[] args) throws Throwable {
		if (isNotTainted(args)) {
			return (String) handle.invokeExact(args);
		}
		return impl.concatWithConstantsImpl(handle, recipe, constants, type, args);
	}

	/**
	 * Target of the call sites built by makeConcatImpl; same rule as concatWithConstants.
	 */
	public static String concat(MethodHandle handle, MethodType type, Object[] args) throws Throwable {
		if (isNotTainted(args)) {
			return (String) handle.invokeExact(args);
		}
		return impl.concatImpl(handle, type, args);
	}

	/**
	 * Null and boxed primitives carry no taint, and the three string types are asked about their
	 * own taint. Any other object counts as possibly tainted, because its string form is only
	 * known once its toString has run.
	 */
	private static boolean isNotTainted(Object[] args) {
		for (int i = 0; i < args.length; i++) {
			final Object arg = args[i];
			if (arg == null || arg instanceof Number || arg instanceof Boolean || arg instanceof Character) {
				continue;
			}
			final Class<?> clazz = arg.getClass();
			if (clazz == String.class) {
				if (!TaintTrampoline.isNotTainted((String) arg)) return false;
			} else if (clazz == StringBuilder.class) {
				if (!TaintTrampoline.isNotTainted((StringBuilder) arg)) return false;
			} else if (clazz == StringBuffer.class) {
				if (!TaintTrampoline.isNotTainted((StringBuffer) arg)) return false;
			} else {
				return false;
			}
		}
		return true;
	}
}
