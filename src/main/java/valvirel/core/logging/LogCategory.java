/*
 * Categories that VMLog filters on; fromNames turns configured names into a category set.
 */
package valvirel.core.logging;

import java.util.EnumSet;
import java.util.Set;

public enum LogCategory {
    ARMR,
    CLASS_LOADER_SUPPORT,
    CSRF_STP,
    DESERIAL,
    HTTP,
    IO,
    JMX,
    LOGGING,
    RECOMPILER,
    RULES_UPDATER_SERVICE,
    SERVLET,
    SQLI,
    TAINTING,
    XSS,
    XXE;

    final static EnumSet<LogCategory> ALL_CATEGORIES = EnumSet.allOf(LogCategory.class);

    /**
     * Null or empty input means every category. Names must match constant names exactly, so "sqli"
     * is dropped, and unknown names are skipped; input made only of unknown names yields an empty
     * set.
     */
    static Set<LogCategory> fromNames(final String... categories) {
        if (categories == null || categories.length == 0) {
            return ALL_CATEGORIES;
        }
        final EnumSet<LogCategory> result = EnumSet.noneOf(LogCategory.class);
        for (final String category : categories) {
            try {
                result.add(valueOf(category));
            } catch (IllegalArgumentException ignore) {
            }
        }
        return result;
    }
}
