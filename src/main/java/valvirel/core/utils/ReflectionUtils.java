/*
 * Gives reflection helpers built around a call-stack view read from SecurityManager's class
 * context. getCallerClasses shifts that view so index 0 is its caller. getCallerClass and
 * getCallerClassOf index or scan that view, and getDeclaringField(String, String) uses it to pick
 * a class loader. The typed invoke helpers all reach invoke, directly or through invokeObject, and
 * both check method and target compatibility first.
 */
package valvirel.core.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * An utility class for reflection.
 */
public final class ReflectionUtils {

	public static final Class[] NO_ARGUMENT_TYPES = new Class[0];
	public static final Object[] EMPTY_ARGS = new Object[0];
	/**
	 * Holds one null element so varargs helpers can pass a single null argument; a bare null would
	 * be taken as the whole argument array.
	 */
	public static final Object[] NULL_ARGS = new Object[]{null};

	/**
	 * Leading class-context entries that belong to this helper: the ClassContextCaller override
	 * and getCallerClasses.
	 */
	private static final int CALLER_CLASS_INDEX = 2;

	/**
	 * Helper class to access the protected method SecurityManager.getClassContext().
	 */
	static final class ClassContextCaller extends SecurityManager {
		/**
		 * Only reads the class context; constructing it does not install a security manager.
		 */
		static final ClassContextCaller INSTANCE = new ClassContextCaller();

		/**
		 * Overridden so ReflectionUtils, in the same package, can call the protected method.
		 */
		@Override
		protected Class[] getClassContext() {
			return super.getClassContext();
		}
	}

	/**
	 * Retrieves the classes of the current call stack.
	 *
	 * @return an array of the classes in the call stack, starting with the caller of this method;
	 * trailing unused slots are filled with {@code Void.class}. May be null.
	 */
	public static Class<?>[] getCallerClasses() {
		final Class<?>[] classes = ClassContextCaller.INSTANCE.getClassContext();
		if (classes != null) {
			// Shifts in place: for a context of length 5, subLength is 3, entries 2..4 move to
			// 0..2 and slots 3..4 become Void.class, so the real frames end at the first
			// Void.class.
			final int subLength = classes.length - CALLER_CLASS_INDEX;
			// Two or fewer entries leave no caller above this helper; that case is reported
			// through BuiltInSelfTest.REFLECTION.
			if (subLength <= 0) {
				BuiltInSelfTest.REFLECTION.fail("Invalid caller class index");
			}
			System.arraycopy(classes, CALLER_CLASS_INDEX, classes, 0, subLength);
			// Mark the now unused trailing slots
			Arrays.fill(classes, subLength, classes.length, Void.class);
		}
		return classes;
	}

	/**
	 * Retrieves a caller of the current running method.
	 *
	 * <p>The {@code stackIndex} indicates where is the desired caller:
	 * <ul>
	 * <li>{@code 0}: current caller</li>
	 * <li>{@code 1}: caller of the current caller</li>
	 * <li>{@code n}: n-th caller of the current caller</li>
	 * </ul>
	 *
	 * @param stackIndex indicates which caller is desired.
	 * @return the desired caller class of the current running method, or null.
	 */
	public static Class<?> getCallerClass(int stackIndex) {
		final Class<?>[] classes = getCallerClasses();
		// Index 0 of the array is ReflectionUtils for this method, so the shift makes 0 mean its
		// caller: when X calls getCallerClass(0), index 1 gives X.
		stackIndex += 1;
		if (classes != null && stackIndex < classes.length) {
			// Void.class fillers and indexes past the array both give null.
			return classes[stackIndex] == Void.class ? null : classes[stackIndex];
		}
		return null;
	}

	/**
	 * Replies the caller class of the given class, assuming that an historical stack is available.
	 *
	 * @param called is the class for which the caller should be replied.
	 * @return the caller of the given class, or {@code null}.
	 */
	public static Class getCallerClassOf(Class called) {
		// Index 0 is ReflectionUtils, so passing ReflectionUtils.class yields the first class
		// outside this utility even with several of its methods stacked.
		final Class[] callers = getCallerClasses();
		if (callers != null) {
			boolean foundCalled = false;
			// Returns the first entry that differs from called after called's first occurrence,
			// skipping a run of consecutive called frames; null if called never appears.
			for(final Class next : callers) {
				if (next == called) {
					foundCalled = true;
				} else if (foundCalled) {
					return next;
				}
			}
		}
		return null;
	}

