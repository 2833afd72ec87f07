/*
 * Captures the conditions a request must meet to reach a handler: path patterns, HTTP methods,
 * header and parameter predicates, consumed and produced media types, and a flag for additional
 * conditions. The constructor handles nulls unevenly: header and parameter predicates become empty
 * sets, while supported methods and both media type collections may stay null. ModelWriter relies
 * on this by null-checking only the media types and size-checking the field predicates.
 */
package valvirel.core.apip.spring.boot.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;

public final class Route {
  private final Set<String> pathPatterns;
  private final Set<String> supportedMethods;
  private final Collection<FieldPredicate> headerPredicates;
  private final Collection<FieldPredicate> parameterPredicates;
  private final Collection<MediaTypePredicate> consumesPredicates;
  private final Collection<MediaTypePredicate> producesPredicates;
  private final boolean hasCustomContitions;
  
  public Route(Set<String> pathPatterns,
      Set<String> supportedMethods,
      Collection<FieldPredicate> headerPredicates,
      Collection<FieldPredicate> parameterPredicates,
      Collection<MediaTypePredicate> consumesPredicates,
      Collection<MediaTypePredicate> producesPredicates,
      boolean hasCustomContitions
      ) {
    // At least one path pattern is required; null and empty input fail early with different
    // exception types.
    if (pathPatterns == null) {
      throw new NullPointerException("Path patterns could not be null");
    }
    
    if (pathPatterns.isEmpty()) {
      throw new IllegalArgumentException("Path patterns could not be empty");
    }
    
    // Defaulting to an empty set lets callers use size() without a null check.
    if (headerPredicates == null) {
      headerPredicates = Collections.emptySet();
    }
    
    if (parameterPredicates == null) {
      parameterPredicates = Collections.emptySet();
    }
    
    this.pathPatterns = pathPatterns;
    this.supportedMethods = supportedMethods;
    this.headerPredicates = headerPredicates;
    this.parameterPredicates = parameterPredicates;
    // Kept as given, possibly null; null means no media type condition is written, while an empty
    // collection writes an empty array.
    this.consumesPredicates = consumesPredicates;
    this.producesPredicates = producesPredicates;
    this.hasCustomContitions = hasCustomContitions;
  }
  
  public Set<String> getPathPatterns() {
    return pathPatterns;
  }
  
  public Set<String> getSupportedMethods() {
    return supportedMethods;
  }
  
  public Collection<FieldPredicate> getHeaderPredicates() {
    return headerPredicates;
  }
  
  public Collection<FieldPredicate> getParameterPredicates() {
    return parameterPredicates;
  }
  
  public Collection<MediaTypePredicate> getConsumesPredicates() {
    return consumesPredicates;
  }
  
  public Collection<MediaTypePredicate> getProducesPredicates() {
    return producesPredicates;
  }
  
  /**
   * Reports the flag given to the constructor; ModelWriter writes it as additionalRouting.
   */
  public boolean hasCustomContitions() {
    return hasCustomContitions;
  }

  @Override
  public String toString() {
    BuiltInSelfTest.TO_STRING.failIfEnabled();
    
    // Each part is skipped when null, but pathPatterns, headerPredicates and parameterPredicates
    // are never null after construction.
    return "Route [" + (pathPatterns != null ? "pathPatterns=" + pathPatterns + ", " : "")
        + (supportedMethods != null ? "supportedMethods=" + supportedMethods + ", " : "")
        + (headerPredicates != null ? "headerPredicates=" + headerPredicates + ", " : "")
        + (parameterPredicates != null ? "parameterPredicates=" + parameterPredicates + ", " : "")
        + (consumesPredicates != null ? "consumesPredicates=" + consumesPredicates + ", " : "")
        + (producesPredicates != null ? "producesPredicates=" + producesPredicates + ", " : "")
        + "hasCustomContitions=" + hasCustomContitions + "]";
  }

}
