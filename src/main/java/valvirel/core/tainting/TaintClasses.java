/*
 * Lists the character-sequence classes that carry taint: String, StringBuilder and StringBuffer,
 * plus java.lang.AbstractStringBuilder when the bootstrap loader finds it, looked up without
 * initializing it.
 */
package valvirel.core.tainting;

import java.util.ArrayList;

public final class TaintClasses {

    static final Class<?> STRING_BUILDER_CLASS = StringBuilder.class;
    static final Class<?> STRING_BUFFER_CLASS = StringBuffer.class;
    static final Class<?> STRING_CLASS = String.class;

    public static Class<?>[] getTaintedCharSequenceClasses() {

        ArrayList<Class<?>> list = new ArrayList<Class<?>>();
        list.add(STRING_CLASS);
        list.add(STRING_BUILDER_CLASS);
        list.add(STRING_BUFFER_CLASS);
        try {
            list.add(Class.forName("java.lang.AbstractStringBuilder", false, null));
        } catch (ClassNotFoundException ignored) {}
        return list.toArray(new Class<?>[0]);
    }
}
