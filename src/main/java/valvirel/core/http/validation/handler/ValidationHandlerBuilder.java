/*
 * Sorts handler entries into detect, allow and protect lists by their action, then builds a
 * ValidationHandler from copies of those lists. The copies mean later addAction calls do not
 * change handlers that were already built.
 */
package valvirel.core.http.validation.handler;

import java.util.ArrayList;
import java.util.List;

public final class ValidationHandlerBuilder {
    private final List<PredicatesAndLogging> detectActions = new ArrayList<>();
    private final List<PredicatesAndLogging> allowActions = new ArrayList<>();
    private final List<PredicatesAndLogging> protectActions = new ArrayList<>();

    private void addDetectActions(PredicatesAndLogging detectAction) {
        detectActions.add(detectAction);
    }

    private void addAllowActions(PredicatesAndLogging allowAction) {
        allowActions.add(allowAction);
    }

    private void addProtectActions(PredicatesAndLogging protectAction) {
        protectActions.add(protectAction);
    }
    
    /**
     * Order within each list is kept, which sets the order checkAccess evaluates entries of the
     * same action.
     */
    public void addAction(ValidationAction action, PredicatesAndLogging actionDescription) {
        switch (action) {
        case DETECT:
            addDetectActions(actionDescription);
            break;
        case ALLOW:
            addAllowActions(actionDescription);
            break;
        case PROTECT:
            addProtectActions(actionDescription);
            break;
        }
    }
    
    public boolean isEmpty() {
        return detectActions.isEmpty() && allowActions.isEmpty() && protectActions.isEmpty();
    }

    public ValidationHandler createHandler() {
        return new ValidationHandler(
                new ArrayList<>(detectActions),
                new ArrayList<>(allowActions),
                new ArrayList<>(protectActions),
                null);

    }
    
    /**
     * The common handler is checked after this handler's own entries for each action. It must not
     * itself have a common handler, or the ValidationHandler constructor throws
     * IllegalArgumentException.
     */
    public ValidationHandler createHandler(ValidationHandler commonHandler) {
        return new ValidationHandler(
                new ArrayList<>(detectActions),
                new ArrayList<>(allowActions),
                new ArrayList<>(protectActions),
                commonHandler);
        
    }
}
