package valvirel.core.policy;

/**
 * Wraps the cause of a failed policy load.
 */
public class PolicyLoadException extends Exception {

  PolicyLoadException(Throwable e) {
    super(e);

  }
}
