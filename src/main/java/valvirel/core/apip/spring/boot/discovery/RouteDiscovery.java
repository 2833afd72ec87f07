/*
 * Converts a Spring MVC RequestMappingInfo into a Route model by reading each of its request
 * conditions: path patterns, HTTP methods, request-parameter and header expressions, consumes and
 * produces media types, and whether a custom condition is present. Each part is extracted by its
 * own static helper, and the results are passed together to the Route constructor. Absence is
 * encoded differently per part: no HTTP methods or no media types give null, a missing params or
 * headers condition gives null, and a present one with no expressions gives an empty set.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.apip.spring.boot.model.FieldPredicate;
import valvirel.core.apip.spring.boot.model.MediaTypePredicate;
import valvirel.core.apip.spring.boot.model.Route;
import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Stateless static utility; it only reads from the info object and its conditions.
 */
final class RouteDiscovery
{
    /**
     * These two accessors cover the two ways a mapping can hold its paths: a patterns condition of
     * plain strings, or a path-patterns condition whose values are read as strings.
     */
    private static final MegamorphicMethod<Object> RMI_GET_PATTERN_CONDITIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/RequestMappingInfo.getPatternsCondition()Lorg/springframework/web/servlet/mvc/condition/PatternsRequestCondition;");
    private static final MegamorphicMethod<Object> RMI_GET_PATH_PATTERN_CONDITIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/RequestMappingInfo.getPathPatternsCondition()Lorg/springframework/web/servlet/mvc/condition/PathPatternsRequestCondition;");
    private static final MegamorphicMethod<Object> RMI_GET_METHOD_CONDITIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/RequestMappingInfo.getMethodsCondition()Lorg/springframework/web/servlet/mvc/condition/RequestMethodsRequestCondition;");
    private static final MegamorphicMethod<Object> RMI_GET_PARAMS_CONDITIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/RequestMappingInfo.getParamsCondition()Lorg/springframework/web/servlet/mvc/condition/ParamsRequestCondition;");
    private static final MegamorphicMethod<Object> RMI_GET_HEADER_CONDITIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/RequestMappingInfo.getHeadersCondition()Lorg/springframework/web/servlet/mvc/condition/HeadersRequestCondition;");
    private static final MegamorphicMethod<Object> RMI_GET_CONSUMES_CONDITIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/RequestMappingInfo.getConsumesCondition()Lorg/springframework/web/servlet/mvc/condition/ConsumesRequestCondition;");
    private static final MegamorphicMethod<Object> RMI_GET_PRODUCES_CONDITIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/RequestMappingInfo.getProducesCondition()Lorg/springframework/web/servlet/mvc/condition/ProducesRequestCondition;");
    private static final MegamorphicMethod<Object> RMI_GET_CUSTOM_CONDITION = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/RequestMappingInfo.getCustomCondition()Lorg/springframework/web/servlet/mvc/condition/RequestCondition;");

    private static final MegamorphicMethod<Set<String>> PRC_GET_PATTERNS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/PatternsRequestCondition.getPatterns()Ljava/util/Set;");
    private static final MegamorphicMethod<Set<String>> PPRC_GET_PATTERN_VALUES = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/PathPatternsRequestCondition.getPatternValues()Ljava/util/Set;");
    private static final MegamorphicMethod<Set<?>> RMC_GET_METHODS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/RequestMethodsRequestCondition.getMethods()Ljava/util/Set;");
    private static final MegamorphicMethod<Set<Object>> PARAM_GET_EXPRESSIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/ParamsRequestCondition.getExpressions()Ljava/util/Set;");
    /**
     * Used only for parameter expressions that have no value, where it supplies the set of names
     * for HaveOneOf or HaveNoneOf.
     */
    private static final MegamorphicField<Set<String>> PARAM_PAT_NAMES_FIELD = new MegamorphicField<>("org/springframework/web/servlet/mvc/condition/ParamsRequestCondition$ParamExpression.namesToMatch");
    private static final MegamorphicMethod<Set<Object>> HEADER_GET_EXPRESSIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/HeadersRequestCondition.getExpressions()Ljava/util/Set;");

    /**
     * Shared by parameter and header expressions, whose name, value and negation flag are read the
     * same way.
     */
    private static final MegamorphicMethod<String> ANVE_GET_NAME = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/AbstractNameValueExpression.getName()Ljava/lang/String;");
    private static final MegamorphicMethod<Object> ANVE_GET_VALUE = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/AbstractNameValueExpression.getValue()Ljava/lang/Object;");
    private static final MegamorphicMethod<Boolean> ANVE_IS_NEGATED = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/AbstractNameValueExpression.isNegated()Z");

