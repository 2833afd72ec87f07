/*
 * Contract for a storage whose activation can fail, reported as a boolean.
 */
package valvirel.core.armr.storage.holder;

public interface ComplexStorage {

	public boolean activate();

	public void deactivate();

	boolean equals(Object other);

}
