/*
 * Validates and parses URI path patterns that may carry an unescaped '*' wildcard at the start,
 * the end or both. A path must first be a bare path with no scheme, authority, query or fragment.
 * Its wildcard placement is then validated, classified into a UriWildcardLocation and stripped,
 * and backslash escapes are undone. StringEscapeUtils.isCharEscapedAtIndex decides whether a given
 * '*' is escaped.
 */
package valvirel.core.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class URIUtils {
    public static final char ARMR_WILDCARD_CHARACTER = '*';
    public static final String ARMR_WILDCARD = "" + ARMR_WILDCARD_CHARACTER;

    public static boolean isValidURIPath(String uriPath) {
        try {
            // The URI constructor throws URISyntaxException on malformed input, which is reported
            // as invalid rather than propagated.
            URI uri = new URI(uriPath);
            return isURIOnlyContextPath(uri);
        }
        catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean isURIOnlyContextPath(URI uri) {
        // getRawPath is null for opaque URIs, so those are rejected here.
        if (uri == null || uri.getRawPath() == null) {
            return false;
        }
        //Check if absolute resolved URI
        if (uri.getScheme() != null) {
            return false;
        }
        //Check for other components
        if (uri.getRawAuthority() != null) {
            return false;
        }
        if (uri.getRawFragment() != null) {
            return false;
        }
        if (uri.getRawQuery() != null) {
            return false;
        }
        return true;
    }

    public static boolean validateUriPathWildcards(String uriPath) {
        // Only an unescaped '*' at the first or last index is allowed: "*ab*" passes, while "a*b"
        // fails because index 1 is neither end.
        int wildcardIndex = uriPath.indexOf(ARMR_WILDCARD);
        int previousWildcardIndex = -1;
        while (wildcardIndex >= 0) {
            if (!StringEscapeUtils.isCharEscapedAtIndex(uriPath, wildcardIndex)) {
                if (wildcardIndex == 0) {
                    previousWildcardIndex = wildcardIndex;
                }
                else if (wildcardIndex == uriPath.length() - 1) {
                    // previousWildcardIndex is set only for a leading wildcard, so this rejects
                    // "**", where the trailing '*' sits at 1 = 0 + 1.
                    if (wildcardIndex == previousWildcardIndex + 1) {
                        return false; // wildcard directly follows another wildcard, invalid
                    }
                }
                else {
                    return false;
                }
            }
            wildcardIndex = uriPath.indexOf(ARMR_WILDCARD, wildcardIndex + 1);
        }
        return true;
    }

    public static UriWildcardLocation findWildcardLocation(String uriPath) {
        UriWildcardLocation result = UriWildcardLocation.NONE;
        // Escaped and mid-path wildcards are skipped here, so callers rely on
        // validateUriPathWildcards first; "*abc*" gives PREFIX at 0, then BOTH at 4.
        int wildcardIndex = uriPath.indexOf(ARMR_WILDCARD);
        while (wildcardIndex >= 0) {
            if (!StringEscapeUtils.isCharEscapedAtIndex(uriPath, wildcardIndex)) {
                if (wildcardIndex == 0) {
                    if (uriPath.length() == 1) {
                        return UriWildcardLocation.WILDCARD_ONLY;
                    }
                    else {
                        result = UriWildcardLocation.PREFIX;
                    }
                } else if (wildcardIndex == uriPath.length() - 1) {
                    result = result == UriWildcardLocation.PREFIX ? UriWildcardLocation.BOTH : UriWildcardLocation.SUFFIX;
                    break;
                }
            }
            wildcardIndex = uriPath.indexOf(ARMR_WILDCARD, wildcardIndex + 1);
        }
        return result;
    }

    /**
     * Expects the location findWildcardLocation returned for the same path; "*abc*" with BOTH
     * yields "abc".
     */
    public static String extractUriPathWithoutWildcards(String uriPath, UriWildcardLocation wildcardLocation) {
        String withoutWildcards = uriPath;
        switch (wildcardLocation) {
            case WILDCARD_ONLY:
                return "";
            case PREFIX:
                withoutWildcards = uriPath.substring(1);
                break;
            case SUFFIX:
                withoutWildcards = uriPath.substring(0, uriPath.length() - 1);
                break;
            case BOTH:
                withoutWildcards = uriPath.substring(1, uriPath.length() - 1);
                break;
            default:
                break;
        }
        // Unescaping runs after slicing, turning \* into * and then \\ into \, so "\*a" with NONE
        // yields "*a".
        return withoutWildcards.replace("\\" + ARMR_WILDCARD, ARMR_WILDCARD).replace("\\\\", "\\");
    }
}
