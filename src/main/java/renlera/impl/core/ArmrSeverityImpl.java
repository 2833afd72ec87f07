package renlera.impl.core;

import renlera.api.core.ArmrSeverity;

import java.util.Locale;

/**
 * A severity label or grade. Labels rank as the highest grade of their band (Low 3, Medium 6,
 * High 8, Very-High 10), and Unknown or unreadable text ranks below every grade. Like the action
 * types, severities compare from the most to the least severe.
 */
public final class ArmrSeverityImpl extends AbstractArmrObject implements ArmrSeverity {
    private static final String[] LABELS = { "low", "medium", "high", "very-high" };
    private static final int[] LABEL_GRADES = { 3, 6, 8, 10 };

    private final String severity;
    private final int grade;

    /**
     * @param severity the severity as written: a label such as "Very-High" or a grade from 0 to 10
     */
    public ArmrSeverityImpl(String severity) {
        super(severity);
        this.severity = severity;
        this.grade = toGrade(severity);
    }

    private static int toGrade(String severity) {
        // Locale.ROOT, so "Very-High" matches "very-high" under any locale. A null severity throws
        // NullPointerException.
        final String label = severity.toLowerCase(Locale.ROOT);
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i].equals(label)) return LABEL_GRADES[i];
        }
        try {
            // The cast truncates and then the value is clamped: "7.9" gives 7, "12" gives 10, "-3"
            // gives 0, and "NaN" gives 0.
            return Math.max(0, Math.min(10, (int) Float.parseFloat(severity)));
        }
        catch (NumberFormatException notANumber) {
            // -1 ranks below grade 0.
            return -1;
        }
    }

    @Override
    public int compareTo(ArmrSeverity other) {
        // The operands are reversed so higher grades sort first: High (8) against Low (3) compares
        // 3 to 8, which is negative.
        return Integer.compare(((ArmrSeverityImpl) other).grade, grade);
    }

    @Override
    public String toString() {
        return severity;
    }
}
