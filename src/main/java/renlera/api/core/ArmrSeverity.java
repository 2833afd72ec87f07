package renlera.api.core;

import renlera.api.ArmrObject;

/**
 * The severity of an action: a label (Unknown, Low, Medium, High, Very-High) or a grade from 0 to
 * 10. toString() gives it as written; compareTo orders by seriousness.
 */
public interface ArmrSeverity extends ArmrObject, Comparable<ArmrSeverity> {
}
