package valvirel.core.utils;

public enum UriWildcardLocation {

    NONE,

    /**
     * Mostly used to determine for URI paths matching such UriWildcardLocation
     * that {@link UriPathWithWildcard#match(String)} will always return true.
     */
    WILDCARD_ONLY,
    PREFIX,
    SUFFIX,
    BOTH;

    /**
     * True for the two locations with no leading wildcard; WILDCARD_ONLY, PREFIX and BOTH return
     * false.
     */
    public boolean isNotPrefix() {
        return this == NONE || this == SUFFIX;
    }
}
