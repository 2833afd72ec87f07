package valvirel.core.http.validation.handler;

import java.util.List;

/**
 * Evaluates detect, then allow, then protect actions for a value, first its own and then those of
 * an optional common handler.
 */
public final class ValidationHandler {
    private static final boolean DENY = false;
    private static final boolean ALLOW = true;
    private final List<PredicatesAndLogging> detectActions;
    private final List<PredicatesAndLogging> allowActions;
    private final List<PredicatesAndLogging> protectActions;
    private final ValidationHandler commonHandlers;

    ValidationHandler(List<PredicatesAndLogging> detectActions,
            List<PredicatesAndLogging> allowActions,
            List<PredicatesAndLogging> protectActions,
            ValidationHandler commonHandlers) {
        // Common handlers may be nested only one level deep, so the check never recurses further.
        if (commonHandlers == null || commonHandlers.commonHandlers == null) {
            this.detectActions = detectActions;
            this.allowActions = allowActions;
            this.protectActions = protectActions;
            this.commonHandlers = commonHandlers;
        } else {
            throw new IllegalArgumentException("Common handlers must have no own common handlers set");
        }
    }

    /**
     * Evaluate associated rules for provided value
     * @param value provided value
     * @return true if the value is allowed, false if it is denied
     */
    public boolean checkAccess(String value) {
        for (PredicatesAndLogging detectAction : detectActions) {
            // Log all mismatches in detect mode
            detectAction.logAllMismatchedPredicates(value);
        }
        if (commonHandlers != null)
            for (PredicatesAndLogging detectAction : commonHandlers.detectActions)
                // Log all mismatches of common handlers
                detectAction.logAllMismatchedPredicates(value);
        
        // All detect logging happens before this point, so it runs even when allow or protect
        // decides early.
        for (PredicatesAndLogging allowAction : allowActions) {
            // Allow if there is a matching action
            if (allowAction.matchesAnyPredicate(value))
                return ALLOW;
        }
        if (commonHandlers != null)
            for (PredicatesAndLogging allowAction : commonHandlers.allowActions) {
                // Same as per rule
                if (allowAction.matchesAnyPredicate(value))
                    return ALLOW;
            }

        // Protect rules are reached only if no allow rule matched, so an allow match overrides any
        // protect mismatch.
        for (PredicatesAndLogging protectAction : protectActions) {
            // Deny if there is a mismatch in protect action
            if (protectAction.mismatchesAnyPredicate(value))
                return DENY;
        }
        if (commonHandlers != null)
            for (PredicatesAndLogging allowAction : commonHandlers.protectActions) {
                // Same as per rule
                if (allowAction.mismatchesAnyPredicate(value))
                    return DENY;
            }

        // If no rules are violated, allow
        return ALLOW;
    }
    
}
