package valvirel.core.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

/**
 * Provide access to {@code java.util.Collections} methods.
 */
public class CollectionsAccess extends Access
{
	private static CollectionsAccess access;

	public static void install(CollectionsAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static CollectionsAccess get()
	{
		return access;
	}

	public <T> Enumeration<T> emptyEnumeration()
	{
		// Returns the same empty enumeration each time; hasMoreElements is always false.
		return Collections.emptyEnumeration();
	}

	/**
	 * The enumeration walks a fixed-size list view of the array, in array order.
	 */
	@SuppressWarnings("unchecked")
	public <T> Enumeration<T> enumerationFromArray(Object[] array)
	{
		// The list is backed by the array, so a later write to the array shows up while
		// enumerating. A null array throws NullPointerException.
		return (Enumeration<T>) Collections.enumeration(Arrays.asList(array));
	}

	@SuppressWarnings("unchecked")
	public Object unmodifiableMap(Object map)
	{
		// Writes through the returned view throw UnsupportedOperationException. Changes made
		// through the original map stay visible.
		return Collections.unmodifiableMap((Map<Object, Object>) map);
	}
}