    private static final MegamorphicMethod<Set<Object>> CONSUMES_GET_EXPRESSIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/ConsumesRequestCondition.getExpressions()Ljava/util/Set;");
    private static final MegamorphicMethod<Set<Object>> PRODUCES_GET_EXPRESSIONS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/ProducesRequestCondition.getExpressions()Ljava/util/Set;");
    /**
     * Shared by consumes and produces expressions.
     */
    private static final MegamorphicMethod<Boolean> AMTE_IS_NEGATED = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/AbstractMediaTypeExpression.isNegated()Z");
    private static final MegamorphicMethod<Object> AMTE_GET_MEDIA_TYPE = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/condition/AbstractMediaTypeExpression.getMediaType()Lorg/springframework/http/MediaType;");

    /**
     * Static-only utility; the throwing constructor blocks instantiation.
     */
    private RouteDiscovery()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Route takes header predicates before parameter predicates, the reverse of the order they are
     * computed in; since both have the same type, swapping the arguments would compile and
     * silently mix the two collections.
     */
    public static Route fromRequestMappingInfo(Object info)
    {
        Set<String> patterns = getPathPatterns(info);

        Set<String> methods = getMethods(info);

        Collection<FieldPredicate> pathPredicates = getPathPredicates(info);
        Collection<FieldPredicate> headerPredicates = getHeaderPredicates(info);
        Collection<MediaTypePredicate> consumesPredicates = getConsumesPredicates(info);
        Collection<MediaTypePredicate> producesPredicates = getProducesPredicates(info);

        boolean customCondition = hasCustomCondition(info);

        return new Route(patterns, methods, headerPredicates, pathPredicates, consumesPredicates, producesPredicates, customCondition);
    }

    /**
     * The patterns condition is tried first, and the path-patterns condition is consulted only
     * when it is null, so a mapping holding both reports the plain patterns.
     */
    private static Set<String> getPathPatterns(Object info)
    {
        Object patternConditions = RMI_GET_PATTERN_CONDITIONS.invoke(info);
        if (patternConditions != null)
        {
            return PRC_GET_PATTERNS.invoke(patternConditions);
        }

        Object pathPatternConditions = RMI_GET_PATH_PATTERN_CONDITIONS.invoke(info);

        return PPRC_GET_PATTERN_VALUES.invoke(pathPatternConditions);
    }

    private static Set<String> getMethods(Object info)
    {
        Object conditions = RMI_GET_METHOD_CONDITIONS.invoke(info);
        Set<?> httpMethods = RMC_GET_METHODS.invoke(conditions);
        if (httpMethods == null || httpMethods.isEmpty())
        {
            // No declared methods give null, not an empty set.
            return null;
        }

        Set<String> res = new HashSet<>();

        for (Object meth : httpMethods)
        {
            // Each method is stored via toString, so an enum constant GET becomes "GET"; the set
            // drops duplicates.
            res.add(meth.toString());
        }

        return res;
    }

    private static Collection<FieldPredicate> getPathPredicates(Object info)
    {
        Object patternCollection = RMI_GET_PARAMS_CONDITIONS.invoke(info);
        // A missing params condition gives null, while a present one with no expressions gives an
        // empty set, so callers can tell the two apart.
        if (patternCollection == null)
        {
            return null;
        }

        Set<Object> expressions = PARAM_GET_EXPRESSIONS.invoke(patternCollection);
        if (expressions == null || expressions.isEmpty())
        {
            return Collections.emptySet();
        }

        // One predicate per expression, in the set's iteration order.
        List<FieldPredicate> res = new ArrayList<>(expressions.size());
        for (Object expression : expressions)
        {
            res.add(convertPathPredicate(expression));
        }

        return res;
    }

