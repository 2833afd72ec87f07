/*
 * Abstract base that holds the ClassInformationService. Subclasses reload sets of classes and
 * supply the writer that RecompilerClassVisitor forwards into.
 */
package valvirel.core.recompiler;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;

public abstract class Recompiler
{
	protected final ClassInformationService classInformationService;

	protected static HashSet<Class> makeContainerForClasses(
			final Collection<? extends Class> classes)
	{
		// When the recompiler self-test is on, a LinkedHashSet keeps the iteration order equal to
		// the insertion order; otherwise a HashSet is used.
		return (BuiltInSelfTest.RECOMPILER.isEnabled()) ? new LinkedHashSet<>(
				classes) : new HashSet<>(classes);
	}

	public static HashSet<Class> makeContainerForClasses(
			final int initialSize)
	{
		return (BuiltInSelfTest.RECOMPILER.isEnabled()) ? new LinkedHashSet<>(
				initialSize) : new HashSet<>(initialSize);
	}

	protected Recompiler(
			final ClassInformationService classInformationService)
	{
		this.classInformationService = classInformationService;
	}

	public ClassInformationService getClassInformationService()
	{
		return classInformationService;
	}

	public abstract void reloadAll(
			final Set<Class> toRecompile);

	protected abstract ClassWriterVisitor makeClassWriter(
			final RecompilerClassVisitor recompilerClassVisitor);
}
