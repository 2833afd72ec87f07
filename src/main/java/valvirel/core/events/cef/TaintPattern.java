package valvirel.core.events.cef;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

public class TaintPattern {
    private static final char NOT_TAINTED = '_';

    /**
     * Maps each taint source to one pattern character; any source not listed throws
     * IllegalArgumentException, so a newly added source must get its own case here.
     */
    static final char mapTaintSource(TaintSource source) {
        switch (source) {
            case BUILT_IN_SELF_TEST:
                return '?';

            case DATABASE:
                return 'D';

            case HTTP_COOKIE:
                return 'C';

            case HTTP_SERVLET:
                return 'H';

            case JAVA_DESERIALIZATION:
                return 'J';

            case XML_DESERIALIZATION:
                return 'X';

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Creates a pattern describing a set of taint data. Iterates over a set of {@code limit}
     * {@code TaintData} elements and produces an ASCII char for each element to be added to the
     * pattern:
     * <ul>
     *     <li>An element whose {@code source} is {@link TaintSource#JAVA_DESERIALIZATION} is
     *     mapped to a {@code 'J'}</li>
     *     <li>An element whose {@code source} is {@link TaintSource#XML_DESERIALIZATION} is
     *     mapped to a {@code 'X'}</li>
     *     <li>An element whose {@code source} is {@link TaintSource#HTTP_SERVLET} is mapped to a
     *     {@code 'H'}</li>
     *     <li>An element whose {@code source} is {@link TaintSource#HTTP_COOKIE} is mapped to a
     *     {@code 'C'}</li>
     *     <li>An element whose {@code source} is {@link TaintSource#DATABASE} is mapped to a
     *     {@code 'D'}</li>
     *     <li>An element whose {@code source} is {@link TaintSource#BUILT_IN_SELF_TEST} is mapped
     *     to a {@code '?'}</li>
     *     <li>If the element equals {@code null} is mapped to a {@code '_'} (underscore)</li>
     * </ul>
     * If a {@code null} reference is given instead of {@code taintData}, the method returns the
     * empty {@code String}.
     * If {@code taintData}'s length is less than {@code limit}, only its entire length will be
     * mapped to an equal length {@code String}.
     * @param taintData the {@code TaintData} set to be mapped
     * @param limit the maximum number of elements to be mapped to the pattern
     * @return the {@code String} pattern describing the elements of {@code taintData}
     */
    public static String map(TaintData[] taintData, int limit) {
        // Null and zero-length input both give the empty string, so an array holding only nulls is
        // the only way to get a pattern made entirely of underscores.
        if (taintData == null || taintData.length == 0) {
            return "";
        }

        // The limit is capped at the array length, so a three-element array with limit 10 yields
        // three characters. A negative limit makes the array allocation throw
        // NegativeArraySizeException.
        limit = Math.min(limit, taintData.length);
        char[] result = new char[limit];

        for (int index = 0; index < limit; ++index) {
            TaintData td = taintData[index];
            // A null slot still takes up one position, so each index in the pattern matches the
            // same index in the array.
            if (td == null) {
                result[index] = NOT_TAINTED;

            } else {
                result[index] = mapTaintSource(td.source);
            }
        }

        return new String(result);
    }
}
