package renlera.impl.interpreter;

import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

/**
 * Lookups inside values: named values in lists, and the first string or integer in a value.
 */
public final class ArmrInterpreterUtils {
    private ArmrInterpreterUtils() {}

    /**
     * @return the value of the first ArmrNamedValue in list with the given name, or null
     */
    public static ArmrObject findArmrNamedValue(ArmrConstant name, ArmrList list) {
        // hasNext returns an ArmrBoolean, so it has to be converted before Java can test it.
        for (final ArmrObjectIterator it = list.getObjectIterator(); ArmrPrimitives.toJavaBoolean(it.hasNext());) {
            final ArmrObject item = it.next();
            // Items that are not named values are skipped. With duplicate names the first in list
            // order wins.
            if ((item instanceof ArmrNamedValue) && name.equals(((ArmrNamedValue) item).getName())) {
                return ((ArmrNamedValue) item).getArmrObject();
            }
        }
        // Also returned for an empty list.
        return null;
    }

    /**
     * @return value itself when it is a string, else the first string found depth first in a list
     *         or in the value of a named value; null when there is none
     */
    public static ArmrString findFirstArmrString(ArmrObject value) {
        return findFirst(ArmrString.class, value);
    }

    /**
     * Like findFirstArmrString, for integers.
     */
    public static ArmrInteger findFirstArmrInteger(ArmrObject value) {
        return findFirst(ArmrInteger.class, value);
    }

    /**
     * Checks run in this order, so a value of the wanted type is returned at once. A named value
     * is searched by its value only, never its name. Example: [a: [1, "x"], "y"] gives "x" for
     * strings and 1 for integers.
     */
    private static <T extends ArmrObject> T findFirst(Class<T> type, ArmrObject value) {
        if (type.isInstance(value)) return type.cast(value);
        if (value instanceof ArmrNamedValue) return findFirst(type, ((ArmrNamedValue) value).getArmrObject());
        if (value instanceof ArmrList) {
            for (final ArmrObjectIterator it = ((ArmrList) value).getObjectIterator(); ArmrPrimitives.toJavaBoolean(it.hasNext());) {
                final T found = findFirst(type, it.next());
                if (found != null) return found;
            }
        }
        // Reached for null, for other types, and for lists with no match at any depth.
        return null;
    }
}
