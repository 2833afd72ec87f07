/*
 * Checked exception whose message explains why a logging option is invalid.
 */
package valvirel.core.events;

class InvalidLogPropertyException extends Exception {

  InvalidLogPropertyException(String message) {
    super(message);
  }

}
