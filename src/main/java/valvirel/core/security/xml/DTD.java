package valvirel.core.security.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.utils.StringUtils;

/**
 * Parsed DOCTYPE declaration: name, internal or external source, internal subset text and the
 * entities declared there, with expanded reference counts and lengths for each entity.
 */
public final class DTD implements Externable {

    static final DTD EMPTY = new DTD();

    /**
     * Circular tracking is on for every DTD built through the public create path; the flag only
     * switches isCircular and the scan.
     */
    private static final boolean TRACK_CIRCULAR_REFS = true;
    private static final boolean IGNORE_CIRCULAR_REFS = false;

    private final String dtd;
    private final String name;
    private final Source source;
    private final String value;
    private final EntityReferenceStack entityReferenceStack;

    static DTD create(final String xml) {
        return create(xml, TRACK_CIRCULAR_REFS);
    }

    private static DTD create(final String xml, final boolean shouldPermitCircularRefs) {
        if (xml == null) {
            return EMPTY;
        }

        final String dtdStr = getDtd(xml);
        if (StringUtils.isBlank(dtdStr)) {
            return EMPTY;
        }

        return new DTD(dtdStr, shouldPermitCircularRefs);
    }

    private DTD() {
        dtd = XMLComponent.EMPTY_STRING;
        name = XMLComponent.EMPTY_STRING;
        source = Source.EMPTY;
        value = XMLComponent.EMPTY_STRING;
        entityReferenceStack = EntityReferenceStack.EMPTY;
    }

    /**
     * Order matters: value depends on name and source, and the entities are parsed from value.
     */
    private DTD(final String dtdFragment, final boolean shouldTrackCircularReferences) {
        dtd = dtdFragment.trim();
        name = name(dtd);
        source = Source.createDtdSource(dtd);
        value = value(name, source, dtd);
        entityReferenceStack = new EntityReferenceStack(entities(value), shouldTrackCircularReferences);
    }

    public List<Entity> getEntities() {
        return entityReferenceStack.getEntities();
    }

    public boolean isCircularEntity(final Entity entity) {
        return entityReferenceStack.isCircular(entity);
    }

    /**
     * Returns 0 for an entity not declared in this DTD.
     */
    public long getActualEntityReferenceCount(final Entity entity) {
        return entityReferenceStack.getActualEntityReferenceCount(entity.getName());
    }

