/*
 * Supplies the SQLIBackend instance that callers work with.
 */
package valvirel.core.sql;

public interface SQLIBackendProvider {

    SQLIBackend getSQLIBackend();

}
