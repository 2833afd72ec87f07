package valvirel.core.events.cef;

public enum CefSeverity {
    UNKNOWN("Unknown"),
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    VERY_HIGH("Very-High");

    /**
     * We index 0-10 for severity grade, so will precompute each severity enumeration by grade.
     *
     * This makes the `fromInt` a constant time operation.
     */
    private final static CefSeverity[] SEVERITIES_0_TO_10 = { LOW, LOW, LOW, LOW, MEDIUM, MEDIUM, MEDIUM, HIGH, HIGH, VERY_HIGH, VERY_HIGH };

    private final static CefSeverity[] CACHED_VALULES = values();

    /**
     * Take a grade from 0-10 and return the corresponding severity
     */
    public static CefSeverity fromInt(int severityGrade) {
        // The grade is clamped so out-of-range values cannot overflow the array. For example, -3
        // gives LOW and 42 gives VERY_HIGH.
        severityGrade = Math.max(0, Math.min(10, severityGrade));
        return SEVERITIES_0_TO_10[severityGrade];
    }

    public static CefSeverity fromString(String value) {
        if (value != null) {
            for (CefSeverity severity : CACHED_VALULES) {
                // Labels match case-insensitively, so "very-high" matches VERY_HIGH.
                if (severity.label.equalsIgnoreCase(value)) {
                    return severity;
                }
            }

            try {
                // Try to parse the label as a number (trimming off any decimal points)
                int severityGrade = (int) Float.parseFloat(value);
                return fromInt(severityGrade);
            } catch (Exception e) {
                // Couldn't parse as a number, return UNKNOWN severity
            }
        }

        return UNKNOWN;
    }

    private final String label;

    private CefSeverity(String value) {
        this.label = value;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
