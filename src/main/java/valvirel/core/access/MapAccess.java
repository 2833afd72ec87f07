package valvirel.core.access;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide access to {@code java.util.Map} methods.
 */
public class MapAccess extends Access
{
	private static MapAccess access;

	public static void install(MapAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static MapAccess get()
	{
		return access;
	}

	public boolean isEmpty(Object map)
	{
		return ((Map<?, ?>) map).isEmpty();
	}

	public int size(Object map)
	{
		return ((Map<?, ?>) map).size();
	}

	public Object newHashMap(int initialCapacity)
	{
		// A negative initial capacity throws IllegalArgumentException.
		return new HashMap<Object, Object>(initialCapacity);
	}

	/**
	 * Returns an iterator over the map's entries, to be walked with IteratorAccess and read with
	 * MapEntryAccess.
	 */
	public Object entrySetIterator(Object map)
	{
		// The iterator walks the live map. Changing the map other than through the iterator can
		// make the next step throw ConcurrentModificationException.
		return ((Map<?, ?>) map).entrySet().iterator();
	}

	/**
	 * Replaces any earlier value stored under an equal key.
	 */
	@SuppressWarnings("unchecked")
	public void put(Object map, Object key, Object value)
	{
		((Map<Object, Object>) map).put(key, value);
	}
}
