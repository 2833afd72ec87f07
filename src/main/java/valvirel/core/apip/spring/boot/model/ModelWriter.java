/*
 * Serializes one API binding as a versioned JSON record through JsonWriter, appending to the
 * caller's StringBuilder. writeV1 writes node and discovery metadata, the controller method and
 * its parameters. It then hands the routing block to putRouting, which turns each media type and
 * field predicate into a short string. The caller passes a single method and path pattern, which
 * are written as given rather than read from the route.
 */
package valvirel.core.apip.spring.boot.model;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import valvirel.core.apip.spring.boot.model.FieldPredicate.HaveDifferentValue;
import valvirel.core.apip.spring.boot.model.FieldPredicate.HaveMatchingValue;
import valvirel.core.apip.spring.boot.model.FieldPredicate.HaveNoneOf;
import valvirel.core.apip.spring.boot.model.FieldPredicate.HaveOneOf;
import valvirel.core.apip.spring.boot.model.MediaTypePredicate.Matches;
import valvirel.core.apip.spring.boot.model.MediaTypePredicate.NotMatches;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.json.JsonWriter;

/**
 * JSON model writer of the api.
 *
 */
public final class ModelWriter {
  
  /**
   * The class holds only static helpers, and construction is refused.
   */
  private ModelWriter() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Objects and arrays must close in the order they were opened: the parameters array ends before
   * routing begins, and the outer object closes last.
   */
  public static void writeV1(long discoveryTimestamp, String nodeId, ApiConfiguration model, String method, String pathPattern, ApiBinding binding, StringBuilder output) throws IOException {
    final Handler handler = binding.getHandler();
    final JsonWriter jw = new JsonWriter(output)
        .beginObject()
        .put("nodeId", nodeId)
        .put("discoveryTimestamp", discoveryTimestamp)
        .put("schemaVersion", "1")
        .put("framework", model.getFramework())
        .put("type", model.getApiType())
        .put("path", pathPattern)
        .put("method", method)
        .beginObject("controllerMethod")
          .put("methodDescriptor", handler.getMethodDescriptor())
          .put("controller", handler.getSimpleHandlerName())
        .endObject()
        .beginArray("parameters");
    
    for (final HandlerParameter param : handler.getParameters()) {
      final ParameterSource source = param.getSource();
      // "location" comes from the source label and "name" from the source details, not from the
      // parameter's own name.
      jw
        .beginObject()
          .put("type", param.getModelTypeName())
          .put("location", source.getSource())
          .put("name", source.getDetails())
        .endObject();
    }
    
    jw.endArray();
    
    putRouting(jw, binding.getRoute());
    
    jw.endObject();
  }

  private static void putRouting(JsonWriter jw, Route route) throws IOException {
    jw.beginObject("routing");
    // Produces and consumes may be null in a Route and are then omitted; an empty collection still
    // yields an empty array.
    if (route.getProducesPredicates() != null) {
      jw.beginArray("produces");
      
      for (final MediaTypePredicate produces : route.getProducesPredicates()) {
        jw.put(getMediaPredicateV1(produces));
      }
      
      jw.endArray();
    }
    
    if (route.getConsumesPredicates() != null) {
      jw.beginArray("consumes");
      
      for (final MediaTypePredicate consumes : route.getConsumesPredicates()) {
        jw.put(getMediaPredicateV1(consumes));
      }
      
      jw.endArray();
    }
    
    // Header and parameter predicates are never null after Route construction, so only emptiness
    // decides whether the key appears.
    if (route.getParameterPredicates().size() > 0) {
      jw.beginArray("params");
      
      for (final FieldPredicate predicate : route.getParameterPredicates()) {
        jw.put(getFieldPredicateV1(predicate));
      }
      
      jw.endArray();
    }
    
    if (route.getHeaderPredicates().size() > 0) {
      jw.beginArray("headers");
      
      for (final FieldPredicate predicate : route.getHeaderPredicates()) {
        jw.put(getFieldPredicateV1(predicate));
      }
      
      jw.endArray();
    }
    
    jw.put("additionalRouting", route.hasCustomContitions());
    
    jw.endObject();
  }
  
  /**
   * A Matches gives its bare media type; anything else is cast to NotMatches and prefixed with
   * "!", e.g. "!text/plain". Any other subtype would throw ClassCastException.
   */
  private static String getMediaPredicateV1(MediaTypePredicate produces) {
    if (produces instanceof Matches) {
      final Matches matchPredicate = (Matches) produces;
      return matchPredicate.getMediaType();
    }
    
    final NotMatches matchPredicate = (NotMatches) produces;
    return "!" + matchPredicate.getMediaType(); 
  }
  
  private static String getFieldPredicateV1(FieldPredicate predicate) {
    if (predicate instanceof HaveOneOf) {
      final HaveOneOf haveOne = (HaveOneOf) predicate;
      
      // A single name is written bare, e.g. {"a"} gives "a"; several are joined in set iteration
      // order, e.g. "a,b", and an empty set gives "".
      if (haveOne.getSatisfyingFields().size() == 1) {
        return haveOne.getSatisfyingFields().iterator().next();
      }
      
      final StringBuilder sb = new StringBuilder();
      
      putCsv(sb, haveOne.getSatisfyingFields());
      
      return sb.toString();
    }
    
    if (predicate instanceof HaveNoneOf) {
      final HaveNoneOf haveNone = (HaveNoneOf) predicate;
    
      if (haveNone.getSatisfyingFields().size() == 1) {
        return "!" + haveNone.getSatisfyingFields().iterator().next();
      }
      
      // Several excluded names are wrapped, giving "!(a,b)"; an empty set gives "!()".
      final StringBuilder sb = new StringBuilder("!(");
      
      putCsv(sb, haveNone.getSatisfyingFields());
      
      sb.append(")");
      
      return sb.toString();
    }
    
    if (predicate instanceof HaveMatchingValue) {
      final HaveMatchingValue haveMatching = (HaveMatchingValue) predicate;
      
      return haveMatching.getFieldName() + "=" + haveMatching.getValue();
    }
    
    if (predicate instanceof HaveDifferentValue) {
      final HaveDifferentValue haveMatching = (HaveDifferentValue) predicate;
      
      return haveMatching.getFieldName() + "!=" + haveMatching.getValue();
    }
    
    // Reached for a predicate type not handled above; after the self-test hook the placeholder
    // "UNKNOWN" is written.
    BuiltInSelfTest.API_PROTECT.failIfEnabled("Incomplete predicate output match on the instance of " + predicate.getClass());
    
    return "UNKNOWN";
  }
  
  private static void putCsv(StringBuilder sb, Set<String> values) {
    // Returning early on an empty set avoids calling next() on an empty iterator, which would
    // throw NoSuchElementException.
    if (values.isEmpty()) {
      return;
    }
    
    Iterator<String> itr = values.iterator();
    
    sb.append(itr.next());
    
    // A comma goes before every element after the first, so there is no trailing separator.
    while (itr.hasNext()) {
      sb.append(",");
      sb.append(itr.next());
    }
  }
}
