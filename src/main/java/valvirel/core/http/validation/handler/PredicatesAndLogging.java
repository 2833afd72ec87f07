/*
 * Pairs one rule's predicates with the log handler that records which predicate fired. It offers
 * three scans over the same list for the three handler actions. For allow actions, the first
 * predicate a value matches is logged, and the value then counts as allowed. For protect actions,
 * the first predicate it fails is logged, and the value then counts as denied. For detect actions,
 * every failed predicate is logged and no decision is returned.
 */
package valvirel.core.http.validation.handler;

import java.util.List;

import valvirel.core.http.validation.logging.LogHandler;
import valvirel.core.http.validation.predicate.Predicate;

public final class PredicatesAndLogging {
    private final List<Predicate<String>> predicates;
    private final LogHandler logAction;

    public PredicatesAndLogging(List<Predicate<String>> predicates, LogHandler logAction) {
        this.predicates = predicates;
        this.logAction = logAction;
    }
    
    /**
     * Stops at the first accepting predicate, so later predicates are neither checked nor logged.
     * An empty list returns false.
     */
    boolean matchesAnyPredicate(String value) {
        for (Predicate<String> predicate : predicates) {
            if (predicate.accepts(value)) {
                logAction.logEvent(predicate.getDescription(), value);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Stops at the first rejecting predicate. An empty list returns false, so an empty protect
     * entry never denies a value.
     */
    boolean mismatchesAnyPredicate(String value) {
        for (Predicate<String> predicate : predicates) {
            if (!predicate.accepts(value)) {
                logAction.logEvent(predicate.getDescription(), value);
                return true;
            }
        }
        return false;
    }

    void logAllMismatchedPredicates(String value) {
        for (Predicate<String> predicate : predicates) {
            if (!predicate.accepts(value)) {
                logAction.logEvent(predicate.getDescription(), value);
            }
        }
    }
}
