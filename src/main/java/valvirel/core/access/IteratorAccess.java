/*
 * Calls hasNext and next on an Iterator given as plain Object, such as one from
 * MapAccess.entrySetIterator; callers reach the single installed instance through get.
 */
package valvirel.core.access;

import java.util.Iterator;

/**
 * Provide access to {@code java.util.Iterator} methods.
 */
public class IteratorAccess extends Access
{
	private static IteratorAccess access;

	public static void install(IteratorAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static IteratorAccess get()
	{
		return access;
	}

	public boolean hasNext(Object iterator)
	{
		return ((Iterator<?>) iterator).hasNext();
	}

	public Object next(Object iterator)
	{
		return ((Iterator<?>) iterator).next();
	}
}
