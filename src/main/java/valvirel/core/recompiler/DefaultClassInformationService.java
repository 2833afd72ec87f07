/*
 * Answers the recompiler's questions about loaded classes through the Instrumentation instance,
 * each class's own loader and JDK internal classes. Class bytes are read back as the ".class"
 * resource and wrapped in a ClassFileInfo, which is returned only when it is compatible with the
 * loaded class. MagicAccessorImpl is looked up once, at construction, and reused by
 * isMagicAccessorClass.
 */
package valvirel.core.recompiler;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;

import valvirel.core.env.AgentClassChecker;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

public class DefaultClassInformationService implements ClassInformationService {

	private static final MethodAccess<?> isVMAnonymousClass =
			new MethodAccess<>("sun/reflect/misc/ReflectUtil.isVMAnonymousClass(Ljava/lang/Class;)Z");

	private final Instrumentation inst;
	private final Class<?>        magicAccessorImpl;
	private final AgentClassChecker agentClassChecker;

	public DefaultClassInformationService(final Instrumentation inst,
	                                      final AgentClassChecker agentClassChecker) {
		this.inst = inst;
		this.magicAccessorImpl = getMagicAccessor();
		this.agentClassChecker = agentClassChecker;
	}

	@Override
	public Class<?>[] getAllLoadedClasses() {
		return inst.getAllLoadedClasses();
	}

	@Override
	public ClassFileInfo getBytecodeForClass(final Class<?> clazz) {
		// Agent classes never yield bytecode; null here means no bytecode is available.
		if (clazz == null || agentClassChecker.isAgentClass(clazz)) { return null; }
		try {
			final ClassLoader loader   = clazz.getClassLoader();
			// For example, a.b.Foo becomes a/b/Foo.class. A null loader stands for the bootstrap
			// loader, so the system resource lookup is used instead.
			final String      fileName = clazz.getName().replace('.', '/') + ".class";
			final InputStream is       = loader != null ?
			                             loader.getResourceAsStream(fileName) :
			                             ClassLoader.getSystemResourceAsStream(fileName);
			if (is == null) { return null; }
			try {
				// read up to the available byte count, trimming the buffer if the stream ends early
				byte[] buffer = new byte[is.available()];
				int total = 0, read;
				// Stops when the buffer is full or read returns -1. For example, available() of
				// 1200 with only 800 bytes delivered leaves total at 800, and the copy below trims
				// the buffer to 800.
				while (total < buffer.length && (read = is.read(buffer, total, buffer.length - total)) >= 0) { total += read; }
				if (total < buffer.length) { buffer = Arrays.copyOf(buffer, total); }
				final ClassFileInfo fileInfo = new ClassFileInfo(buffer);
				return fileInfo.isCompatible(clazz) ? fileInfo : null;
			} finally {
				is.close();
			}
		}
		catch (final Throwable ex) {
			// Any failure, including a malformed class file, is reported to the self test when
			// that is enabled and is then treated as no bytecode.
			BuiltInSelfTest.RECOMPILER.failIfEnabled(ex);
			return null;
		}
	}

	@Override
	public boolean isVMAnonymousClass(final Class<?> javaClass) {
		if (isVMAnonymousClass.isSupported()) {
			return isVMAnonymousClass.invokeBoolean(null, javaClass);
		}
		else {
			// VM anonymous class names contain a '/'
			return javaClass.getName()
			                .indexOf("/") > -1;
		}
	}

	@Override
	public boolean isMagicAccessorClass(final Class<?> javaClass) {
		// If neither MagicAccessorImpl location was found, magicAccessorImpl is null and this call
		// returns false.
		return magicAccessorImpl != null && magicAccessorImpl.isAssignableFrom(javaClass);
	}

	private static Class<?> getMagicAccessor() {
		try {
			// Looked up through the bootstrap loader without initializing it. The fallback below
			// uses this class's own loader and initializes the class.
			return Class.forName("sun.reflect.MagicAccessorImpl", false, null);
		}
		catch (final ClassNotFoundException cnfe) {
			// fall back to the jdk.internal location
			try {
				return Class.forName("jdk.internal.reflect.MagicAccessorImpl");
			}
			catch (final ClassNotFoundException cnfe2) {
				BuiltInSelfTest.RECOMPILER.fail("sun.reflect.MagicAccessorImpl not found");
				return null;
			}
		}
	}

}
