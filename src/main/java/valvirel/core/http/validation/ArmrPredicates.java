/*
 * Maps validation rule matchers onto string predicates. Pattern matchers are looked up one by one
 * in a fixed table built once when the class loads. HTTP method matchers are gathered into a
 * single "one of" predicate. A rule's optional regex is appended after the built-in predicates.
 * The resulting list is what the storage class attaches to each handler it builds for a rule.
 */
package valvirel.core.http.validation;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.http.validation.predicate.Predicate;
import valvirel.core.http.validation.predicate.Predicates;
import valvirel.core.logging.BuiltInSelfTest;

final class ArmrPredicates {
    /**
     * Fixed table from each supported pattern matcher to its predicate. It is filled in the static
     * block and only read afterwards, so lookups need no locking.
     */
    private static final Map<ArmrPatternMatcher, Predicate<String>> ARMR_PREDICATES;
    
    static {
        ARMR_PREDICATES = new HashMap<>();
        ARMR_PREDICATES.put(ArmrPatternMatcher.ALPHANUMERIC, Predicates.IS_ALPHANUMERIC);
        ARMR_PREDICATES.put(ArmrPatternMatcher.INTEGER, Predicates.IS_INTEGER);
        ARMR_PREDICATES.put(ArmrPatternMatcher.INTEGER_POSITIVE, Predicates.IS_POSITIVE_INTEGER);
        ARMR_PREDICATES.put(ArmrPatternMatcher.INTEGER_UNSIGNED, Predicates.IS_UNSIGNED_INTEGER);
        ARMR_PREDICATES.put(ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED, Predicates.IS_UNQUOTED_HTML_ATTRIBUTE);
        ARMR_PREDICATES.put(ArmrPatternMatcher.HTML_TEXT, Predicates.IS_NOT_HTML);
        ARMR_PREDICATES.put(ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES, Predicates.ANY_HTML_BUT_SINGLE_QUOTES);
        ARMR_PREDICATES.put(ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES, Predicates.ANY_HTML_BUT_DOUBLE_QUOTES);
        ARMR_PREDICATES.put(ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES, Predicates.SQL_NO_SINGLE_QUOTES);
        ARMR_PREDICATES.put(ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES, Predicates.SQL_NO_DOUBLE_QUOTES);
    }
    
    /**
     * Get predicate for matching built-in pattern matcher
     * @param armrMatcher ArmrPatternMatcher to get predicate for
     * @return Predicate that matches given ArmrPatternMatcher
     */
    static Predicate<String> getPredicate(ArmrPatternMatcher armrMatcher) {
        // A matcher missing from the table yields null here. The self-test hook is told about it,
        // and that null is still what the method returns.
        Predicate<String> result = ARMR_PREDICATES.get(armrMatcher);
        if (result == null) {
            BuiltInSelfTest.HTTP_INPUT.failIfEnabled("ArmrPatternMatcher \"" + armrMatcher + "\" not implemented yet");
        }
        return result;
    }
    
    /**
     * Get list of predicates that matches ArmrHttpInputValidation
     * @param validation ArmrHttpInputValidation to get matching predicates
     * @return List of predicates matching given ArmrHttpInputValidation
     */
    static List<Predicate<String>> getPredicates(ArmrHttpInputValidation validation) {
        // The list from the built-in matchers is mutable. That lets the regex predicate be added
        // to the end, so built-ins are always checked before the regex.
        final List<Predicate<String>> predicates = createBuiltInPredicates(validation.getBuiltInMatchers());
        if (validation.hasRegexPattern() == ArmrBoolean.TRUE) {
            predicates.add(Predicates.regex(validation.getRegexPattern().toString()));
        }
        return predicates;
    }
    
    /**
     * Builds the predicates for one rule's matcher list. Pattern matchers keep their iteration
     * order, and any method matchers become one predicate placed after them. For example, GET,
     * ALPHANUMERIC, POST gives [IS_ALPHANUMERIC, oneOf("GET", "POST")].
     */
    static List<Predicate<String>> createBuiltInPredicates(ArmrList builtInMatchers) {
        final List<Predicate<String>> result = new ArrayList<>();
        // Method names are gathered instead of becoming one predicate each. A value then has to
        // match only one of the listed methods, not all of them.
        final List<String> httpMethods = new ArrayList<>();
        final ArmrObjectIterator itr = builtInMatchers.getObjectIterator();
        
        while (itr.hasNext() == ArmrBoolean.TRUE) {
            final ArmrObject matcher = itr.next();
            if(matcher instanceof ArmrHttpMethodMatcher) {
                httpMethods.add(((ArmrHttpMethodMatcher) matcher).getName().toString());
            } else if (matcher instanceof ArmrPatternMatcher) {
                result.add(getPredicate((ArmrPatternMatcher) matcher));
            } else {
                // Matchers of any other type add no predicate; only the self-test hook hears about
                // them.
                BuiltInSelfTest.HTTP_INPUT.failIfEnabled("matcher \"" + matcher + "\" unsupported");
            }
        }
 
        // With no method matchers, no "one of" predicate is added. This avoids a predicate with an
        // empty choice set.
        if (!httpMethods.isEmpty()) {
            result.add(Predicates.oneOf(httpMethods.toArray(new String[0])));
        }
        
        return result;
    }
}
