/*
 * Mutable int holder, so ThreadLocalCounter can change a thread's count in place.
 */
package valvirel.core.cache.deprecated;

final class Counter {

	int value;
	
}
