package valvirel.core.cache.deprecated;

import java.lang.ref.WeakReference;

/**
 * A Weak Reference node of a {@link WeakLinkedList}.
 * Requires holding manual strong references to these objects in order to manipulate, especially when used with Iterator objects.
 *
 * @param <T> type of referent
 */
class WeakNode<T> extends WeakReference<T> {

	/**
	 * Forward pointer of the list.
	 */
	protected WeakNode<T> nextNode;

	/**
	 * Backward pointer of the list.
	 */
	protected WeakNode<T> prevNode;

	/**
	 * Pointer to the parent list.
	 */
	protected WeakLinkedList<T> list;

	/**
	 * Constructor.
	 * @param ref
	 * @param list
	 */
	public WeakNode(final T ref, final WeakLinkedList<T> list) {
		// A null referent is rejected at once, since a null node would be indistinguishable from a
		// collected one.
		super(checkNode(ref), list.referenceQueue);
		this.list = list;
	}
	
	private static final <T> T checkNode(final T ref) {
		if (ref == null)
			throw new IllegalArgumentException("referent cannot be null");
		else
			return ref;
	}

}
