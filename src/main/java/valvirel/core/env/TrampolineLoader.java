/*
 * Defines the agent's trampoline classes in the bootstrap class loader. bootup first loads a fixed
 * priority list, then scans the agent jar twice: first for entries under the directory for the
 * running Java version, then for entries directly in the trampolines package. loadTrampoline
 * returns any class the bootstrap loader already knows; otherwise it reads the class bytes as a
 * resource, defines them and checks the result. As a result, the first definition under a name is
 * the one kept. LOADED is set only after the whole sequence succeeds, so a failed bootup can be
 * retried.
 */
package valvirel.core.env;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.ClassLoaderAccess;

public final class TrampolineLoader {

	public static final String VALVIREL_CORE_TRAMPOLINES_PACKAGE = "valvirel/core/trampolines";
	public static final String BOOTSTRAP_TRAMPOLINE_CLASS_NAME = "valvirel.core.trampolines.BootstrapTrampoline";

	private static final String JAVA8_MINUS_DIRECTORY = "Java8minus/";
	private static final String JAVA9_PLUS_DIRECTORY = "Java9plus/";
	private static final String TRAMPOLINE_DIRECTORY =
			VALVIREL_CORE_TRAMPOLINES_PACKAGE;
	private static final String[] PRIORITY_TRAMPOLINES = { // will load first
			BOOTSTRAP_TRAMPOLINE_CLASS_NAME,
			"valvirel.core.trampolines.InitTrampoline",
			"valvirel.core.trampolines.ProfilerTrampoline",
			"valvirel.core.trampolines.TraceExceptionsTrampoline",
			"valvirel.core.trampolines.TaintTrampoline", };

	private static boolean LOADED;
	private static Class<?> bootstrapType;

	private static Class<?> getBootstrapTrampoline() {
		if (bootstrapType == null) {
			try {
				// A null loader asks the bootstrap loader, and false skips initialization. A class
				// that is found but has a non-null loader came from elsewhere and is rejected.
				bootstrapType = Class.forName(
						BOOTSTRAP_TRAMPOLINE_CLASS_NAME, false,
						(ClassLoader) null);
				if (bootstrapType.getClassLoader() != null) {
					throw new InternalError("Invalid bootstrap trampoline");
				}
			} catch (final ClassNotFoundException notFound) {
				throw new InternalError("Bootstrap trampoline not found");
			}
		}
		return bootstrapType;
	}

	private static Class<?> injectTrampoline(final String name,
			final byte[] code, final int off, final int len) throws Exception {
		return ClassLoaderAccess.defineClass(null, name, code, off, len);
	}

	private static byte[] loadTrampolineCode(final String type)
			throws Exception {
		final String file = type.replace('.', '/') + ".class";

		final ClassLoader current = TrampolineLoader.class.getClassLoader();

		// When this class is itself bootstrap-loaded, its loader is null, so the system class
		// loader's resources are searched instead.
		final InputStream input = current == null ? ClassLoader
				.getSystemResourceAsStream(file) : current
				.getResourceAsStream(file);

		// The buffer size comes from available(); reading stops when the buffer is full or at end
		// of stream.
		final byte[] result = new byte[input.available()];
		for (int adding, total = 0; total < result.length; total += adding) {
			adding = input.read(result, total, result.length - total);
			if (adding < 0) {
				break; // EOF
			}
		}
		input.close();

		return result;
	}

	private static Class<?> loadTrampoline(final String type) throws Exception {

		try {
			// Reusing classes that are already defined makes later loads under the same name
			// return the first definition.
			final Class<?> existing = Class.forName(type, false,
					(ClassLoader) null);
			return existing; // already known to the bootstrap loader

		} catch (final ClassNotFoundException needed) {
			// not loaded yet, inject it below
		}
		final byte[] code = loadTrampolineCode(type);

		try {
			final Class<?> injectedClass = injectTrampoline(type, code, 0,
					code.length);

			final Class<?> resolvedClass = Class.forName(type, false,
					(ClassLoader) null);
			final Class<?> loaderClass = Class.forName(type, false,
					TrampolineLoader.class.getClassLoader());
			// The defined class must extend BootstrapTrampoline, be owned by the bootstrap loader,
			// and be the same Class object whether it is resolved through the bootstrap loader or
			// through this class's own loader.
			if (!getBootstrapTrampoline().isAssignableFrom(injectedClass)
					|| injectedClass.getClassLoader() != null
					|| resolvedClass.getClassLoader() != null
					|| loaderClass.getClassLoader() != null
					|| injectedClass != resolvedClass
					|| injectedClass != loaderClass) {
				BuiltInSelfTest.ENVIRONMENT.fail("Trampoline injection failed");
			}
			return injectedClass;

		} catch (final UnsupportedClassVersionError unsupported) {
			// class file version not supported by this JVM
			return null;
		}
	}

