/*
 * Checked failure for a policy file or directory that cannot be used.
 */
package valvirel.core.policy;

class InvalidPolicyFilesException extends Exception {

  InvalidPolicyFilesException(String message) {
    super(message);
  }

}
