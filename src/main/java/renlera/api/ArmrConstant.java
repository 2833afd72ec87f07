package renlera.api;

/**
 * A keyword of the rule language, such as {@code any} or {@code same-origin}. toString() gives the
 * keyword itself.
 */
public interface ArmrConstant extends ArmrObject {
}
