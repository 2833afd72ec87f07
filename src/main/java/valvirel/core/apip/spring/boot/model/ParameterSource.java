/*
 * Describes where a handler parameter's value is read from: a location label, optional details,
 * whether it is required, and an optional default.
 */
package valvirel.core.apip.spring.boot.model;

import valvirel.core.logging.BuiltInSelfTest;

public class ParameterSource {
  /**
   * Shared instances for unresolved cases; both have null details and default and are not
   * required, so ModelWriter passes a null "name" for them.
   */
  public static final ParameterSource UNKNOWN = new ParameterSource("UNKNOWN", null, false, null);
  public static final ParameterSource NOT_FOUND = new ParameterSource("NOT_FOUND", null, false, null);
  
  private final String source;
  private final String details;
  private final boolean required;
  private final String defaultValue;

  public ParameterSource(String source, String details, boolean required, String defaultValue) {
    this.source = source;
    this.details = details;
    this.required = required;
    this.defaultValue = defaultValue;
  }

  public String getSource() {
    return source;
  }

  public String getDetails() {
    return details;
  }

  public boolean isRequired() {
    return required;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  @Override
  public String toString() {
    BuiltInSelfTest.TO_STRING.failIfEnabled();
    
    // Null fields are skipped, e.g. UNKNOWN prints "ParameterSource [source=UNKNOWN,
    // required=false, ]".
    return "ParameterSource [" + (source != null ? "source=" + source + ", " : "")
        + (details != null ? "details=" + details + ", " : "") + "required=" + required + ", "
        + (defaultValue != null ? "defaultValue=" + defaultValue : "") + "]";
  }
}
