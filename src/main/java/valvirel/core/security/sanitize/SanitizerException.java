/*
 * Thrown by Inspector when the sanitization backend reports an attack.
 */
package valvirel.core.security.sanitize;

public class SanitizerException extends Exception {
}
