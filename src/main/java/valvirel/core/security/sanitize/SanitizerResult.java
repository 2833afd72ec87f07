/*
 * Backend verdict for a payload; Inspector blocks only on ATTACK.
 */
package valvirel.core.security.sanitize;

public enum SanitizerResult {
  ATTACK, SAFE,
}
