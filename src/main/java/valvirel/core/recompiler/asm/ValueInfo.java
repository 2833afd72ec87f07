package valvirel.core.recompiler.asm;

/**
 * Markers stored where a value is held as an Object: the primitive type whose bits are kept
 * elsewhere, an object, no value, an error, or a value to skip. The ordinal is used as the
 * numeric form of a marker.
 */
public enum ValueInfo {
    /**
     * The ordinal is the numeric form, with VOID as 0. Reordering or inserting constants changes
     * those numbers.
     */
    VOID,
    BOOLEAN,
    BYTE,
    CHAR,
    SHORT,
    INT,
    FLOAT,
    LONG,
    DOUBLE,
    OBJECT,
    ERROR,
    SKIP;

    /**
     * The class of every marker, for tests on value.getClass().
     */
    public static final Class<ValueInfo> TYPE = ValueInfo.class;
}
