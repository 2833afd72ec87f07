/*
 * Describes the controller method behind a binding: its class names, method descriptor and ordered
 * parameter list, which ModelWriter writes under controllerMethod and parameters.
 */
package valvirel.core.apip.spring.boot.model;

import java.util.List;

import valvirel.core.logging.BuiltInSelfTest;

public final class Handler {
  private final String handlerClassName;
  private final String simpleHandlerName;
  private final String methodDescriptor;
  private final List<HandlerParameter> parameters;

  /**
   * Argument order differs from field order: the simple name comes first, then the class name, so
   * swapped string arguments still compile.
   */
  public Handler(String simpleHandlerName, String handlerClassName, String methodDescriptor, List<HandlerParameter> parameters) {
    this.simpleHandlerName = simpleHandlerName;
    this.handlerClassName = handlerClassName;
    this.methodDescriptor = methodDescriptor;
    this.parameters = parameters;
  }
  
  public String getHandlerClassName() {
    return handlerClassName;
  }

  public String getSimpleHandlerName() {
    return simpleHandlerName;
  }

  public String getMethodDescriptor() {
    return methodDescriptor;
  }

  public List<HandlerParameter> getParameters() {
    return parameters;
  }

  @Override
  public String toString() {
    BuiltInSelfTest.TO_STRING.failIfEnabled();
    
    // Leaves out simpleHandlerName, although ModelWriter outputs that name rather than the class
    // name.
    return "Handler [className=" +
      handlerClassName +
      ", methodDescriptor=" +
      methodDescriptor +
      ", parameters=" +
      parameters +
      "]";
  }
}
