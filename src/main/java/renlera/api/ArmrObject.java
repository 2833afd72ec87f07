package renlera.api;

/**
 * Any value of the rule language: strings, constants, integers, booleans, lists, named values
 * and the rule parts built from them.
 */
public interface ArmrObject {
}
