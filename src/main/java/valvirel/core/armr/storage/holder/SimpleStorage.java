/*
 * Contract for a storage whose activation returns nothing, so it cannot signal failure.
 */
package valvirel.core.armr.storage.holder;

public interface SimpleStorage {

	public void activate();
	public void deactivate();
	boolean equals(Object other);

}
