/*
 * Lesser setup failure; the factories still return their object when they catch it.
 */
package valvirel.core.policy;

class MinorInvalidPolicyFilesException extends InvalidPolicyFilesException {

  MinorInvalidPolicyFilesException(String message) {
    super(message);
  }

}
