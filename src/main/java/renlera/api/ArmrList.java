package renlera.api;

import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

/**
 * An ordered, immutable list of values. Two lists are equal when they hold equal values in the
 * same order.
 */
public interface ArmrList extends ArmrObject {
    /**
     * One shared list with no values. Immutability lets every caller use it.
     */
    ArmrList EMPTY = ArmrPrimitives.newArmrList();

    /**
     * The count comes as an ArmrInteger, not an int.
     */
    ArmrInteger size();

    ArmrObjectIterator getObjectIterator();

    ArmrBoolean isEmpty();

    /**
     * Compares by value, so a new string or constant with the same text is found.
     */
    ArmrBoolean contains(ArmrObject object);
}
