package valvirel.core.armr.filesystem;

/**
 * Supplies the path patterns a typed rule applies to.
 */
public interface PathPatternReader<T> {

    /**
     * Reads path patterns from given typed rule.
     *
     * @param rule typed object containing patterns
     * @return array of file path patterns
     */
    String[] getPathPatterns(T rule);
}
