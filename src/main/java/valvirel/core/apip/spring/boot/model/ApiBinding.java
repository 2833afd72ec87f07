/*
 * Pairs one Route with the Handler that serves it; ModelWriter reads both halves when it writes a
 * binding.
 */
package valvirel.core.apip.spring.boot.model;

import valvirel.core.logging.BuiltInSelfTest;

public final class ApiBinding {
  
  private final Route route;
  private final Handler handler;
  
  public ApiBinding(Route route, Handler handler) {
    this.route = route;
    this.handler = handler;
  }

  public Route getRoute() {
    return route;
  }

  public Handler getHandler() {
    return handler;
  }

  @Override
  public String toString() {
    BuiltInSelfTest.TO_STRING.failIfEnabled();
    
    // Renders as "ApiBinding {route -> handler}" from each part's own toString.
    return "ApiBinding {" +
        route +
        " -> " + handler +
        '}';
  }
}
