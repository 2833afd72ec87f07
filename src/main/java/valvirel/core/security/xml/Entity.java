/*
 * Parses one <!ENTITY ...> declaration into its name, source, raw value, the references inside
 * that value, and a formatted value. The constructor runs these steps in order because each one
 * needs the earlier ones: the value is located after the name or the external keyword, the
 * references come from the value, and the formatted value needs both. create maps a blank fragment
 * to the shared EMPTY instance, whose fields are all empty.
 */
package valvirel.core.security.xml;

import java.util.Collections;
import java.util.List;

import valvirel.core.utils.StringUtils;

public final class Entity implements Externable {

    private static final Entity EMPTY = new Entity();

    private final String entity;
    private final String name;
    private final Source source;
    private final String value;
    private final List<Reference> references;
    private final String formattedValue;

    static Entity create(final String entity) {
        if (StringUtils.isBlank(entity)) {
            return EMPTY;
        }

        return new Entity(entity.trim());
    }

    private Entity() {
        entity = XMLComponent.EMPTY_STRING;
        name = XMLComponent.EMPTY_STRING;
        source = Source.EMPTY;
        value = XMLComponent.EMPTY_STRING;
        references = Collections.emptyList();
        formattedValue = XMLComponent.EMPTY_STRING;
    }

    private Entity(final String entityFragment) {
        entity = entityFragment.trim();
        // Any run of whitespace separates the parts of the declaration, as it does for a parser.
        name = name(entity.replaceAll("\\s+", XMLComponent.SPACE));
        source = Source.createEntitySource(entity);
        value = value(name, source, entity);
        references = XMLComponent.getReferences(value);
        formattedValue = formattedValue(value, references);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return "ENTITY";
    }

    @Override
    public Source getSource() {
        return source;
    }

    String getValue() {
        return value;
    }

    public List<Reference> getReferences() {
        return references;
    }

    String getFormattedValue() {
        return formattedValue;
    }

    public boolean isExternal() {
        return source.isExternal();
    }

    @Override
    public String toString() {
        return entity;
    }

    // ------------------------------------- Static Helpers ----------------------------------------------------------

    private static String name(final String text) {
        // The name either directly follows the open ENTITY tag, or follows the '%' and single space of a parameter entity.
        if (!text.startsWith(XMLComponent.OPEN_ENTITY)) {
            return XMLComponent.EMPTY_STRING;
        } else {
            // For <!ENTITY foo ...> start points at 'f'. For <!ENTITY % foo ...> the '%' and its
            // following space are skipped as well.
            int start = XMLComponent.OPEN_ENTITY.length() + 1; // Include blank space after open ENTITY.
            if (XMLComponent.OPEN_INTERN_REF.charAt(0) == text.charAt(start) && XMLComponent.SPACE_CHAR == text.charAt(start + 1)) {
                start += 2; // Include blank space after OPEN_REF.
            }

            // The name ends at the next space, which is a single space because the caller
            // collapsed every whitespace run.
            final int end = text.indexOf(XMLComponent.SPACE, start);

            return text.substring(start, end).trim();
        }
    }

    /**
     * Takes the trimmed text between the name (or, for an external entity, its SYSTEM or PUBLIC
     * keyword) and the last '>'. For <!ENTITY a "x"> this is "x" with its quotes still on.
     */
    private static String value(final String name, final Source src, final String text) {
        final int start;
        final int end = text.lastIndexOf(XMLComponent.CLOSE_TAG);

        if (src.isExternal()) {
            start = text.indexOf(src.getDomainName()) + src.getDomainName().length();
        } else {
            start = text.indexOf(name) + name.length();
        }

        return text.substring(start, end).trim();
    }

    /**
     * Strips each reference's text out of the value, then trims and drops surrounding quotes, so
     * "a&b;c" becomes ac. DTD uses this length as the entity's own literal size when it adds up
     * expansions.
     */
    private static String formattedValue(String value, final List<Reference> refs) {
        if (!refs.isEmpty()) {
            for (final Reference ref : refs) {
                value = value.replaceAll(ref.getName(), XMLComponent.EMPTY_STRING);
            }
        }

        return XMLComponent.trimQuotes(value);
    }
}
