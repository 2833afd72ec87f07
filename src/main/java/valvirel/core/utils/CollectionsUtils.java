package valvirel.core.utils;

import java.util.Collections;
import java.util.Iterator;

public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    /**
     * One shared iterator without elements, typed for the caller.
     */
    public static <E> Iterator<E> emptyIterator() {
        // The JDK returns one shared instance, and its remove throws IllegalStateException.
        return Collections.emptyIterator();
    }
}
