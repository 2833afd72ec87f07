package valvirel.core.utils;

/**
 * A configured URI path, stored without its wildcards, together with where the wildcards stood.
 * Two instances are equal when path and location are.
 */
public final class UriPathWithWildcard {

    private final String path;
    private final UriWildcardLocation wildcardLocation;

    public UriPathWithWildcard(String configuredPath, UriWildcardLocation wildcardLocation) {
        this.path = ObjectsUtils.requireNonNull(configuredPath);
        this.wildcardLocation = ObjectsUtils.requireNonNull(wildcardLocation);
    }

    /**
     * A leading wildcard ("*abc") matches URIs ending with the path, a trailing one ("abc*") URIs
     * starting with it, and both ("*abc*") URIs containing it. Without a wildcard the URI must
     * equal the path. A null URI never matches.
     */
    public boolean match(String requestUri) {
        if (requestUri == null) {
            return false;
        }
        switch (wildcardLocation) {
            case WILDCARD_ONLY:
                return true;
            case PREFIX:
                return requestUri.endsWith(path);
            case SUFFIX:
                return requestUri.startsWith(path);
            case BOTH:
                return requestUri.contains(path);
            default:
                return requestUri.equals(path);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UriPathWithWildcard)) {
            return false;
        }
        UriPathWithWildcard otherPath = (UriPathWithWildcard) other;
        return wildcardLocation == otherPath.wildcardLocation && path.equals(otherPath.path);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(path, wildcardLocation);
    }
}
