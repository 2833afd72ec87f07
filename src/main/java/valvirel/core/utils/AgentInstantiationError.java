/*
 * An AssertionError subtype, so handlers catching Exception do not trap it.
 */
package valvirel.core.utils;

public class AgentInstantiationError extends AssertionError {

  public AgentInstantiationError() {
    super();
  }

  public AgentInstantiationError(String message) {
    super(message);
  }
}
