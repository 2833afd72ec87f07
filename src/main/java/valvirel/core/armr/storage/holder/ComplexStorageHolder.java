package valvirel.core.armr.storage.holder;

import renlera.impl.utils.ObjectUtils;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Swaps complex storages, falling back to the previous one when the new one will not activate.
 */
final class ComplexStorageHolder<S extends ComplexStorage> extends StorageHolder<S> {

	@Override
	public synchronized boolean set(S newStorage) {
		// An equal storage is kept as is; the result reports whether one is installed.
		if (ObjectUtils.equals(this.currentStorage, newStorage)) return (this.currentStorage != null);

		// The old storage is deactivated before the new one activates, so a rollback must
		// re-activate it from scratch.
		if (this.currentStorage != null)
			((ComplexStorage) this.currentStorage).deactivate();

		if (newStorage == null) {
			this.currentStorage = null;
			return false;
		}
		
		S old = this.currentStorage;
		this.currentStorage = newStorage;

		if (newStorage.activate()) return true;

		// activating configuration has failed, restore the old one
		this.currentStorage = old;

		// With nothing to restore, the holder ends empty and reports failure.
		if (old == null) return false;
 
		// Restoring the old storage still reports true, since a working configuration is
		// installed.
		if (old.activate()) return true;

		// couldn't restore the old configuration: make sure all the config is reset
		BuiltInSelfTest.ARMR.failIfEnabled("backup handler " + old + " failed to re-commit");
		this.currentStorage = null;
		return false;
	}

}
