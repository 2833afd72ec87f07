package valvirel.core.tainting;

/**
 * Provides API for querying tainted data for taint provider.
 */
public interface TaintInformationService {
    /**
     * @param string for tainted data if any.
     * @return per-character taint data, or <code>null</code> if <code>string</code> is untainted.
     */
    TaintData[] getTaintData(String string);

    /**
     * @param array of bytes to probe for tainted data.
     * @return per-element taint data, or <code>null</code> if <code>array[]</code> is untainted.
     */
    TaintData[] getTaintData(byte[] array);

    /**
     * @param array of UTF16 characters to probe for tainted data.
     * @return per-character taint data, or <code>null</code> if <code>array[]</code> is untainted.
     */
    TaintData[] getTaintData(char[] array);

    /**
     * @param string for tainted data if any.
     * @return per-character taint data, or <code>null</code> if <code>string</code> is untainted.
     */
    TaintData[] getTaintData(StringBuilder string);

    /**
     * @param string for tainted data if any.
     * @return per-character taint data, or <code>null</code> if <code>string</code> is untainted.
     */
    TaintData[] getTaintData(StringBuffer string);

    /**
     * Tainted checks are given without documentation; each is paired below with an isNotTainted
     * counterpart of the same type.
     */
    boolean isTainted(String str);

    boolean isNotTainted(String str);

    boolean isTainted(byte[] array);

    boolean isNotTainted(byte[] array);

    boolean isTainted(char[] array);

    boolean isNotTainted(char[] array);

    boolean isTainted(StringBuilder str);

    boolean isNotTainted(StringBuilder str);

    boolean isTainted(StringBuffer str);

    boolean isNotTainted(StringBuffer str);

    /**
     * @return <code>true</code> if tainting is enabled.
     */
    boolean isTaintingEnabled();
}
