package valvirel.core.patch.cg.constpool;

/**
 * Member name plus its descriptor, compared by value so references to the same member are equal
 * whichever pool entries they came from.
 */
public final class NameAndType {
    private final String name;
    private final String type;

    public NameAndType(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * The type is a field or method descriptor, so this is the same value as getType().
     */
    public String getDescriptor() {
        return type;
    }

    @Override
    public int hashCode() {
        // Name and type must be non-null, because hashCode and equals dereference both. hashCode
        // uses the same two fields as equals.
        return 31 * name.hashCode() + type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NameAndType)) {
            return false;
        }

        final var other = (NameAndType) obj;
        return name.equals(other.name) && type.equals(other.type);
    }
}
