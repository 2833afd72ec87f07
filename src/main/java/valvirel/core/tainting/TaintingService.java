/*
 * Declares how strings are created carrying arrays of TaintData, and how taint is set, updated or
 * cleared on strings, byte and char arrays, StringBuilder and StringBuffer. It also takes on the
 * TaintSwitch and TaintInformationService contracts. It reports a maximum taint data length and
 * whether capacity expansion is in use.
 */
package valvirel.core.tainting;

public interface TaintingService extends TaintSwitch, TaintInformationService {

    String newTaintedString(final String str, final TaintData[] taintData);

    String newTaintedString(final char[] value, final TaintData[] taintData);

    String newTaintedString(final char[] value, final int offset, final int length, final TaintData[] taintData);

    String toTaintedString(final char[] value, final int offset, final int length);

    String newTaintedString(String value, TaintData taintData);

    void clearTaintData(String str);

    /**
     * Deprecated; strings use this separately named setter, while arrays and builders use the
     * overloaded setTaintData.
     */
    @Deprecated
    void setTaintDataDeprecated(String s, TaintData[] data);

    void setTaintData(byte[] bytes, TaintData[] data);

    void updateTaintData(byte[] bytes, int index, TaintData[] data, int offset, int length);

    void setTaintData(char[] chars, TaintData[] data);

    void updateTaintData(char[] chars, int index, TaintData[] data, int offset, int length);

    void setTaintData(StringBuilder sb, TaintData[] data);

    void updateTaintData(StringBuilder sb, TaintData[] data, TaintData[] additionalData);

    void setTaintData(StringBuffer sb, TaintData[] data);

    void updateTaintData(StringBuffer sb, TaintData[] data, TaintData[] additionalData);

    int maxTaintDataLength();

    boolean isUsingCapacityExpansion();

}
