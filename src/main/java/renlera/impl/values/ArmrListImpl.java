/*
 * Keeps an ordered, fixed array of rule values and answers size, emptiness, membership and
 * iteration with rule language integers and booleans. Equality, hash code and text all follow the
 * array element by element.
 */
package renlera.impl.values;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;

/**
 * Lists are equal when they hold equal values in the same order.
 */
public final class ArmrListImpl implements ArmrList {
    private final ArmrObject[] items;

    /**
     * @param items the values of the list, in order; the array is copied
     */
    public ArmrListImpl(ArmrObject... items) {
        // Cloning keeps later changes to the caller's array out of the list; a null array fails
        // here with NullPointerException.
        this.items = items.clone();
    }

    @Override
    public ArmrInteger size() {
        return ArmrPrimitives.newArmrInteger(items.length);
    }

    @Override
    public ArmrObjectIterator getObjectIterator() {
        return new ArmrObjectIterator() {
            // Each iterator has its own cursor starting at 0, so separate iterators over one list
            // do not disturb each other.
            private int next;

            @Override
            public ArmrBoolean hasNext() {
                return ArmrPrimitives.toArmrBoolean(next < items.length);
            }

            /**
             * Past the end the iterator keeps returning null.
             */
            @Override
            public ArmrObject next() {
                return (next < items.length) ? items[next++] : null;
            }
        };
    }

    @Override
    public ArmrBoolean isEmpty() {
        return ArmrPrimitives.toArmrBoolean(items.length == 0);
    }

    @Override
    public ArmrBoolean contains(ArmrObject object) {
        // Membership uses equals on each item, and a null argument matches a null item.
        return ArmrPrimitives.toArmrBoolean(Arrays.asList(items).contains(object));
    }

    @Override
    public boolean equals(Object other) {
        // Only another ArmrListImpl can be equal, and order counts: [a, b] and [b, a] differ.
        return (other instanceof ArmrListImpl) && Arrays.equals(items, ((ArmrListImpl) other).items);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(items);
    }

    @Override
    public String toString() {
        return Arrays.toString(items);
    }
}
