package valvirel.core.cache;

import java.util.Collection;
import java.util.HashMap;

import valvirel.core.utils.ObjectsUtils;

/**
 * A lookup table keyed by Fully-Qualified Domain Name (FQDN).
 * FQDN is not checked for well-formedness; it is assumed that {@code String}s passed to the
 * functions of this class are well-formed FQDNs.
 * 
 *
 * @param <T>
 *            type of entry in the lookup table
 */
public class FqdnLookupTable<T> {
	
	private final HashMap<String, T> values;
	
	public FqdnLookupTable() {
		this.values = new HashMap<>();
	}

	public T get(final String hostname) {
		return this.values.get(hostname);
	}
	
	public void put(final String hostname, final T value) {
		this.values.put(hostname, value);
	}
	
	public boolean isEmpty() {
		return this.values.isEmpty();
	}
	
	public void clear() {
		this.values.clear();
	}
	
	public Collection<T> getValues() {
		return values.values();
	}

	/**
	 * Equality and the hash compare only the stored values in any order; hostnames are ignored, so
	 * tables with different keys but the same values compare equal.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(final Object o) {
		if (!(o instanceof FqdnLookupTable))
			return false;
		FqdnLookupTable<T> t = (FqdnLookupTable<T>) o;
		return ObjectsUtils.equalInAnyOrder(this.values.values(), t.values.values());
	}

	@Override
	public int hashCode() {
		return ObjectsUtils.hashInAnyOrder(this.values.values());
	}
	
}
