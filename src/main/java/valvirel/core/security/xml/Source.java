/*
 * Classifies where a DTD or entity gets its content and extracts the quoted identifier that
 * follows the keyword. Blank text maps to EMPTY, and text with neither SYSTEM nor PUBLIC maps to
 * the shared INTERNAL instance. Otherwise whitespace runs are collapsed and PUBLIC is checked
 * before SYSTEM. For a DTD the internal subset is cut off first and a quoted formal public
 * identifier is skipped, while for an entity the first quoted string is taken. DTD and Entity use
 * the domain's keyword name to find where their value starts.
 */
package valvirel.core.security.xml;

import renlera.impl.utils.StringUtils;

public class Source {

    static final Source EMPTY = new Source(Domain.UNKNOWN, XMLComponent.EMPTY_STRING);
    private static final Source INTERNAL = new Source(Domain.INTERNAL, XMLComponent.EMPTY_STRING);
    /**
     * Starts that mark a quoted string as a formal public identifier rather than a URI.
     */
    private static final String[] FORMAL_PUBLIC_IDENTIFIER_PREFIXES = {"ISO", "-//", "+//"};

    final Domain domain;
    private final String uri;

    public static Source createDtdSource(String value) {
        if (value == null || StringUtils.isBlank(value)) {
            return EMPTY;

        } else if (!value.contains(XMLComponent.EXTERNAL_PUBLIC) && !value.contains(XMLComponent.EXTERNAL_SYSTEM)) {
            // The keywords are searched for anywhere in the text, including inside quoted values.
            return INTERNAL;
        }

        value = XMLComponent.removeExtraWhiteSpace(value);
        return getDtdSource(value);
    }

    static Source createEntitySource(String value) {
        if (value == null || StringUtils.isBlank(value)) {
            return EMPTY;

        } else if (!value.contains(XMLComponent.EXTERNAL_PUBLIC) && !value.contains(XMLComponent.EXTERNAL_SYSTEM)) {
            return INTERNAL;
        }

        value = XMLComponent.removeExtraWhiteSpace(value);
        return getEntitySource(value);
    }

    protected Source(final Domain domain, final String uri) {
        this.domain = domain;
        this.uri = uri;
    }

    public boolean isExternal() {
        return domain.isExternal;
    }

