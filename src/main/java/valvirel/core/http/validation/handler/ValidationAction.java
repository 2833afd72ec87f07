/*
 * The three ways a rule's predicates decide a value.
 */
package valvirel.core.http.validation.handler;

public enum ValidationAction {
    DETECT,
    ALLOW,
    PROTECT
}
