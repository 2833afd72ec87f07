package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

/**
 * Static access to sun.misc.Unsafe: field offsets, raw reads and writes, allocation without a
 * constructor and throwing checked exceptions undeclared.
 */
public final class UnsafeUtils {

	/**
	 * Marks a field that was not found by getFieldOffset; no real offset has this value.
	 */
	private static final long NO_FIELD = Long.MIN_VALUE;

	public static final Unsafe UNSAFE = loadUnsafe();

	/**
	 * Unsafe.defineClass exists up to Java 10 only; null on later runtimes.
	 */
	private static final Method DEFINE_CLASS = findDefineClass();

	private UnsafeUtils() {
	}

	private static Unsafe loadUnsafe() {
		try {
			final Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			return (Unsafe) field.get(null);
		} catch (final Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static Method findDefineClass() {
		try {
			return Unsafe.class.getMethod("defineClass", String.class, byte[].class, int.class, int.class,
					ClassLoader.class, ProtectionDomain.class);
		} catch (final NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Throws t as it is, checked or not, without declaring it. Never returns; the return type lets
	 * callers write "throw UnsafeUtils.throwException(t)".
	 */
	public static RuntimeException throwException(final Throwable t) {
		throw UnsafeUtils.<RuntimeException>throwAs(t);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T throwAs(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Creates an instance without running any constructor; an InstantiationException is thrown
	 * undeclared.
	 */
	public static Object allocateInstance(final Class<?> type) {
		try {
			return UNSAFE.allocateInstance(type);
		} catch (final InstantiationException e) {
			throw throwException(e);
		}
	}

	public static Object allocateInstanceThrowsException(final Class<?> type) throws InstantiationException {
		return UNSAFE.allocateInstance(type);
	}

	public static Class<?> defineClass(final String name, final byte[] code, final int off, final int len,
			final ClassLoader loader, final ProtectionDomain protectionDomain) {
		if (DEFINE_CLASS == null) {
			throw new IllegalStateException("Unsafe.defineClass is not available on Java "
					+ System.getProperty("java.version"));
		}
		try {
			return (Class<?>) DEFINE_CLASS.invoke(UNSAFE, name, code, off, len, loader, protectionDomain);
		} catch (final InvocationTargetException e) {
			throw throwException(e.getCause());
		} catch (final IllegalAccessException e) {
			throw throwException(e);
		}
	}

	/**
	 * Runs the static initializer of the class unless it has run already.
	 */
	public static void ensureClassInitialized(final Class<?> type) {
		try {
			Class.forName(type.getName(), true, type.getClassLoader());
		} catch (final ClassNotFoundException e) {
			throw throwException(e);
		}
	}

	public static void ensureClassesInitialized(final Class<?>... types) {
		for (final Class<?> type : types) {
			ensureClassInitialized(type);
		}
	}

	/**
	 * Offset of the named instance field declared by the class or one of its superclasses, or
	 * Long.MIN_VALUE when there is none.
	 */
	public static long getFieldOffset(final Class<?> owner, final String name) {
		final Field field = findInstanceField(owner, name);
		return field == null ? NO_FIELD : UNSAFE.objectFieldOffset(field);
	}

	/**
	 * As getFieldOffset, and Long.MIN_VALUE also when the field is not of the expected type.
	 */
	public static long getFieldOffset(final Class<?> owner, final String name, final Class<?> expectedType) {
		final Field field = findInstanceField(owner, name);
		return field == null || field.getType() != expectedType ? NO_FIELD : UNSAFE.objectFieldOffset(field);
	}

	public static long getFieldOffsetOrFail(final Class<?> owner, final String name) {
		final long offset = getFieldOffset(owner, name);
		if (offset == NO_FIELD) {
			throw new NoSuchFieldError(owner.getName() + "." + name);
		}
		return offset;
	}

	private static Field findInstanceField(final Class<?> owner, final String name) {
		for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
			for (final Field field : type.getDeclaredFields()) {
				if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
					return field;
				}
			}
		}
		return null;
	}

	public static long objectFieldOffset(final Field field) {
		return UNSAFE.objectFieldOffset(field);
	}

	public static long staticFieldOffset(final Field field) {
		return UNSAFE.staticFieldOffset(field);
	}

	public static Object staticFieldBase(final Field field) {
		return UNSAFE.staticFieldBase(field);
	}

	public static int arrayBaseOffset(final Class<?> arrayClass) {
		return UNSAFE.arrayBaseOffset(arrayClass);
	}

	public static int arrayIndexScale(final Class<?> arrayClass) {
		return UNSAFE.arrayIndexScale(arrayClass);
	}

	public static int addressSize() {
		return UNSAFE.addressSize();
	}

	public static boolean compareAndSwapInt(final Object target, final long offset, final int expected, final int value) {
		return UNSAFE.compareAndSwapInt(target, offset, expected, value);
	}

	public static void putIntVolatile(final Object target, final long offset, final int value) {
		UNSAFE.putIntVolatile(target, offset, value);
	}

	public static boolean getBoolean(final Object target, final long offset) {
		return UNSAFE.getBoolean(target, offset);
	}

	public static void putBoolean(final Object target, final long offset, final boolean value) {
		UNSAFE.putBoolean(target, offset, value);
	}

	public static byte getByte(final Object target, final long offset) {
		return UNSAFE.getByte(target, offset);
	}

	public static void putByte(final Object target, final long offset, final byte value) {
		UNSAFE.putByte(target, offset, value);
	}

	public static short getShort(final Object target, final long offset) {
		return UNSAFE.getShort(target, offset);
	}

	public static void putShort(final Object target, final long offset, final short value) {
		UNSAFE.putShort(target, offset, value);
	}

	public static char getChar(final Object target, final long offset) {
		return UNSAFE.getChar(target, offset);
	}

	public static void putChar(final Object target, final long offset, final char value) {
		UNSAFE.putChar(target, offset, value);
	}

	public static int getInt(final Object target, final long offset) {
		return UNSAFE.getInt(target, offset);
	}

	public static void putInt(final Object target, final long offset, final int value) {
		UNSAFE.putInt(target, offset, value);
	}

	public static long getLong(final Object target, final long offset) {
		return UNSAFE.getLong(target, offset);
	}

	public static void putLong(final Object target, final long offset, final long value) {
		UNSAFE.putLong(target, offset, value);
	}

	public static float getFloat(final Object target, final long offset) {
		return UNSAFE.getFloat(target, offset);
	}

	public static void putFloat(final Object target, final long offset, final float value) {
		UNSAFE.putFloat(target, offset, value);
	}

	public static double getDouble(final Object target, final long offset) {
		return UNSAFE.getDouble(target, offset);
	}

	public static void putDouble(final Object target, final long offset, final double value) {
		UNSAFE.putDouble(target, offset, value);
	}

	public static Object getObject(final Object target, final long offset) {
		return UNSAFE.getObject(target, offset);
	}

	public static void putObject(final Object target, final long offset, final Object value) {
		UNSAFE.putObject(target, offset, value);
	}
}
