/*
 * Holds the list of bindings for one API together with fixed framework and type labels, which
 * ModelWriter copies into every JSON record it writes.
 */
package valvirel.core.apip.spring.boot.model;

import java.util.List;

import valvirel.core.logging.BuiltInSelfTest;

public final class ApiConfiguration {
  /**
   * Both labels are constant for every instance, so each record reports "Spring" and "REST/API".
   */
  public final String framework = "Spring";
  public final String apiType = "REST/API";
  public final List<ApiBinding> bindings;

  public ApiConfiguration(List<ApiBinding> bindings) {
    this.bindings = bindings;
  }

  public List<ApiBinding> getBindings() {
    return bindings;
  }
  
  public String getFramework() {
    return framework;
  }
  
  public String getApiType() {
    return apiType;
  }

  @Override
  public String toString() {
    BuiltInSelfTest.TO_STRING.failIfEnabled();
    
    return "ApiConfiguration [framework=" +
      framework +
      ", apiType=" +
      apiType +
      ", bindings=" +
      bindings +
      "]";
  }

}
