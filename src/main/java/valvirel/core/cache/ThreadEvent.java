/*
 * A per-thread event from ThreadEventCache that carries key/value state created on first set.
 * Ending it clears the cache's thread-local slot, and the cache link is dropped first, so ending
 * it again does nothing.
 */
package valvirel.core.cache;

import java.util.HashMap;

public final class ThreadEvent {
	
	/**
	 * Accepts null because ThreadEventCache.startEvent returns null when an event is already
	 * active.
	 */
	public static void endEvent(final ThreadEvent event) {
		if (event != null) {
			event.endEvent();
		}
	}

	private HashMap<Object, Object> mappedStates;
	private ThreadEventCache cache;
	
	ThreadEvent(final ThreadEventCache cache) {
		this.cache = cache;
	}
	
	public void setState(final Object key, final Object value) {
		HashMap<Object, Object> mappedStates = this.mappedStates;
		if (mappedStates == null) {
			this.mappedStates = mappedStates = new HashMap<>();
		}
		mappedStates.put(key, value);
	}
	
	public Object getState(final Object key) {
		HashMap<Object, Object> mappedStates = this.mappedStates;
		if (mappedStates != null) {
			return mappedStates.get(key);
		} else {
			return null;
		}
	}
	
	public void endEvent() {
		final ThreadEventCache parent = this.cache;
		if (parent != null) {
			this.cache = null;
			parent.endEvent();
		}
	}

}
