/*
 * Adds every rule to the storage, then hands the storage to the holder, or null if nothing was
 * kept, and returns whatever the holder's set reports.
 */
package valvirel.core.armr;

import valvirel.core.armr.storage.holder.StorageHolder;

public final class ArmrStorageUtils {
    public static <R, S extends ArmrStorage<R>> boolean configureAndApply(S storage, Iterable<R> rules, StorageHolder<S> holder) {

        for (R rule : rules) {
            storage.addRule(rule);
        }

        return holder.set(storage.isEmpty() ? null : storage);
    }
}
