package renlera.java;

import renlera.core.Reference;

/**
 * A Java object held as a frame reference.
 */
public final class JavaReference implements Reference {
    /**
     * Held as given, with no copy. It may be null.
     */
    private final Object object;

    public JavaReference(Object object) {
        this.object = object;
    }

    public Object toObject() {
        return object;
    }
}