    /**
     * An expression with a value becomes a value predicate: name mode with value fast gives
     * HaveMatchingValue("mode", "fast"), or HaveDifferentValue when negated.
     */
    private static FieldPredicate convertPathPredicate(Object expression)
    {
        boolean isNegated = ANVE_IS_NEGATED.invokeBoolean(expression);

        Object value = ANVE_GET_VALUE.invoke(expression);
        if (value != null)
        {
            String fieldName = ANVE_GET_NAME.invoke(expression);

            if (isNegated)
            {
                return new FieldPredicate.HaveDifferentValue(fieldName, value.toString());
            }

            return new FieldPredicate.HaveMatchingValue(fieldName, value.toString());
        }

        //Type is ParamExpression
        Set<String> fieldNames = PARAM_PAT_NAMES_FIELD.getObject(expression);

        // Without a value, the expression's name set is used as it stands: plain gives HaveOneOf,
        // negated gives HaveNoneOf.
        if (isNegated)
        {
            return new FieldPredicate.HaveNoneOf(fieldNames);
        }

        return new FieldPredicate.HaveOneOf(fieldNames);
    }


    private static Collection<FieldPredicate> getHeaderPredicates(Object info)
    {
        // Same null-versus-empty convention as for request parameters.
        Object patternCollection = RMI_GET_HEADER_CONDITIONS.invoke(info);
        if (patternCollection == null)
        {
            return null;
        }

        Set<Object> expressions = HEADER_GET_EXPRESSIONS.invoke(patternCollection);
        if (expressions == null || expressions.isEmpty())
        {
            return Collections.emptySet();
        }

        List<FieldPredicate> res = new ArrayList<>(expressions.size());
        for (Object expression : expressions)
        {
            res.add(convertHeaderPredicate(expression));
        }

        return res;
    }

    /**
     * Works like convertPathPredicate, but the name is read before branching, and a header with no
     * value is wrapped as a one-element set, so header X-Id with no value gives
     * HaveOneOf({"X-Id"}).
     */
    private static FieldPredicate convertHeaderPredicate(Object expression)
    {
        boolean isNegated = ANVE_IS_NEGATED.invokeBoolean(expression);

        Object value = ANVE_GET_VALUE.invoke(expression);

        String fieldName = ANVE_GET_NAME.invoke(expression);

        if (value != null)
        {
            if (isNegated)
            {
                return new FieldPredicate.HaveDifferentValue(fieldName, value.toString());
            }

            return new FieldPredicate.HaveMatchingValue(fieldName, value.toString());
        }

        if (isNegated)
        {
            return new FieldPredicate.HaveNoneOf(Collections.singleton(fieldName));
        }

        return new FieldPredicate.HaveOneOf(Collections.singleton(fieldName));
    }

    private static Collection<MediaTypePredicate> getConsumesPredicates(Object info)
    {
        // The consumes and produces helpers differ only in the condition they read; both delegate
        // to convertMediaPredicates.
        Object consumesCodnition = RMI_GET_CONSUMES_CONDITIONS.invoke(info);
        Set<Object> conditions = CONSUMES_GET_EXPRESSIONS.invoke(consumesCodnition);

        return convertMediaPredicates(conditions);
    }

    private static Collection<MediaTypePredicate> getProducesPredicates(Object info)
    {
        Object producesCodnition = RMI_GET_PRODUCES_CONDITIONS.invoke(info);
        Set<Object> conditions = PRODUCES_GET_EXPRESSIONS.invoke(producesCodnition);

        return convertMediaPredicates(conditions);
    }

    /**
     * Shared by consumes and produces; handles any set of media-type expressions.
     */
    private static Collection<MediaTypePredicate> convertMediaPredicates(Set<Object> conditions)
    {
        // An empty expression set gives null rather than an empty list.
        if (conditions.isEmpty())
        {
            return null;
        }

        List<MediaTypePredicate> result = new ArrayList<>(conditions.size());
        for (Object condition : conditions)
        {
            boolean isNegated = AMTE_IS_NEGATED.invokeBoolean(condition);
            // The media type is kept in its string form, such as "application/json"; a negated
            // expression yields NotMatches and a plain one yields Matches.
            String mediaType = AMTE_GET_MEDIA_TYPE.invoke(condition).toString();

            MediaTypePredicate predicate;
            if (isNegated)
            {
                predicate = new MediaTypePredicate.NotMatches(mediaType);
            }
            else
            {
                predicate = new MediaTypePredicate.Matches(mediaType);
            }

            result.add(predicate);
        }

        return result;
    }

    /**
     * Only the presence of a custom condition is recorded; its type and content are not inspected.
     */
    private static boolean hasCustomCondition(Object info)
    {
        return RMI_GET_CUSTOM_CONDITION.invoke(info) != null;
    }
}