    public String getDomainName() {
        return domain.name;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Joins keyword and URI with one space, e.g. SYSTEM a.dtd. For the internal and unknown
     * domains the result is a single space.
     */
    public String getFullSource() {
        return domain.name + XMLComponent.SPACE + uri;
    }

    @Override
    public String toString() {
        return "Source{" + "domain=" + domain + ", uri=" + uri + '}';
    }

    // ------------------------------------- Static Helpers ----------------------------------------------------------

    private static Source getDtdSource(String value) {
        // Any internal definition should be removed.
        if (value.contains(XMLComponent.OPEN_DEFINITION)) {
            // Keeps only the text before '[', so keywords or quotes inside the internal subset are
            // never scanned.
            value = value.substring(0, value.indexOf(XMLComponent.OPEN_DEFINITION));
        }
        int index = value.indexOf(XMLComponent.EXTERNAL_PUBLIC);
        if (index > -1) {
            return new Source(Domain.PUBLIC, getDtdSourceUri(value, index + XMLComponent.EXTERNAL_PUBLIC.length()));
        }

        index = value.indexOf(XMLComponent.EXTERNAL_SYSTEM);
        if (index > -1) {
            return new Source(Domain.SYSTEM, getDtdSourceUri(value, index + XMLComponent.EXTERNAL_SYSTEM.length()));
        }

        return INTERNAL;
    }

    private static Source getEntitySource(String value) {

        int index = value.indexOf(XMLComponent.EXTERNAL_PUBLIC);
        if (index > -1) {
            return new Source(Domain.PUBLIC, getEntitySourceUri(value, index + XMLComponent.EXTERNAL_PUBLIC.length()));
        }

        index = value.indexOf(XMLComponent.EXTERNAL_SYSTEM);
        if (index > -1) {
            return new Source(Domain.SYSTEM, getEntitySourceUri(value, index + XMLComponent.EXTERNAL_SYSTEM.length()));
        }

        return INTERNAL;
    }

    /**
     * Returns the index just past the quote that closes a formal public identifier beginning with
     * "ISO", "-//" or "+//", or NOT_FOUND. A delimiter that is not found also gives NOT_FOUND.
     */
    private static int indexAfterFormalPublicIndentifier(final String value, final int index, final char delimiter) {
        for (final String fpiPrefix : FORMAL_PUBLIC_IDENTIFIER_PREFIXES) {
            // Prefixes are tried in array order, and the first one found anywhere after index
            // decides the result.
            int prefixIndex = value.indexOf(fpiPrefix, index);
            if (prefixIndex > -1) {
                int closeIndex = value.indexOf(delimiter, prefixIndex + fpiPrefix.length());
                return closeIndex > -1 ? closeIndex + 1 : XMLComponent.NOT_FOUND;
            }
        }
        return XMLComponent.NOT_FOUND;
    }

    private static String getDtdSourceUri(final String value, int start) {
        int end = XMLComponent.NOT_FOUND;

        // Example: for PUBLIC "-//X//DTD" "a.dtd", the first '"' finds the prefix and i jumps past
        // its closing quote. The loop's i++ then lands on the next '"', which has no prefix after
        // it, so the URI is a.dtd.
        for (int i = start; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == XMLComponent.SINGLE_QUOTE_CHAR) {
                // A quoted formal public identifier is skipped so that the quoted string after it
                // is taken as the URI. A missing closing quote gives NOT_FOUND.
                int skipToIndex = indexAfterFormalPublicIndentifier(value, i, XMLComponent.SINGLE_QUOTE_CHAR);
                if (skipToIndex <= XMLComponent.NOT_FOUND) {
                    start = i + 1;
                    end = value.indexOf(XMLComponent.SINGLE_QUOTE_CHAR, start);
                    break;
                } else {
                    i = skipToIndex;
                }
            } else if (c == XMLComponent.DOUBLE_QUOTE_CHAR) {
                final int skipToIndex = indexAfterFormalPublicIndentifier(value, i, XMLComponent.DOUBLE_QUOTE_CHAR);
                if (skipToIndex <= XMLComponent.NOT_FOUND) {
                    start = i + 1;
                    end = value.indexOf(XMLComponent.DOUBLE_QUOTE_CHAR, start);
                    break;
                } else {
                    i = skipToIndex;
                }
            }
        }

        // With no quote found, or no closing quote, end stays invalid and the URI is empty.
        return XMLComponent.isInvalidIndex(end) ? XMLComponent.EMPTY_STRING : value.substring(start, end);
    }

    /**
     * Takes the first quoted string after the keyword, in single or double quotes, without
     * skipping public identifiers. For PUBLIC "-//X" "a.ent" this gives -//X.
     */
    private static String getEntitySourceUri(final String value, int start) {
        int end = XMLComponent.NOT_FOUND;

        for (int i = start; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == XMLComponent.SINGLE_QUOTE_CHAR) {
                start = i + 1;
                end = value.indexOf(XMLComponent.SINGLE_QUOTE_CHAR, start);
                break;
            } else if (c == XMLComponent.DOUBLE_QUOTE_CHAR) {
                start = i + 1;
                end = value.indexOf(XMLComponent.DOUBLE_QUOTE_CHAR, start);
                break;
            }
        }

        return XMLComponent.isInvalidIndex(end) ? XMLComponent.EMPTY_STRING : value.substring(start, end);
    }

    // ------------------------------------- Inner Class -------------------------------------------------------------

    public enum Domain {
        /**
         * UNKNOWN marks blank input and INTERNAL marks text with no keyword. SYSTEM and PUBLIC are
         * external, and each carries its keyword as its name.
         */
        UNKNOWN(false, XMLComponent.EMPTY_STRING),
        INTERNAL(false, XMLComponent.EMPTY_STRING),
        SYSTEM(true, XMLComponent.EXTERNAL_SYSTEM),
        PUBLIC(true, XMLComponent.EXTERNAL_PUBLIC);

        private final boolean isExternal;
        private final String name;

        Domain(final boolean isExternal, final String name) {
            this.isExternal = isExternal;
            this.name = name;
        }
    }
}
