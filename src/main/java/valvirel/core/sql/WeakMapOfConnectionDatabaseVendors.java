package valvirel.core.sql;

import java.util.Collections;
import java.util.Map;

import valvirel.core.cache.WeakIdentityHashMap;

/**
 * Map of Connections and their DatabaseVendors
 *   - WeakReference to don't impact GC
 *   - IdentityHashMap so that 2 different Connections are not the same when .equals() returns true.
 *
 */
class WeakMapOfConnectionDatabaseVendors {
    
    /**
     * Synchronized because connections may be registered from several threads. Keys are weak and
     * compared by identity.
     */
    private final Map<Object, DatabaseVendor> map = Collections.synchronizedMap( new WeakIdentityHashMap<Object, DatabaseVendor>());
    
    /**
     * put a new Connection and its DatabaseVendor
     * don't override the DatabaseVendor if the Connection is already known
     * @param connection
     * @param databaseVendor
     */
    void put(final Object connection, final DatabaseVendor databaseVendor){
        // Keeps the first vendor seen. A null vendor stores nothing, so a later put can still set
        // it.
        if(map.get(connection)==null){
            map.put(connection, databaseVendor);
        }
    }
    
    /**
     * @param connection
     * @return the DatabaseVendor of the provided connection
     */
    DatabaseVendor get(final Object connection){
        return map.get(connection);
    }
}