    /**
     * Reports msg through failIfEnabled, then throws; the return type lets callers write throw
     * failed(msg) so the compiler sees the path end.
     */
    private static UnsupportedOperationException failed(String msg) {
        BuiltInSelfTest.REFLECTION.failIfEnabled(msg);
        throw new UnsupportedOperationException(msg);
    }
	public static Field getDeclaringFieldOrFail(String className, String fieldName) {
	    Field field = getDeclaringField(className, fieldName);
	    if (field != null) return field;
        String msg = "Invalid field '" + fieldName + "' in class '" + className + "'";
        throw failed(msg);
	}
	public static Field getDeclaringField(String className, String fieldName) {
		// Uses the loader of the first caller outside ReflectionUtils; with none, the null loader
		// makes Class.forName use the bootstrap loader.
		Class caller = getCallerClassOf(ReflectionUtils.class);
		ClassLoader loader = caller == null ? null : caller.getClassLoader();
		try {
			// Slashes become dots so internal names like java/lang/String work, and false leaves
			// the class uninitialized. A missing class gives null.
			return getDeclaringField(Class.forName(className.replace('/', '.'), false, loader), fieldName);
		} catch (ClassNotFoundException missing) {
			return null;
		}
	}
	public static Field getDeclaringFieldOrFail(Class<?> clazz, final String name) {
	    Field field = getDeclaringField(clazz, name);
	    if (field != null) return field;
	    String msg = "Invalid field '" + name + "' in class '" + clazz + "'";
	    throw failed(msg);
	}
	// Introspection util
	public static Field getDeclaringField(Class<?> clazz, final String name) {
		// Returns the first field of that name, of any visibility, found up the superclass chain,
		// so a subclass field hides a superclass one; interfaces are not searched, and null means
		// no class in the chain declares it.
		Class<?> next = clazz;
		while (next != null) {
			try {
				final Field field = next.getDeclaredField(name);
				// An InaccessibleObjectException from a module-encapsulated field is not caught
				// and reaches the caller.
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException none) {
				// try the superclass next
			}
			next = next.getSuperclass();
		}
		return null;
	}

