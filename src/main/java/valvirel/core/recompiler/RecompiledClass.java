/*
 * Holds one class while it is recompiled. The constructor builds a RecompilerClassVisitor over the
 * byte range of the ClassFileInfo, which verifies the header, and then takes the real class name
 * from the visitor's reader. run() checks the class file version and then recompiles. New bytes
 * replace the content of the ClassFileInfo, and whatever it holds afterwards goes to classToDisk.
 * A non-null current definition marks a class that is already loaded.
 */
package valvirel.core.recompiler;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.logging.ClassToDisk;

public final class RecompiledClass
{
	private final ClassLoader recompiledClassClassLoader;
	private final ClassToDisk classToDisk;
	private final ClassVersionVerifier classVersionVerifier;
	private final RecompilerClassVisitor classVisitor;
	private final String realName;
	private final String name;
	private Class<?> currentDefinition;
	private ClassFileInfo classFile;

	/**
	 * @param name Class name to recompile
	 */
	public RecompiledClass(final boolean isDebug,
						   final Recompiler recompiler,
						   final ClassLoader recompiledClassClassLoader,
						   final Class currentDefinition,
						   final String name,
						   final ClassFileInfo classFile,
						   final ClassVersionVerifier classVersionVerifier,
						   final ClassToDisk classToDisk,
						   final MethodConsumerFactory[] methodConsumerFactories,
						   final ClassHeaderVerifier classHeaderVerifier,
						   final boolean preferRetransform,
						   final boolean stripStackMapFramesFromJava6)
	{
		this.name = name;
		this.currentDefinition = currentDefinition;
		this.recompiledClassClassLoader = recompiledClassClassLoader;
		this.classToDisk = classToDisk;
		this.classFile = classFile;
		this.classVersionVerifier = classVersionVerifier;
		// Self-test mode forces debug on. Header errors are thrown from this call, so a bad class
		// file fails construction before realName is set.
		this.classVisitor = new RecompilerClassVisitor(isDebug || BuiltInSelfTest.RECOMPILER.isEnabled(),
													   recompiler,
													   this,
													   name,
													   classFile.getBytes(),
													   classFile.getStartIndex(),
													   classFile.getLength(),
													   classToDisk,
													   methodConsumerFactories,
													   classHeaderVerifier,
													   preferRetransform,
													   stripStackMapFramesFromJava6);
		this.realName = classVisitor.getClassName();
	}

	public ClassFileInfo getClassFileInfo()
	{
		return classFile;
	}

	boolean isAlreadyLoaded()
	{
		return currentDefinition != null;
	}

	public boolean isCodeModified()
	{
		return classVisitor.isCodeModified();
	}

	public byte[] getRecompiledClassFile()
	{
		return classFile.getBytesTrimmed();
	}

	public void run()
	{
		classVersionVerifier.verifyClassFileVersion(realName, classFile);
		processMethods();
	}

	private void processMethods()
	{
		final byte[] bytecode;
		bytecode = classVisitor.recompile();
		// null means the visitor made no change, so classFile keeps its original bytes.
		if(bytecode != null) {
			classFile.reset(bytecode);
		}
		// Runs whether or not the code changed.
		classToDisk.saveToDisk(realName, isAlreadyLoaded(), classFile);
	}

	public ClassLoader getRecompiledClassClassLoader()
	{
		return recompiledClassClassLoader;
	}

	public String getName()
	{
		// realName is still null while the visitor's constructor runs; name covers that case.
		return realName == null ? name : realName;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
