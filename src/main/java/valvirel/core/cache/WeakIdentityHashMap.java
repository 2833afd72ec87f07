package valvirel.core.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map whose keys are held weakly and compared by identity: an entry goes away once its key is
 * collected, and two keys that are equal() but distinct objects stay two entries. Null keys are
 * not supported. Not synchronized.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

	private final HashMap<IdentityWeakReference<K>, V> map = new HashMap<>();
	private final ReferenceQueue<K> collectedKeys = new ReferenceQueue<>();

	@Override
	public V get(final Object key) {
		expungeCollectedKeys();
		// Lookup references have no queue, so they are never enqueued. The equals method compares
		// referents with ==.
		return map.get(new IdentityWeakReference<Object>(key, null));
	}

	@Override
	public boolean containsKey(final Object key) {
		expungeCollectedKeys();
		return map.containsKey(new IdentityWeakReference<Object>(key, null));
	}

	@Override
	public V put(final K key, final V value) {
		// A null referent would give a reference that equals only itself, so its entry could never
		// be found again.
		if (key == null) {
			throw new NullPointerException("key");
		}
		expungeCollectedKeys();
		return map.put(new IdentityWeakReference<K>(key, collectedKeys), value);
	}

	@Override
	public V remove(final Object key) {
		expungeCollectedKeys();
		return map.remove(new IdentityWeakReference<Object>(key, null));
	}

	@Override
	public int size() {
		expungeCollectedKeys();
		return map.size();
	}

	@Override
	public void clear() {
		// Draining the queue afterwards drops references whose entries are already gone.
		map.clear();
		expungeCollectedKeys();
	}

	/**
	 * A snapshot of the entries whose keys are still alive; changes to it do not reach the map.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expungeCollectedKeys();
		final Set<Map.Entry<K, V>> entries = new LinkedHashSet<>();
		for (final Map.Entry<IdentityWeakReference<K>, V> entry : map.entrySet()) {
			// A key can be collected after the expunge above. Such an entry is skipped rather than
			// returned with a null key.
			final K key = entry.getKey().get();
			if (key != null) {
				entries.add(new AbstractMap.SimpleImmutableEntry<>(key, entry.getValue()));
			}
		}
		return entries;
	}

	/**
	 * References of collected keys are queued by the garbage collector; their entries are
	 * removed here, each found by the reference itself.
	 */
	private void expungeCollectedKeys() {
		Object collected;
		while ((collected = collectedKeys.poll()) != null) {
			// The queued reference is the map's key object itself, so it is found through this ==
			// obj even though its referent is gone.
			map.remove(collected);
		}
	}

	/**
	 * Keeps the identity hash of its referent, so the entry can still be found and removed after
	 * the referent is gone. A cleared reference equals only itself.
	 */
	private static final class IdentityWeakReference<T> extends WeakReference<T> {

		private final int hash;

		IdentityWeakReference(final T referent, final ReferenceQueue<? super T> queue) {
			super(referent, queue);
			// The hash is taken while the referent is alive and is kept after it is cleared.
			this.hash = System.identityHashCode(referent);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof IdentityWeakReference)) {
				return false;
			}
			final Object referent = get();
			return referent != null && referent == ((IdentityWeakReference<?>) obj).get();
		}
	}
}
