/*
 * Reads key and value from a Map.Entry given as plain Object; install accepts one non-null
 * implementation, and get returns null until then.
 */
package valvirel.core.access;

import java.util.Map;

/**
 * Provide access to {@code java.util.Map.Entry} methods.
 */
public class MapEntryAccess extends Access
{
	private static MapEntryAccess access;

	public static void install(MapEntryAccess impl)
	{
		checkInstall(access, impl);
		access = impl;
	}

	public static MapEntryAccess get()
	{
		return access;
	}

	public Object getKey(Object entry)
	{
		return ((Map.Entry<?, ?>) entry).getKey();
	}

	public Object getValue(Object entry)
	{
		return ((Map.Entry<?, ?>) entry).getValue();
	}
}
