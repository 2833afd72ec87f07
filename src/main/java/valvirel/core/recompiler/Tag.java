package valvirel.core.recompiler;

public final class Tag {
    /**
     * Internal slash form of this class name, as used in bytecode descriptors.
     */
    static final String SLASH_NAME = Tag.class.getName().replace('.', '/');

    /**
     * Tag instance can be associated to one or more objects and hold information attached to
     * the object at runtime.
     */
    public volatile Object reference;

    @Override
    public String toString() {
        return "Tag@" + Integer.toHexString(hashCode()) + "{" +
                "r=" + reference +
                '}';
    }

}
