package valvirel.core.utils;

/**
 * This class provides utility methods dealing with domain names.
 */
public final class DomainNameUtils {

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final char[] DOMAIN_NAME_TERMINATORS = {'?', '/', ':'};

    /**
     * Checks if the url is located on the specified domain.
     *
     * @param url    the url to check
     * @param domain the domain to be checked against
     * @return true if the url is located on the domain,
     * false otherwise
     */
    public static boolean isUrlInDomain(final String url, final String domain) {

        // A url shorter than the domain can never contain it, so this early exit also keeps the
        // index arithmetic below from going negative.
        if (url.length() < domain.length()) {
            return false;
        }

        // skip the http and https prefixes
        int first = 0;
        if (url.regionMatches(true, 0, HTTP, 0, HTTP.length())) {
            first = HTTP.length();
        }
        else if (url.regionMatches(true, 0, HTTPS, 0, HTTPS.length())) {
            first = HTTPS.length();
        }

        // search the position of the '?', '/', and
        // ':' (which indicates the port number) that
        // terminates the domain name
        int last = domainLastCharacterIndex(url, first);

        // check if the domain name is the exact
        // domain name or a subdomain thereof
        int firstDomainCharacterInUrl = last - domain.length() + 1;
        if (firstDomainCharacterInUrl < first) {
            return false;
        }
        else {
            // The character just before the matched domain must be a dot, so "badexample.com" does
            // not count as inside "example.com"; when the domain starts right after the scheme
            // there is no such character to check.
            final int subdomainDotIndex = firstDomainCharacterInUrl - 1;
            if (subdomainDotIndex >= first &&
                url.charAt(subdomainDotIndex) != '.') {
                return false;
            }
        }

        // validate the domain
        return url.regionMatches(true, firstDomainCharacterInUrl, domain, 0, domain.length());
    }

    /**
     * Returns the index of the last character that
     * is part of the domain name.
     *
     * @param url  the url to work with
     * @param from the index from where to start searching
     * @return the index of the last character that
     * is part of the domain name
     */
    private static int domainLastCharacterIndex(final String url, final int from) {
        int lastCharacter = url.length() - 1;
        for (char domainNameTerminator : DOMAIN_NAME_TERMINATORS) {
            final int terminatorIndex = url.indexOf(domainNameTerminator, from);
            // A terminator at index 0 is ignored, and only a terminator earlier than the current
            // end can shorten the host, so the nearest of '?', '/' and ':' wins.
            if (terminatorIndex > 0 && terminatorIndex <= lastCharacter) {
                lastCharacter = terminatorIndex - 1;
            }
        }
        return lastCharacter;
    }
}
