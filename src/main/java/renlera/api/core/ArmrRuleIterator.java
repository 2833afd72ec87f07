/*
 * Walks the rules of an app, using hasNext and then next.
 */
package renlera.api.core;

import renlera.api.ArmrBoolean;

public interface ArmrRuleIterator {
    ArmrBoolean hasNext();

    ArmrRule next();
}
