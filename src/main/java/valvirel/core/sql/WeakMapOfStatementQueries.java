package valvirel.core.sql;

import java.util.Collections;
import java.util.Map;

import valvirel.core.cache.WeakIdentityHashMap;

/**
 * Map of Statements and SQL Queries
 *   - WeakReference to don't impact GC
 *   - IdentityHashMap so that 2 different Statements are not the same when .equals() returns true.
 *
 */
class WeakMapOfStatementQueries {
    
    /**
     * Keys are weak and compared by identity, so entries go once their statement is collected. The
     * map is synchronized.
     */
    private final Map<Object, String> map = Collections.synchronizedMap( new WeakIdentityHashMap<Object, String>());
    
    /**
     * put a new Statement and its SQL Query
     * don't override the SQL Query if the Statement is already known
     * @param statement
     * @param sql
     */
    void put(final Object statement, final String sql){
        // Keeps the first SQL seen for a statement. Check-then-put is not atomic, so concurrent
        // puts may both write.
        if(map.get(statement)==null){
            map.put(statement, sql);
        }
    }
    
    /**
     * @param statment
     * @return the SQL Query of the provided statement
     */
    String get(final Object statment){
        return map.get(statment);
    }
    
    /**
     * remove the provided statement from the map
     * @param statement
     */
    void remove(final Object statement){
        // Explicit removal lets a reused statement take new SQL, since put never overwrites.
        map.remove(statement);
    }
    
}
