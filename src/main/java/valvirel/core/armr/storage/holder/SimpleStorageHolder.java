/*
 * Swaps the held simple storage under the lock, deactivating the old one before activating the new
 * one, and returns whether a storage is held afterwards.
 */
package valvirel.core.armr.storage.holder;

import renlera.impl.utils.ObjectUtils;

final class SimpleStorageHolder<S extends SimpleStorage> extends StorageHolder<S> {

	@Override
	public synchronized boolean set(S newStorage) {
		// An equal storage leaves the current instance in place, neither deactivated nor
		// reactivated.
		if (ObjectUtils.equals(this.currentStorage, newStorage)) return (this.currentStorage != null);
		
		if (this.currentStorage != null)
			((SimpleStorage) this.currentStorage).deactivate();

		this.currentStorage = newStorage;
		if (newStorage != null)
			newStorage.activate();

		return (newStorage != null);
	}

}
