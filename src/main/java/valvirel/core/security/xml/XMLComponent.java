/*
 * Holds the markup tokens and string helpers shared by the parsing classes, which all work through
 * plain indexOf and contains searches.
 */
package valvirel.core.security.xml;

import renlera.impl.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class XMLComponent {

    // Xml Components
    static final String OPEN_PROLOG = "<?";
    static final String OPEN_DOCTYPE = "<!DOCTYPE";
    static final String OPEN_DEFINITION = "[";
    static final String CLOSE_DEFINITION = "]";
    private static final String OPEN_ELEMENT = "<!ELEMENT";
    static final String OPEN_ENTITY = "<!ENTITY";
    static final String CLOSE_TAG = ">";
    static final String OPEN_INTERN_REF = "%";
    static final String OPEN_EXTERN_REF = "&";
    static final String CLOSE_REF = ";";
    static final char SINGLE_QUOTE_CHAR = '\'';
    static final char DOUBLE_QUOTE_CHAR = '"';
    static final String SPACE = " ";
    static final char SPACE_CHAR = ' ';
    static final String EXTERNAL_SYSTEM = "SYSTEM";
    static final String EXTERNAL_PUBLIC = "PUBLIC";
    static final String EMPTY_STRING = "";
    /**
     * The value String.indexOf returns when nothing matches. Many callers instead add 1 to an
     * indexOf result and test for 0.
     */
    static final int NOT_FOUND = -1;

    private XMLComponent() {}

    // ------------------------------------- Static Helpers ----------------------------------------------------------

    static List<Reference> getReferences(final String value) {
        if (!containsReference(value)) {
            return Collections.emptyList();
        }

        // Counts each distinct reference text, scanning first for '%' references and then for '&'
        // ones; each runs from its opener to the next ';'. For example, &a;x&a;%b; yields &a; with
        // count 2 and %b; with count 1, listed in HashMap order.
        final Map<String, Integer> refs = new HashMap<>();
        for (final String openRef : new String[] {OPEN_INTERN_REF, OPEN_EXTERN_REF}) {
            int end = 0;
            int start = value.indexOf(openRef, end);

            while (start != NOT_FOUND && value.length() >= start) {
                // end is just past the ';'. A value of 0 means no ';' remains, and the scan for
                // this opener ends.
                end = value.indexOf(CLOSE_REF, start) + 1;
                if (end == 0 || areInvalidIndexes(start, end)) {
                    break;
                }

                final String ref = value.substring(start, end);
                if (refs.containsKey(ref)) {
                    refs.put(ref, refs.get(ref) + 1);
                } else {
                    refs.put(ref, 1);
                }

                // The next search starts after the ';', so references never overlap.
                start = value.indexOf(openRef, end);
            }
        }

        if (refs.isEmpty()) {
            return Collections.emptyList();
        }

        final List<Reference> references = new ArrayList<>();
        for (final Map.Entry<String, Integer> entry : refs.entrySet()) {
            references.add(Reference.create(entry.getKey(), entry.getValue()));
        }

        return references;
    }

    /**
     * DTD and Body use this to decide whether more declarations remain to be skipped.
     */
    static boolean containsElementOrEntity(final String xml) {
        return xml.contains(OPEN_ELEMENT) || xml.contains(OPEN_ENTITY);
    }

    private static boolean containsReference(final String xml) {
        return (xml.contains(OPEN_INTERN_REF) || xml.contains(OPEN_EXTERN_REF)) && xml.contains(CLOSE_REF);
    }

    /**
     * Any negative index counts as invalid, not only NOT_FOUND.
     */
    static boolean isInvalidIndex(final int index) {
        return index <= NOT_FOUND;
    }

    private static boolean areInvalidIndexes(final int start, final int end) {
        return (isInvalidIndex(start) || isInvalidIndex(end)) && start > end;
    }

    static String removeExtraWhiteSpace(final String value) {
        // Replaces each run of whitespace, line breaks included, with a single space.
        return value.replaceAll("[\\t\\n\\r\\s]+", " ");
    }

    static String trimQuotes(String value) {
        if (value == null) {
            return EMPTY_STRING;
        }

        value = value.trim();

        // Null input and blank input both give the empty string.
        if (StringUtils.isBlank(value)) {
            return EMPTY_STRING;
        }

        // Strips one quote from each end where present, and the two kinds may be mixed. For
        // example, "x' gives x and 'x gives x.
        if ((value.startsWith("\"") || value.startsWith("'")) && (value.endsWith("\"") || value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);

        } else if (value.startsWith("\"") || value.startsWith("'")) {
            return value.substring(1);

        } else if (value.endsWith("\"") || value.endsWith("'")) {
            return value.substring(0, value.length() - 1);
        }

        return value;
    }
}
