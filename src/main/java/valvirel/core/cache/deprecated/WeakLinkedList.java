package valvirel.core.cache.deprecated;

import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Doubly-linked list that uses weak references to its node objects.
 *
 * @param <T> type of objects in list
 */
class WeakLinkedList<T> {

	/**
	 * Head node of the list (May be null if no more elements exist in the list).
	 */
	protected WeakNode<T> headNode;

	/**
	 * Tail node of the list (May be null if no more elements exist in the list).
	 */
	protected WeakNode<T> tailNode;

	/**
	 * Reference Queue registered to the child WeakNodes' Weak References. If a WeakNode is Garbage Collected, then the
	 * WeakNode' reference is enqueued to this Reference Queue.
	 */
	ReferenceQueue<T> referenceQueue;

	/**
	 * Size of the list.
	 */
	private int size = 0;

	/**
	 * Constructs a list.
	 */
	public WeakLinkedList() {
		this.referenceQueue = new ReferenceQueue<T>();
	}

	/**
	 * Removes nodes that were garbage collected from the list.
	 *
	 * @see WeakNode
	 */
	@SuppressWarnings("unchecked")
	public void purgeFreedNodes() {
		// Unlinks every node whose referent has been collected, so the head, tail and size leave
		// out dead nodes.
		final ReferenceQueue<T> membQueue = this.referenceQueue;
		Object x;
		while ((x = membQueue.poll()) != null) {
			WeakNode<T> deletedMemb = (WeakNode<T>) x;
			this.removeNodeNoFail(deletedMemb);
		}
	}
	
	private static final <T> void illegalNode(final WeakNode<T> node) {
		throw new IllegalArgumentException();
	}

	/**
	 * @see WeakNode
	 */
	protected WeakNode<T> newNode(final T ref) {
		return new WeakNode<T>(ref, this);
	}

	/**
	 * Adds an existing node to the tail of the list.
	 *
	 * @param node
	 *            node to add
	 */
	public void addNode(final WeakNode<T> node) {
		// Only nodes made for this list are accepted; a node already removed from the list has a
		// null list and is rejected.
		if (node.list != this)
			illegalNode(node);
		// Purging first keeps the tail a live node before the new node is linked after it.
		this.purgeFreedNodes();
		WeakNode<T> tail = this.tailNode;
		// backward pointer: //
		node.nextNode = null;
		node.prevNode = tail;
		node.list = this;
		if (tail != null) {
			// tail's forward pointer: //
			tail.nextNode = node;
		} else {
			// first node: //
			this.headNode = node;
		}
		// this node is now the tail of the list: //
		this.tailNode = node;
		++this.size;
	}

	/**
	 * @return the tail node of the list
	 */
	public WeakNode<T> getTailNode() {
		this.purgeFreedNodes();
		return this.tailNode;
	}

	/**
	 * @return the non-null referent of the tail node of the list
	 */
	public T getTail() {
		T val = null;
		WeakNode<T> node;
		// Each pass purges again, so it steps past nodes whose referents were collected after the
		// last purge; returns null only when the list is empty.
		while (((node = this.getTailNode()) != null) && ((val = node.get()) == null)) {
			// continue //
		}
		return val;
	}

	/**
	 * @return the head node of the list
	 */
	public WeakNode<T> getHeadNode() {
		this.purgeFreedNodes();
		return this.headNode;
	}

	/**
	 * @return the non-null referent of the head node of the list
	 */
	public T getHead() {
		T val = null;
		WeakNode<T> node;
		// Like getTail, retries until the head has a live referent or the list is empty.
		while (((node = this.getHeadNode()) != null) && ((val = node.get()) == null)) {
			// continue //
		}
		return val;
	}

	/**
	 * Adds a new element to the tail of the list.
	 *
	 * @param ref
	 *            object to add
	 */
	public boolean add(final T ref) {
		this.addNode(this.newNode(ref));
		return true;
	}

	/**
	 * Removes a node from the list.
	 *
	 * @param node
	 *            node to remove
	 */
	public void removeNode(final WeakNode<T> node) {
		if (node.list != this) {
			illegalNode(node);			
		}
		this.purgeFreedNodes();
		this.removeNodeNoFail(node);
	}
	
