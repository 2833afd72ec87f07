/*
 * Holds one current storage in a volatile field, so get sees the latest set without locking; the
 * factories choose the simple or complex swap policy.
 */
package valvirel.core.armr.storage.holder;

public abstract class StorageHolder<S> {

	protected volatile S currentStorage;

	public S get() {
		return this.currentStorage;
	}

	public abstract boolean set(S newStorage);



	public static <SS extends SimpleStorage> StorageHolder<SS> createSimpleHolder() {
		return new SimpleStorageHolder<SS>();
	}

	public static <CS extends ComplexStorage> StorageHolder<CS> createComplexHolder() {
		return new ComplexStorageHolder<CS>();
	}

}
