/*
 * Lists three query statement kinds: plain, prepared and callable.
 */
package valvirel.core.sql;

enum QueryType {
    STATEMENT,
    PREPARED_STATEMENT,
    CALLABLE_STATEMENT
}
