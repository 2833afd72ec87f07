/*
 * Registers itself as a JVM class file transformer and passes each transform call to the current
 * ClassBytesTransformer while holding a read lock. setNewTransformer swaps the delegate under the
 * write lock. It then redefines the loaded classes that the old or the new patch set targets,
 * giving them their class-loader bytecode. transform then either applies the current patches or
 * returns null so the original bytes are kept. createAndInstall does the same for the initial
 * transformer right after registering. The sensor hears about classes that cannot be redefined or
 * whose bytecode cannot be read.
 */
package valvirel.core.patch.cg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Class file transformer that delegates to the current {@link ClassBytesTransformer} and redefines already
 * loaded classes whenever the set of patches changes.
 */
final class ClassPatchTransformer implements ClassFileTransformer {
	static ClassPatchTransformer createAndInstall(ClassBytesTransformer initialTransformer,
		Instrumentation instrumentation, CombinedPatchSensor sensor) {
		ClassPatchTransformer transformer = new ClassPatchTransformer(instrumentation, sensor, initialTransformer);
		// The transformer is registered as non-retransformable. redefineClasses still calls such
		// transformers, so the redefinitions below pass through transform.
		boolean canRetransform = false;
		instrumentation.addTransformer(transformer, canRetransform);
		// This runs after addTransformer, so the redefined classes already go through this
		// transformer. Classes loaded before this point are otherwise unpatched.
		transformer.redefineLoadedClasses(ClassReloadChecker.forNewTransformer(initialTransformer), instrumentation,
			sensor);
		return transformer;
	}

	/**
	 * Class loads share the read lock and transform in parallel. The write lock shuts them out
	 * while the delegate is swapped and classes are redefined.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Instrumentation instrumentation;
	private final CombinedPatchSensor sensor;
	private ClassBytesTransformer bytesTransfomer;

	private ClassPatchTransformer(Instrumentation instrumentation, CombinedPatchSensor patchSesnor,
		ClassBytesTransformer initialBytesTransformer) {
		this.instrumentation = instrumentation;
		this.sensor = patchSesnor;
		this.bytesTransfomer = initialBytesTransformer;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
		ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		Lock patchLock = lock.readLock();
		patchLock.lock();
		try {
			// A null result tells the JVM to keep classfileBuffer unchanged.
			return bytesTransfomer.transfrom(className, classfileBuffer);
		} finally {
			patchLock.unlock();
		}
	}

	void setNewTransformer(ClassBytesTransformer newBytesTransformer) {
		Lock updateLock = lock.writeLock();
		updateLock.lock();
		try {
			// The write lock is held through redefinition. The transform calls triggered on this
			// thread take the read lock, which ReentrantReadWriteLock allows for the thread
			// holding the write lock.
			ClassBytesTransformer oldBytesTransformer = bytesTransfomer;
			bytesTransfomer = newBytesTransformer;
			redefineLoadedClasses(ClassReloadChecker.forChangedTransformer(newBytesTransformer, oldBytesTransformer),
				instrumentation, sensor);
		} finally {
			updateLock.unlock();
		}
	}

	/**
	 * Redefines all loaded classes selected by the reload predicate with their original bytecode, so that the
	 * transformer gets applied to them.
	 */
	private void redefineLoadedClasses(ClassReloadChecker reloadPredicate, Instrumentation inst,
		CombinedPatchSensor sensor) {
		List<ClassDefinition> classesToRedefine = new ArrayList<ClassDefinition>();
		for (Class<?> cls : inst.getAllLoadedClasses()) {
			// adjust the '.' into a '/' character
			String slashName = cls.getName().replace('.', '/');
			if (reloadPredicate.shouldRetransform(slashName)) {
				if (!inst.isModifiableClass(cls)) {
					sensor.untransformableClass(slashName);
				} else {
					// The bytes come from the class loader's resource, so each redefinition starts
					// from the unpatched class file, and transform applies only the current
					// patches.
					byte[] initialClass = getBytecodeForClass(cls, slashName);
					if (initialClass != null) {
						ClassDefinition classDefinition = new ClassDefinition(cls, initialClass);
						classesToRedefine.add(classDefinition);
					}
				}
			}
		}

		// All selected classes are redefined in one batch, and nothing is called when the list is
		// empty.
		if (!classesToRedefine.isEmpty()) {
			try {
				// The sensor sees the full batch before the redefinition is attempted.
				sensor.redefineRequested(classesToRedefine);
				inst.redefineClasses(classesToRedefine.toArray(new ClassDefinition[0]));
			} catch (UnmodifiableClassException e) {
				sensor.unmodifiableClassFound(e);
			} catch (ClassNotFoundException e) {
				// ignored
			}
		}
	}

	/**
	 * Reads the class file of the class from its class loader, or from the system class loader if it has none.
	 * Returns null, after reporting to the sensor, if the class file cannot be found or read.
	 */
	private byte[] getBytecodeForClass(Class<?> clazz, String slashName) {
		try {
			ClassLoader loader = clazz.getClassLoader();
			String fileName = slashName + ".class";
			// Bootstrap classes have a null class loader, so the system class loader is asked for
			// them instead.
			InputStream input = loader != null ?
				loader.getResourceAsStream(fileName) :
				ClassLoader.getSystemResourceAsStream(fileName);

			if (input == null) {
				sensor.bytecodeNotFound(clazz);
				return null;
			}

			try {
				// available() only sets the starting capacity; the loop reads until read returns
				// -1.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(input.available());
				byte[] buffer = new byte[4096];
				for (int readCount = input.read(buffer); readCount >= 0; readCount = input.read(buffer)) {
					baos.write(buffer, 0, readCount);
				}

				return baos.toByteArray();
			} finally {
				// The stream is closed even if reading fails, and that failure then reaches the
				// Throwable handler below.
				input.close();
			}
		} catch (Throwable failed) {
			sensor.bytecodeLoadingFailure(clazz, failed);
			return null;
		}
	}
}
