/*
 * Tracks at most one ThreadEvent per thread in a ThreadLocal. startEvent refuses nesting by
 * returning null, and ThreadEvent.endEvent calls back to clear the slot.
 */
package valvirel.core.cache;

public final class ThreadEventCache {
	
	private final ThreadLocal<ThreadEvent> threadLocal = new ThreadLocal<>();
	
	public ThreadEvent startEvent() {
		return this.startEvent(false);
	}
	
	private ThreadEvent startEvent(final boolean allowReentrancy) {
		ThreadEvent event = this.threadLocal.get();
		if (event != null) {
			return allowReentrancy ? event : null;
		} else {
			event = new ThreadEvent(this);
			this.threadLocal.set(event);
			return event;
		}
	}
	
	void endEvent() {
		// Clears only the calling thread's slot.
		this.threadLocal.remove();
	}
	
	public ThreadEvent getCurrentEvent() {
		return this.threadLocal.get();
	}
	
}
