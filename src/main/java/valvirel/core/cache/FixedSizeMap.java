/*
 * Bounds a LinkedHashMap to maxSize entries. After each insertion it drops the eldest entry once
 * size exceeds the limit; eldest means least recently accessed for getLRUCache and first inserted
 * for getCache.
 */
package valvirel.core.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class FixedSizeMap<K, V> extends LinkedHashMap<K, V> {

	public static <K, V> FixedSizeMap<K, V> getLRUCache(final int maxSize) {
		return new FixedSizeMap<>(maxSize, true);
	}
	
	public static <K, V> FixedSizeMap<K, V> getCache(final int maxSize) {
		return new FixedSizeMap<>(maxSize, false);
	}
	
	private final int maxCapacity;
	
	private FixedSizeMap(final int capacity, final boolean maintainAccess) {
		super(capacity, 0.75f, maintainAccess);
		this.maxCapacity = capacity;
	}
	
	@Override
	protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
		return this.size() > this.maxCapacity;
	}
	
}
