/*
 * Compiles one URL pattern into a path matcher, choosing among four matcher classes by whether the
 * pattern contains '*' and whether it ends with '/'. Only the first '*' acts as a wildcard. The
 * text before it must be a literal prefix of the path. The text after it is placed so that its
 * first '/' lands on the first '/' found after the prefix, so the wildcard never spans a '/'.
 */
package valvirel.core.apip.armr.handler.filter;

/**
 * Extremely stripped down URL matcher
 * - no encoding/decoding
 * - no optimized regex representation
 *
 * Uses special-cased matchers depending on the shape of the pattern.
 */
final class UrlWildcardFilter {

    private static final class SimpleUrlPrefix implements ApiContextFilter {

        private final String prefix;

        SimpleUrlPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accepts(String requestPath) {
            // The pattern already ends with '/', so a plain prefix test stops at a segment
            // boundary.
            return requestPath != null && requestPath.startsWith(prefix);
        }
    }

    private static final class NoTrailingSlashUrlPrefix implements ApiContextFilter {

        private final String prefix;

        public NoTrailingSlashUrlPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accepts(String requestPath) {
            if (requestPath == null) {
                return false;
            }
            if (!requestPath.startsWith(prefix)) {
                return false;
            }

            // Keeps segment boundaries: prefix "/api" accepts "/api" and "/api/x" but not "/apix".
            return prefix.length() == requestPath.length() || requestPath.charAt(prefix.length()) == '/';
        }
    }

    private static final class TrailingSlashUrlPattern implements ApiContextFilter {

        private final String prefix;
        private final String suffix;
        /**
         * Position of the first '/' inside the suffix. It is at least 0 here, because a pattern
         * that has a '*' and ends with '/' gives a suffix ending in '/'.
         */
        private final int firstSuffixSlash;

        public TrailingSlashUrlPattern(String prefix, String suffix, int firstSuffixSlash) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.firstSuffixSlash = firstSuffixSlash;
        }

        @Override
        public boolean accepts(String requestPath) {
            if (requestPath == null) {
                return false;
            }
            if (requestPath.length() < prefix.length() + suffix.length()) {
                return false;
            }
            if (!requestPath.startsWith(prefix)) {
                return false;
            }
            // The search starts one character past the prefix and finds the '/' that closes the
            // wildcard segment. Whatever part of the suffix comes before its first '/' must end
            // exactly there.
            int nextSlash = requestPath.indexOf('/', prefix.length() + 1);
            if (nextSlash < prefix.length() + firstSuffixSlash) {
                return false;
            }
            return requestPath.regionMatches(nextSlash - firstSuffixSlash, suffix, 0, suffix.length());
        }
    }

    private static final class NoTrailingSlashUrlPattern implements ApiContextFilter {

        private final String prefix;
        private final String suffix;
        /**
         * Offset of the first '/' in the suffix, or the suffix length if it has none. In the
         * second case the suffix must end at the next '/' or at the end of the path.
         */
        private final int assumedFirstSlash;

        public NoTrailingSlashUrlPattern(String prefix, String suffix, int assumedFirstSlash) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.assumedFirstSlash = assumedFirstSlash;
        }

        @Override
        public boolean accepts(String requestPath) {
            if (requestPath == null) {
                return false;
            }
            if (requestPath.length() < prefix.length() + suffix.length()) {
                return false;
            }
            if (!requestPath.startsWith(prefix)) {
                return false;
            }
            int nextSlash = requestPath.indexOf('/', prefix.length() + 1);
            // With no further '/', the end of the path is the boundary the suffix is aligned to.
            int suffixAnchor = nextSlash < 0 ? requestPath.length() : nextSlash;
            if (suffixAnchor < prefix.length() + assumedFirstSlash) {
                return false;
            }
            if (!requestPath.regionMatches(suffixAnchor - assumedFirstSlash, suffix, 0, suffix.length())) {
                return false;
            }
            int matchEnd = suffixAnchor - assumedFirstSlash + suffix.length();
            return matchEnd == requestPath.length() || requestPath.charAt(matchEnd) == '/';
        }
    }

    static ApiContextFilter forUrlPattern(String urlPattern) {
        boolean hasTrailingSlash = urlPattern.endsWith("/");
        int wildcardIndex = urlPattern.indexOf('*');
        if (wildcardIndex < 0) {
            if (hasTrailingSlash) {
                return new SimpleUrlPrefix(urlPattern);
            }
            return new NoTrailingSlashUrlPrefix(urlPattern);
        }
        String prefix = urlPattern.substring(0, wildcardIndex);
        // Any later '*' stays in the suffix and is compared literally.
        String suffix = urlPattern.substring(wildcardIndex + 1);
        int suffixSlash = suffix.indexOf('/');
        if (hasTrailingSlash) {
            return new TrailingSlashUrlPattern(prefix, suffix, suffixSlash);
        }
        int suffixAnchor = suffixSlash >= 0 ? suffixSlash : suffix.length();
        return new NoTrailingSlashUrlPattern(prefix, suffix, suffixAnchor);
    }
}