	public static void bootup(final String oceanicHome,
			final JREInfo runtimeInfo, final String jarFile) {
		if (LOADED) {
			return;
		}
		final HashSet<Class<?>> usedTramps = new HashSet<>();

		try {
			// The BootstrapTrampoline base is defined first, so the subtype check in each later
			// loadTrampoline call can resolve it.
			for (final String snapshot : PRIORITY_TRAMPOLINES) {
				loadTrampoline(snapshot);
			}

			final JarFile base = new JarFile(new File(oceanicHome, jarFile));
			Enumeration<JarEntry> entries = base.entries();

			while (entries.hasMoreElements()) {
				final JarEntry next = entries.nextElement();
				final String name = next.getName();

				final String trampDotName
						= getVersionSpecificTrampoline(runtimeInfo, name);
				if (trampDotName != null) {
					final Class<?> tramp = loadTrampoline(trampDotName);
					if (tramp != null) {
						usedTramps.add(tramp);
					}
				}
			}
			// load the default trampolines last
			entries = base.entries();
			// The second scan uses a fresh enumeration; a generic class named like an already
			// defined version-specific one resolves to that existing class.
			while (entries.hasMoreElements()) {
				final JarEntry next = entries.nextElement();
				final String name = next.getName();

				final String trampDotName = getGenericTrampoline(name);
				if (trampDotName != null) {
					final Class<?> tramp = loadTrampoline(trampDotName);
					if (tramp != null) {
						usedTramps.add(tramp);
					}
				}
			}
			LOADED = true;

		} catch (final Throwable trown) {
			// The failure goes to the self test if that is enabled, is logged, and is rethrown;
			// LOADED stays false.
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(trown);

			ConsoleLogger
					.getInstance()
					.severe("AAMS Agent failed to initialize the current JVM configuration."
							+ " Please contact the Example Corp Support team for assistance.");

			throw new UnsupportedOperationException(
					"AAMS Agent failed to initialize the current JVM configuration."
							+ " Please contact the Example Corp Support team for assistance.");
		}
	}

	private static String getGenericTrampoline(final String name) {
		return getTrampolineClass(name);
	}

	private static String getTrampolineClass(final String name) {
		// The last slash must sit right after the 25-character prefix, so only classes directly in
		// the package match; "valvirel/core/trampolines/sub/Y.class" has its last slash at 29 and
		// is skipped.
		if (name.startsWith(TRAMPOLINE_DIRECTORY)
				&& (name.lastIndexOf('/') == TRAMPOLINE_DIRECTORY.length())
				&& name.endsWith(".class")) {
			// The entry name is turned into a binary class name. For example,
			// "valvirel/core/trampolines/X.class" becomes "valvirel.core.trampolines.X".
			final String dotName = name.replace('/', '.').substring(
					0,
					name.length() - ".class".length());
			return dotName;
		} else {
			return null;
		}
	}

	private static String getVersionSpecificTrampoline(
			final JREInfo runtimeInfo, final String name) {
		// Example: on Java 9 or later, "Java9plus/valvirel/core/trampolines/X.class" is stripped
		// to "valvirel/core/trampolines/X.class" and converted, while Java8minus/ entries return
		// null.
		final String versionDir = runtimeInfo.isJava8Minus()
				? JAVA8_MINUS_DIRECTORY
				: JAVA9_PLUS_DIRECTORY;
		if (name.startsWith(versionDir)) {
			final String subName = name.substring(versionDir.length());
			return getTrampolineClass(subName);
		}
		return null;
	}

}
