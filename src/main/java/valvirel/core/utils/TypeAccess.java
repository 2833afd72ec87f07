/*
 * Base for reflective handles named by a symbol string: the constructor records the self-test
 * category, the class loader to resolve against and the symbol, and subclasses report through
 * isSupported whether their target was found. DescriptorVerifier splits symbols into class, field
 * and method parts. Classes are loaded without initialization, and on Java 9+ module opens are
 * added for each class found.
 */
package valvirel.core.utils;

import valvirel.core.env.JREInfo;
import valvirel.core.env.ModuleSupport;
import valvirel.core.logging.BuiltInSelfTest;

public abstract class TypeAccess {
	
	private static final boolean JAVA9_PLUS = JREInfo.getHostInfo().isJava9Plus();
	
	protected final BuiltInSelfTest bistType;
	protected final ClassLoader classLoader;
	protected final String symbol;
	
	protected TypeAccess(BuiltInSelfTest bist, String symbol) {
		failIfNull(bist);
		failIfNull(symbol);
		this.bistType = bist;
		// The loader defaults to that of the first caller outside the TypeAccess hierarchy, so a
		// chain of subclass constructors does not pick up its own loader.
		this.classLoader = getCallerClassLoader();
		this.symbol = symbol;
	}
	
	protected TypeAccess(BuiltInSelfTest bist, ClassLoader loader, String symbol) {
		failIfNull(bist);
		failIfNull(symbol);
		this.bistType = bist;
		this.classLoader = loader;
		this.symbol = symbol;
	}
	
	public abstract boolean isSupported();
	
	final void failIfNull(Object value) {
		if (value == null) {
			BuiltInSelfTest.REFLECTION.fail("Invalid 'null' argument(s) for " + getClass().getSimpleName());
		}
	}
	
	final String getFieldNameFromSymbol(String symbol) {
		return DescriptorVerifier.getFieldName(symbol);
	}
	
	final String getMethodNameFromSymbol(String symbol) {
		return DescriptorVerifier.getMethodName(symbol);
	}
	
	final String getMethodDescriptorFromSymbol(String symbol) {
		return DescriptorVerifier.getMethodDescriptor(symbol);
	}
	
	final String getClassNameFromSymbol(String symbol) {
		return DescriptorVerifier.getClassName(symbol);
	}
	
	ClassLoader getCallerClassLoader() {
		return getCallerClass().getClassLoader();
	}
	
	static final Class<?> getCallerClass() {
		Class<?>[] callers = ReflectionUtils.getCallerClasses();
		for (Class<?> clazz : callers) {
			// Skips every frame whose class is TypeAccess or a subclass; if all frames are such
			// classes, the REFLECTION self-test failure is thrown.
			if (!TypeAccess.class.isAssignableFrom(clazz)) return clazz;
		}
		throw BuiltInSelfTest.REFLECTION.failWithThrow("Unknown caller class");
	}
	
	protected final Class<?> getClass(ClassLoader loader, String className) {
		Class<?> clazz = getClassImpl(loader, className);
		if (clazz != null && JAVA9_PLUS) {
			ModuleSupport.addOpensForClass(clazz);
		}
		return clazz;
	}
	
	private final Class<?> getClassImpl(ClassLoader loader, String className) {
		failIfNull(className);
		// Accepts internal names, so java/lang/String becomes java.lang.String.
		className = className.replace('/', '.');
		
		try {
			// Passing false loads the class without running its static initializer.
			return Class.forName(className, false, loader);
		}
		catch(ClassNotFoundException exc) {
			// A null loader means the bootstrap loader, so a class it cannot see is retried
			// through the extension or platform loader; a second miss, or a miss with any other
			// loader, returns null.
			if (loader == null) {
				try {
					return Class.forName(className, false, ClassLoaderUtils.getExtOrPlatformLoader());
				}
				catch(ClassNotFoundException ignored) {
					// Returns null instead
				}
			}
		}
		catch(Exception failed) {
			throw BuiltInSelfTest.CLASSLOADING.failWithThrow(failed);
		}
		return null;
	}
	
}