	/**
	 * A node with a null list is already detached, so removing it twice, first from the queue and
	 * then directly, changes size only once.
	 */
	private final void removeNodeNoFail(final WeakNode<T> node) {
		if (node.list != null) {
			WeakNode<T> forward = node.nextNode;
			WeakNode<T> backward = node.prevNode;
			if (backward == null) {
				this.headNode = forward;
			} else {
				// forward: backward.nextNode, or this.headNode //
				backward.nextNode = forward;
			}
			if (forward != null) {
				// backward: forward.prevNode, or this.tailNode //
				forward.prevNode = backward;
			} else {
				this.tailNode = backward;
			}
			// detach //
			node.nextNode = null;
			node.prevNode = null;
			node.list = null;
			--this.size;
		}
	}

	/**
	 * Removes an object from the list.
	 *
	 * @param ref
	 *            object to remove
	 */
	@SuppressWarnings("unchecked")
	public boolean remove(final T ref) {
		// Compares by identity, removes only the first match and also unlinks dead nodes passed on
		// the way.
		boolean changed = false;
		WeakNode<T> node = this.headNode;
		while (node != null) {
			Object o = node.get();
			WeakNode<T> following = node.nextNode;
			if (o == ref) {
				this.removeNode(node);
				changed = true;
				break;
			} else if (o == null) {
				this.removeNodeNoFail(node);
			}
			node = following;
		}
		return changed;
	}

	/**
	 * Creates an iterator over the list.
	 *
	 * @return fully-populated iterator
	 */
	public Iterator<T> iterator() {
		return new NodeIterator<T>(this);
	}

	/**
	 * An iterator over a WeakLinkedList. Because node references are weak, <code>NodeIterator</code> keeps strong
	 * references to the next and previous nodes.
	 */
	public static class NodeIterator<T> implements Iterator<T> {

		WeakNode<T> next;

		WeakNode<T> prev = null;

		T value;
		
		WeakLinkedList<T> list;

		/**
		 * Constructor.
		 * @param list
		 */
		public NodeIterator(final WeakLinkedList<T> list) {
			// The iterator reads the head without purging and unlinks dead nodes itself while
			// looking for the next live value.
			this.next = list.headNode;
			this.list = list;
		}

		/**
		 * @see java.util.Iterator
		 */
		@Override
		public boolean hasNext() {
			// The referent is kept in value, so it cannot be collected between hasNext and next.
			T val = this.value;
			if (val == null) {
				WeakNode<T> nextNode = this.next;
				while (nextNode != null) {
					if ((val = nextNode.get()) != null) {
						this.next = nextNode;
						this.prev = nextNode.prevNode;
						this.value = val;
						return true;
					}
					WeakNode<T> blankNode = nextNode;
					nextNode = nextNode.nextNode;
					this.list.removeNodeNoFail(blankNode);
				}
				// At the end the iterator lets go of the list and nodes; later hasNext calls
				// return false.
				if (this.list != null) {
					this.next = null;
					this.prev = null;
					this.list = null;
				}
				return false;
			}
			return true;
		}

		/**
		 * @see java.util.Iterator
		 */
		@Override
		public T next() {
			T val = this.value;
			if (val == null) {
				if (!this.hasNext())
					throw new NoSuchElementException();
				val = this.value;
			}
			// prev keeps the node just returned, so remove and nextNode can still reach it after
			// the iterator moves on.
			this.prev = this.next;
			this.next = this.next.nextNode;
			this.value = null;
			return val;
		}

		/**
		 * @see java.util.Iterator
		 */
		@Override
		public void remove() {
			// Allowed once per next; a second call throws IllegalStateException.
			WeakNode<T> prev = this.prev;
			if (prev != null) {
				this.list.removeNodeNoFail(prev);
				this.prev = null;
			} else {
				throw new IllegalStateException();
			}
		}

		public WeakNode<T> nextNode() {
			this.next();
			return this.prev;
		}

	}

	public int size() {
		// Skips the purge when empty.
		if (this.size == 0)
			return 0;
		this.purgeFreedNodes();
		return this.size;
	}

	public void clear() {
		for (WeakNode<T> node = this.headNode; node != null;) {
			WeakNode<T> next = node.nextNode;
			node.clear();
			node.nextNode = null;
			node.prevNode = null;
			node.list = null;
			node = next;
		}
		this.tailNode = null;
		this.headNode = null;
		this.size = 0;
		// Drains references already queued for cleared nodes, so a later purge does not subtract
		// them from the new size.
		while (this.referenceQueue.poll() != null)
		 {
		}
	}

}
