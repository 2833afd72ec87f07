/*
 * Describes one controller method parameter: its name, its model type name and where its value
 * comes from, as a ParameterSource.
 */
package valvirel.core.apip.spring.boot.model;

import valvirel.core.logging.BuiltInSelfTest;

public final class HandlerParameter {
  private final String name;
  private final String modelTypeName;
  private final ParameterSource source;

  /**
   * The source argument comes before modelTypeName here, unlike the field order.
   */
  public HandlerParameter(String name, ParameterSource source, String modelTypeName) {
    this.name = name;
    this.modelTypeName = modelTypeName;
    this.source = source;
  }
  
  /**
   * ModelWriter does not output this name; its "name" key takes the source details instead.
   */
  public String getName() {
    return name;
  }

  public String getModelTypeName() {
    return modelTypeName;
  }

  public ParameterSource getSource() {
    return source;
  }

  @Override
  public String toString() {
    BuiltInSelfTest.TO_STRING.failIfEnabled();
    
    return "HandlerParameter [name=" +
      name +
      ", modelTypeName=" +
      modelTypeName +
      ", source=" +
      source +
      "]";
  }

}
