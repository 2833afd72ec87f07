/*
 * Holds at most maxCapacity distinct elements. Once it is full, each add first drops the element
 * inserted earliest, which comes first in LinkedHashSet iteration order.
 */
package valvirel.core.cache;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class FixedSizeCache<E> {
	
	private final int maxCapacity;
	private final LinkedHashSet<E> contents;
	
	public FixedSizeCache(final int maxCapacity) {
		if (maxCapacity < 1)
			throw new IllegalArgumentException();
		this.maxCapacity = maxCapacity;
		// Capacity times 4/3 at load 0.75 keeps maxCapacity entries under the resize threshold: 3
		// gives a table of 4 with threshold 3.
		this.contents = new LinkedHashSet<>(maxCapacity * 4 / 3, 0.75f);
	}
	
	public boolean add(final E o) {
		if (this.size() == this.maxCapacity) {
			Iterator<E> it = this.contents.iterator();
			it.next();
			it.remove();
		}
		return this.contents.add(o);
	}
	
	boolean contains(final E o) {
		return this.contents.contains(o);
	}
	
	int size() {
		return this.contents.size();
	}
	
}
