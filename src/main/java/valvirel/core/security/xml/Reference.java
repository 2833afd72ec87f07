/*
 * Holds one distinct reference string found in a value, such as &foo; or %foo;, together with how
 * often it occurred and the name between its delimiters. create returns the shared EMPTY instance
 * for a null or blank name or a zero count. Equality and hashing use only the full reference text,
 * so &foo; and %foo; are different references even though both name foo.
 */
package valvirel.core.security.xml;

import valvirel.core.utils.StringUtils;

public final class Reference {

    private static final Reference EMPTY = new Reference("", 0);

    private final String name;
    private final String entityName;
    private final int count;

    static Reference create(final String name, final int count) {
        if (name == null || count == 0 || StringUtils.isBlank(name)) {
            return EMPTY;
        }

        return new Reference(name.trim(), count);
    }

    private Reference(final String name, final int count) {
        this.name = name;
        entityName = entityName(name);
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getEntityName() {
        return entityName;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "Reference{" + "name='" + name + '\'' + ", entityName='" + entityName + '\'' + ", count=" + count + '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Reference that = (Reference) o;

        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    // ------------------------------------- Static Helpers ----------------------------------------------------------

    private static String entityName(final String name) {
        return stripRefTokens(name);
    }

    /**
     * Drops a leading '%' or '&' and the trailing ';' only when both are present, so %foo; gives
     * foo. Any other string is returned unchanged.
     */
    private static String stripRefTokens(final String ref) {
        if (ref.startsWith(XMLComponent.OPEN_INTERN_REF) && ref.endsWith(XMLComponent.CLOSE_REF)) {
            return ref.substring(1, ref.length() - 1);
        } else if (ref.startsWith(XMLComponent.OPEN_EXTERN_REF) && ref.endsWith(XMLComponent.CLOSE_REF)) {
            return ref.substring(1, ref.length() - 1);
        } else {
            return ref;
        }
    }
}
