/*
 * Keeps one int count per thread, created at zero when the thread first uses the counter. reset
 * swaps in a fresh zero counter for the calling thread.
 */
package valvirel.core.cache.deprecated;

final class ThreadLocalCounter {

	private final ThreadLocal<Counter> counterHolder = new ThreadLocal<>();
	
	public ThreadLocalCounter() {
		super();
	}
	
	public void reset() {
		this.counterHolder.set(new Counter());
	}
	
	public int increment() {
		return this.increment(+1);
	}
	
	public int increment(final int count) {
		final Counter counter = this.summonCounter();
		counter.value += count;
		return counter.value;
	}
	
	public int decrement() {
		// Adds -1 and returns the new count.
		return this.increment(-1);
	}
	
	public int getCount() {
		final Counter counter = this.summonCounter();
		return counter.value;
	}
	
	public boolean isCountPositive() {
		final Counter counter = this.summonCounter();
		return counter.value > 0;
	}
	
	private Counter summonCounter() {
		final Counter counter = this.counterHolder.get();
		if (counter == null) {
			this.reset();
			return this.counterHolder.get();
		} else {
			return counter;
		}
	}

}