    public long getActualEntityStringLength(final Entity entity) {
        return entityReferenceStack.getActualEntityValueLength(entity.getName());
    }

    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return "DTD";
    }

    @Override
    public Source getSource() {
        return source;
    }

    public String getValue() {
        return value;
    }

    public boolean isExternal() {
        return source.isExternal();
    }

    @Override
    public String toString() {
        return dtd;
    }

    // ------------------------------------- Static Helpers ----------------------------------------------------------

    private static String name(final String text) {
        // The name always directly follows the open DOCTYPE tag.
        if (!text.startsWith(XMLComponent.OPEN_DOCTYPE)) {
            return XMLComponent.EMPTY_STRING;
        }

        // With "<!DOCTYPE note [..." start points at 'n'. If no space follows the name, the name
        // ends at the close tag.
        final int start = XMLComponent.OPEN_DOCTYPE.length() + 1; // Include blank space after open DOCTYPE.
        int end = text.indexOf(XMLComponent.SPACE, start);
        if (end == XMLComponent.NOT_FOUND) {
            end = text.indexOf(XMLComponent.CLOSE_TAG, start);
        }

        return text.substring(start, end).trim();
    }

    private static String value(final String name, final Source src, final String text) {
        // With an internal subset the value is the text between the first '[' and the first ']';
        // otherwise it is whatever follows the name or the PUBLIC/SYSTEM keyword, up to the last
        // '>'.
        if (hasEntityDeclarations(text)) {
            final int start = text.indexOf(XMLComponent.OPEN_DEFINITION) + 1;
            final int end = text.indexOf(XMLComponent.CLOSE_DEFINITION);
            return text.substring(start, end).trim();
        }

        final int start;
        final int end = text.lastIndexOf(XMLComponent.CLOSE_TAG);
        if (src.isExternal()) {
            start = text.indexOf(src.getDomainName()) + src.getDomainName().length();
        } else {
            start = text.indexOf(name) + name.length();
        }

        return text.substring(start, end).trim();
    }

    private static boolean hasEntityDeclarations(final String text) {
        return text.contains(XMLComponent.OPEN_DEFINITION) && text.contains(XMLComponent.CLOSE_DEFINITION);
    }

    private static List<Entity> entities(final String dtdValue) {
        if (!dtdValue.contains(XMLComponent.OPEN_ENTITY)) {
            return Collections.emptyList();
        }

        final List<Entity> entities = new ArrayList<>();

        // Each entity spans from "<!ENTITY" to the next '>', so a '>' inside a quoted entity value
        // cuts the entity short. An entity with no '>' ends the scan; the parser reports it.
        int end = 0;
        int start = dtdValue.indexOf(XMLComponent.OPEN_ENTITY, end);
        while (start != XMLComponent.NOT_FOUND) {
            end = dtdValue.indexOf(XMLComponent.CLOSE_TAG, start) + 1;
            if (end == 0) {
                break;
            }

            final String entity = dtdValue.substring(start, end);
            entities.add(Entity.create(entity));

            start = dtdValue.indexOf(XMLComponent.OPEN_ENTITY, end);
        }

        return entities;
    }

    /**
     * Returns the DOCTYPE declaration including any internal subset, or an empty string when none
     * is present or it is too short to be closed.
     */
    static String getDtd(final String xml) {
        if (StringUtils.isBlank(xml)) {
            return XMLComponent.EMPTY_STRING;
        }

        final int start = xml.indexOf(XMLComponent.OPEN_DOCTYPE);
        if (start == XMLComponent.NOT_FOUND) {
            return XMLComponent.EMPTY_STRING;
        }

        // end is an absolute index into xml, advanced by the same amount that is cut from the
        // front of subStr, so both stay aligned.
        int end = start;
        String subStr = xml.substring(start);

        // Gather up any entity or element tags, up to one with no close tag.
        int tempEnd;
        while (XMLComponent.containsElementOrEntity(subStr)) {
            tempEnd = subStr.indexOf(XMLComponent.CLOSE_TAG) + 1;
            if (tempEnd == 0) {
                break;
            }
            end += tempEnd;
            subStr = subStr.substring(tempEnd);
        }

        // If the end tag of definition is present, then account for it before closing the DOCTYPE definition.
        // There should be at least one matching close definition element left.
        final int minimumValidDtdSuffix = (XMLComponent.CLOSE_TAG + XMLComponent.CLOSE_DEFINITION).length();
        if (subStr.length() < minimumValidDtdSuffix) {
            return XMLComponent.EMPTY_STRING;
        }

        // Filter out any line breaks to find the remaining DOCTYPE closing element.
        while (subStr.charAt(0) == '\n') {
            end += 1;
            subStr = subStr.substring(1);
        }

        // Should still be long enough for a close definition and a close tag.
        if (subStr.length() < minimumValidDtdSuffix) {
            return XMLComponent.EMPTY_STRING;
        }

        // Make sure any possible matching closing definition element is excluded.
        if (subStr.charAt(0) == XMLComponent.CLOSE_DEFINITION.charAt(0)) {
            end += 1;
            subStr = subStr.substring(1);
        }

        // Should be a minimum of 1 matching close tag left.
        if (subStr.length() < 1) {
            return XMLComponent.EMPTY_STRING;
        }

        // Filter out any line breaks.
        while (subStr.charAt(0) == '\n') {
            end += 1;
            subStr = subStr.substring(1);
        }

        // Find the index of the closing DOCTYPE tag and add that index to the end.
        end = end + subStr.indexOf(XMLComponent.CLOSE_TAG) + 1;

        return xml.substring(start, end).trim();
    }

    /**
     * Works out how far each entity expands. A reference to an entity declared later is expanded
     * when it is first met.
     */
    private static class EntityReferenceStack {

        static final EntityReferenceStack EMPTY = new EntityReferenceStack(new ArrayList<Entity>(), TRACK_CIRCULAR_REFS);

        private final Map<Entity, Long> entityReferenceCounts = new HashMap<>();
        private final Map<Entity, Long> entityValueExpansionSizes = new HashMap<>();
        private final boolean shouldTrackCircularReferences;
        private final Set<Entity> circularEntities = new HashSet<>();
        private final List<Entity> entities;

        private EntityReferenceStack(final List<Entity> entities, final boolean shouldTrackCircularReferences) {
            this.shouldTrackCircularReferences = shouldTrackCircularReferences;
            this.entities = entities;
            if (entities.isEmpty()) {
                return;
            }

            scanForCircularReference();

            // Circular entities are capped at Integer.MAX_VALUE instead of being expanded, which
            // avoids endless recursion.
            for (final Entity entity : entities) {
                if (isCircular(entity)) {
                    entityReferenceCounts.put(entity, (long) Integer.MAX_VALUE);
                    entityValueExpansionSizes.put(entity, (long) Integer.MAX_VALUE);
                    continue;
                }

                final long entityReferencedCount = expandEntityReferenceCount(entity);
                entityReferenceCounts.put(entity, entityReferencedCount);

                final long expandedValueLength = expandEntityValueLength(entity);
                entityValueExpansionSizes.put(entity, expandedValueLength);
            }
        }

        private List<Entity> getEntities() {
            return entities;
        }

        private boolean isCircular(final Entity entity) {
            if (!shouldTrackCircularReferences) {
                return false;
            }
            return circularEntities.contains(entity);
        }

        private long getActualEntityReferenceCount(final String entityName) {
            final Entity entity = forName(entityName);
            if (entity == null) {
                return 0;
            }

            final Long length = entityReferenceCounts.get(entity);
            return length == null ? 0 : length;
        }

        private long getActualEntityValueLength(final String entityName) {
            final Entity entity = forName(entityName);
            if (entity == null) {
                return 0;
            }

            final Long length = entityValueExpansionSizes.get(entity);
            return length == null ? 0 : length;
        }

        private Entity forName(final String entityName) {
            for (final Entity entity : entities) {
                if (entityName.equals(entity.getName())) {
                    return entity;
                }
            }
            return null;
        }

        /**
         * Example: a = "x", b = "&a;&a;&a;" gives b a count of 1*3 = 3. Any circular reference
         * pins the result at Integer.MAX_VALUE, but later references still add on top of that
         * value.
         */
        private long expandEntityReferenceCount(final Entity entity) {
            long actualRefCount = 0;

            final List<Reference> refs = entity.getReferences();
            if (refs.isEmpty()) {
                return 1; // Literal value of this entity.
            }

            for (final Reference ref : refs) {
                final Entity refEntity = forName(ref.getEntityName());
                if (refEntity == null) {
                    continue;
                }

                if (isCircular(refEntity)) {
                    actualRefCount = Integer.MAX_VALUE;
                    continue;
                }

                if (!entityReferenceCounts.containsKey(refEntity)) {
                    // Holds a cap while the entity is expanded, so a loop back to it ends there.
                    entityReferenceCounts.put(refEntity, (long) Integer.MAX_VALUE);
                    entityReferenceCounts.put(refEntity, expandEntityReferenceCount(refEntity));
                }
                actualRefCount += entityReferenceCounts.get(refEntity) * ref.getCount();
            }

            return actualRefCount;
        }

        /**
         * Starts from the entity's own text with reference tokens removed. Example: a = "ab" (2),
         * b = "&a;&a;c" gives 1 + 2*2 = 5.
         */
        private long expandEntityValueLength(final Entity entity) {
            long actualValueLength = entity.getFormattedValue().length();

            final List<Reference> refs = entity.getReferences();
            if (refs.isEmpty()) {
                return actualValueLength;
            }

            for (final Reference ref : refs) {
                final Entity refEntity = forName(ref.getEntityName());
                if (refEntity == null) {
                    continue;
                }

                if (isCircular(refEntity)) {
                    actualValueLength = Integer.MAX_VALUE;
                    continue;
                }

                if (!entityValueExpansionSizes.containsKey(refEntity)) {
                    // Holds a cap while the entity is expanded, so a loop back to it ends there.
                    entityValueExpansionSizes.put(refEntity, (long) Integer.MAX_VALUE);
                    entityValueExpansionSizes.put(refEntity, expandEntityValueLength(refEntity));
                }
                actualValueLength += entityValueExpansionSizes.get(refEntity) * ref.getCount();
            }

            return actualValueLength;
        }

        private void scanForCircularReference() {
            if (shouldTrackCircularReferences) {
                for (final Entity entity : entities) {
                    // Stops early once every entity is already marked as circular.
                    if (circularEntities.size() == entities.size()) {
                        return;
                    }

                    if (circularEntities.contains(entity)) {
                        continue;
                    }

                    final List<Reference> refs = entity.getReferences();
                    for (final Reference ref : refs) {
                        if (circularEntities.size() == entities.size()) {
                            break;
                        }

                        final Entity referenced = forName(ref.getEntityName());
                        // A reference to an entity already known to be circular makes the
                        // referencing entity circular too.
                        if (circularEntities.contains(referenced)) {
                            circularEntities.add(entity);
                        } else if (checkForCircularReference(entity, ref)) {
                            circularEntities.add(entity);
                            circularEntities.add(referenced);
                        }
                    }
                }
            }
        }

        /**
         * Follows only the first reference at each level, so a cycle reached through a later
         * reference is not found. Recursion ends at a self match, at a name that is not
         * declared, or at a name already visited.
         */
        private boolean checkForCircularReference(final Entity entity, final Reference reference) {
            return checkForCircularReference(entity, reference, new HashSet<String>());
        }

        private boolean checkForCircularReference(final Entity entity, final Reference reference,
                final Set<String> visited) {
            final String refEntityName = reference.getEntityName();
            final Entity referenced;
            if (entity.getName().equals(refEntityName)) {
                return true;
            } else if (!visited.add(refEntityName) || (referenced = forName(refEntityName)) == null) {
                return false;
            }

            // Only the first reference of the referenced entity is followed.
            for (final Reference ref : referenced.getReferences()) {
                return checkForCircularReference(entity, ref, visited);
            }
            return false;
        }
    }
}
