package renlera.api.core;

/**
 * A rule that allows, detects or protects through its action.
 */
public interface ArmrActionableRule extends ArmrRule {
    /**
     * The action's type is PROTECT, DETECT or ALLOW. The lowest one takes precedence.
     */
    ArmrAction getAction();
}
