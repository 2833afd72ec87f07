/*
 * Names the three character-sequence classes that tainting handles. toString gives the fully
 * qualified class name, and getType classifies an object by its exact runtime class.
 */
package valvirel.core.tainting;

enum DataType {
    STRING          ("java.lang.String"),
    STRINGBUILDER   ("java.lang.StringBuilder"),
    STRINGBUFFER    ("java.lang.StringBuffer");

    private final String typeName;

    private DataType(final String name) {
        this.typeName = name;
    }

    @Override
    public final String toString() {
        return this.typeName;
    }

    // maps the exact class of the char sequence to its type
    public static DataType getType(final CharSequence stringType) {
        // Compares the exact runtime class by identity with the TaintClasses constants, so any
        // class that matches none of them yields null.
        final Class clazz = stringType.getClass();
        if(clazz == TaintClasses.STRING_CLASS) {
            return STRING;
        } else if (clazz == TaintClasses.STRING_BUILDER_CLASS) {
            return STRINGBUILDER;
        } else if (clazz == TaintClasses.STRING_BUFFER_CLASS) {
            return STRINGBUFFER;
        }
        // unknown implementation
        return null;
    }
}