    /**
     * Only methods declared by clazz itself; lookup and setAccessible failures reach the caller.
     */
    public static Method getDeclaredMethodUnsafe(Class clazz, String name, Class[] args) throws NoSuchMethodException {
        final Method method = clazz.getDeclaredMethod(name, args);
        method.setAccessible(true);
        return method;
    }
    public static Field getDeclaredFieldUnsafe(Class clazz, String name) throws NoSuchFieldException {
        final Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
    public static Constructor getDeclaredConstructorUnsafe(Class clazz, Class[] args) throws NoSuchMethodException {
        final Constructor constructor = clazz.getDeclaredConstructor(args);
        // A SecurityException is swallowed, so the constructor may come back without accessibility
        // enabled.
        try {
            constructor.setAccessible(true);
        } catch (SecurityException ignored) {}
        return constructor;
    }
    public static Method getMethodUnsafe(Class clazz, String name, Class[] args) throws NoSuchMethodException {
        final Method method = clazz.getMethod(name, args);
        method.setAccessible(true);
        return method;
    }
    public static Constructor getConstructorUnsafe(Class clazz, Class[] args) throws NoSuchMethodException {
        final Constructor constructor = clazz.getConstructor(args);
        constructor.setAccessible(true);
        return constructor;
    }
    /**
     * The array getters below do not call setAccessible on the returned members.
     */
    public static Method[] getDeclaredMethodsUnsafe(Class clazz) {
        return clazz.getDeclaredMethods();
    }
    public static Field[] getDeclaredFieldsUnsafe(Class clazz) {
        return clazz.getDeclaredFields();
    }
    public static Constructor[] getDeclaredConstructorsUnsafe(Class clazz) {
        return clazz.getDeclaredConstructors();
    }
    public static Method[] getMethodsUnsafe(Class clazz) {
        return clazz.getMethods();
    }

    public static boolean isDefaultMethod(Method method) {
        final int modifiers = method.getModifiers();
        // Requiring exactly PUBLIC under the ABSTRACT, STATIC and PUBLIC mask keeps public,
        // non-static methods with a body; in an interface that is a default method, while
        // abstract, static or private interface methods fail.
        return (((modifiers & (Modifier.ABSTRACT | Modifier.STATIC | Modifier.PUBLIC)) == Modifier.PUBLIC) && (method.getDeclaringClass().isInterface()));
    }

    // cross impl util
	public static Method getJvmMethod(String className, String methodName, Class... params) {
		try {
			// A null loader means the bootstrap loader, and true initializes the class; getMethod,
			// which covers inherited public methods, is tried before getDeclaredMethod.
			Class clazz = Class.forName(className, true, null);
			try {
				Method method = clazz.getMethod(methodName, params);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				try {
					Method method = clazz.getDeclaredMethod(methodName, params);
					method.setAccessible(true);
					return method;
				} catch (NoSuchMethodException e1) {
				}
			}
		} catch (ClassNotFoundException failed) {
		} catch (Exception failed) {
			// A missing class or method gives null; any other Exception, such as one from
			// setAccessible, goes to BuiltInSelfTest.CLASSLOADING and its result is thrown.
			throw BuiltInSelfTest.CLASSLOADING.failWithThrow(failed);
		}
		return null;
	}

	/**
	 * Strict variants need the exact wrapper type, with no widening: invokeLong on an
	 * int-returning method fails, and so does a null result such as one from a void method.
	 */
	public static boolean invokeBoolean(Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invoke(method, target, params);
		if (result instanceof Boolean) return (Boolean) result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow(
            "Invalid return type '" + result + "' for method '" + method + "'");
	}
	public static byte invokeByte(Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invoke(method, target, params);
		if (result instanceof Byte) return (Byte) result;
		throw BuiltInSelfTest.REFLECTION.failWithThrow(
			"Invalid return type '" + result + "' for method '" + method + "'");
	}
	public static char invokeChar(Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invoke(method, target, params);
		if (result instanceof Character) return (Character) result;
		throw BuiltInSelfTest.REFLECTION.failWithThrow(
			"Invalid return type '" + result + "' for method '" + method + "'");
	}
	public static short invokeShort(Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invoke(method, target, params);
		if (result instanceof Short) return (Short) result;
		throw BuiltInSelfTest.REFLECTION.failWithThrow(
			"Invalid return type '" + result + "' for method '" + method + "'");
	}
	public static int invokeInt(Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invoke(method, target, params);
		if (result instanceof Integer) return (Integer) result;
		throw BuiltInSelfTest.REFLECTION.failWithThrow(
			"Invalid return type '" + result + "' for method '" + method + "'");
	}
	public static float invokeFloat(Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invoke(method, target, params);
		if (result instanceof Float) return (Float) result;
		throw BuiltInSelfTest.REFLECTION.failWithThrow(
			"Invalid return type '" + result + "' for method '" + method + "'");
	}
	public static long invokeLong(Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invoke(method, target, params);
		if (result instanceof Long) return (Long) result;
		throw BuiltInSelfTest.REFLECTION.failWithThrow(
			"Invalid return type '" + result + "' for method '" + method + "'");
	}
	public static double invokeDouble(Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invoke(method, target, params);
		if (result instanceof Double) return (Double) result;
		throw BuiltInSelfTest.REFLECTION.failWithThrow(
			"Invalid return type '" + result + "' for method '" + method + "'");
	}

	/**
	 * Default variants: a null method or incompatible target makes invokeObject return null, so
	 * defaultValue is returned, as it is for a result of another type; exceptions from the invoked
	 * method still propagate.
	 */
	public static boolean invokeBoolean(boolean defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof Boolean) return (Boolean) result;
		return defaultValue;
	}
	public static byte invokeByte(byte defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof Byte) return (Byte) result;
		return defaultValue;
	}
	public static char invokeChar(char defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof Character) return (Character) result;
		return defaultValue;
	}
	public static short invokeShort(short defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof Short) return (Short) result;
		return defaultValue;
	}
	public static int invokeInt(int defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof Integer) return (Integer) result;
		return defaultValue;
	}
	public static float invokeFloat(float defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof Float) return (Float) result;
		return defaultValue;
	}
	public static long invokeLong(long defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof Long) return (Long) result;
		return defaultValue;
	}
	public static double invokeDouble(double defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof Double) return (Double) result;
		return defaultValue;
	}
	public static String invokeString(Method method, Object target, Object... params) {
		// Goes through invokeObject, so a null or incompatible method yields null and fails here
		// as an invalid return type rather than as an incompatible target.
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof String) return (String) result;
		throw BuiltInSelfTest.REFLECTION.failWithThrow(
			"Invalid return type '" + result + "' for method '" + method + "'");
	}
	public static String invokeString(String defaultValue, Method method, Object target, Object... params) {
		Object result = ReflectionUtils.invokeObject(null, method, target, params);
		if (result instanceof String) return (String) result;
		return defaultValue;
	}
    public static Object invoke(Method method, Object target, Object... params) {
        if (method != null && isMethodAndTargetCompatible(method, target)) {
            try {
                return method.invoke(target, params);
            } catch (InvocationTargetException failed) {
                // The invoked method's own exception is passed to UnsafeUtils.throwException
                // rather than left wrapped.
                Throwable cause = failed.getTargetException();
                throw UnsafeUtils.throwException(cause);
            } catch (Exception failed) {
                // Other failures, such as IllegalArgumentException for wrong parameters, go to
                // BuiltInSelfTest.REFLECTION.
                throw BuiltInSelfTest.REFLECTION.failWithThrow(failed,
                    "Failure invoking method '"+ method + "' with target type '" + (target != null ? target.getClass() : null) + "'");
            }
        }
        // Reached for a null method or incompatible target; the failure is reported only when
        // REFLECTION is enabled, then UnsupportedOperationException is thrown.
        if (BuiltInSelfTest.REFLECTION.isEnabled()) {
            BuiltInSelfTest.REFLECTION.fail("Target type '" + (target != null ? target.getClass() : null) + "' is not compatible with method '" + method + "'");
        }
        throw new UnsupportedOperationException("The JVM does not support this operation");
    }
    public static Object invokeObject(Object defaultValue, Method method, Object target, Object... params) {
		// defaultValue is returned only for a null method or incompatible target; invoke repeats
		// the same check.
		if (method != null && isMethodAndTargetCompatible(method, target)) return invoke(method, target, params);
		return defaultValue;
    }
	private static boolean isMethodAndTargetCompatible(Method method, Object target) {
		// A null target passes only for static methods; otherwise the target's runtime class must
		// be the declaring class or a subtype, even for a static method.
		if (target == null) return Modifier.isStatic(method.getModifiers());
		return method.getDeclaringClass().isAssignableFrom(target.getClass());
	}

	/**
	 * getCause here is the wrapped target exception; the Error return type allows callers to write
	 * throw deInvoke(e).
	 */
	public static Error deInvoke(InvocationTargetException wrapped) {
		throw UnsafeUtils.throwException(wrapped.getCause());
	}

	/** Retrieves the constant fields in the given type that are annotated by the given annotation.
	 *
	 * @param <T> - type of the annotation.
	 * @param annotation - type of the annotation.
	 * @param type the type.
	 * @return the annotated constants.
	 */
	public static <T extends Annotation> Map<String, T> getAnnotatedConstantFields(final Class<T> annotation,
		final Class<?> type) {
		final var mapOfFields = new TreeMap<String, T>();
		// getFields includes inherited public fields, from superclasses and interfaces.
		for (final var f : type.getFields()) {
			final var annot = f.getAnnotation(annotation);
			final var modifiers = f.getModifiers();
			try {
				if (annot != null && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)
						&& Modifier.isPublic(modifiers)) {
					final var value = f.get(null);
					// Keys are the constants' String values, not field names, so the TreeMap sorts
					// by value; constants of other types are skipped, and when two fields have
					// equal values the later one in getFields order wins.
					if (value instanceof String field) {
						mapOfFields.put(field, annot);
					}
				}
			} catch (IllegalAccessException e) {
			}
		}
		return mapOfFields;
	}

}
