/*
 * Implements the taint store as one that tracks nothing. Every query for a String, StringBuilder,
 * StringBuffer, byte array or char array reports untainted, and every getter returns null taint
 * data. Every setter and update does nothing, and the String hash passes through unchanged.
 * Callers can use it wherever a TaintStore is expected without any tainting state being kept.
 */
package valvirel.core.tainting;

public final class UnsupportedTaintStore extends TaintStore {

    // *******************************************************************************************************************************
    // GENERIC
    // *******************************************************************************************************************************

    @Override
    final boolean isStoreUsingObjectHeaderTracing() {
        // All three capability flags report false, so this store never advertises header tracing,
        // a tainted String hash or capacity expansion.
        return false;
    }

    @Override
    final boolean isStringHashcodeTainted() {
        return false;
    }

    @Override
    final boolean isUsingCapacityExpansion() {
        return false;
    }

    // *******************************************************************************************************************************
    // STRING / STRINGBUILDER / STRINGBUFFER
    // *******************************************************************************************************************************

    @Override
    final int hashCode(final String value, final int hash) {
        // Returns the hash argument as given: a hash of 42 comes back as 42 whatever the String's
        // content.
        return hash;
    }

    @Override
    final boolean isTainted(final String value) {
        // Reports untainted for any String, including null, since the argument is never read.
        return false;
    }

    @Override
    final boolean isTainted(final StringBuilder value) {
        return false;
    }

    @Override
    final boolean isTainted(final StringBuffer value) {
        return false;
    }

    /**
     * Discards both the taint data and the setHashedStringTaint flag, so a later getTaintData on
     * the same String still returns null.
     */
    @Override
    final void setTaintData(final String value, final TaintData[] taintData, final boolean setHashedStringTaint) {
        // NOP
    }

    @Override
    final void setTaintData(final StringBuilder value, final TaintData[] taintData) {
        // NOP
    }

    @Override
    final void setTaintData(final StringBuffer value, final TaintData[] taintData) {
        // NOP
    }

    @Override
    final TaintData[] getTaintData(final String value) {
        // Every getter in this store returns null, never an empty array.
        return null;
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder value) {
        return null;
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer value) {
        return null;
    }

    // *******************************************************************************************************************************
    // BYTE ARRAYS
    // *******************************************************************************************************************************

    @Override
    final boolean isTainted(final byte[] value) {
        return false;
    }

    @Override
    final TaintData[] getTaintData(final byte[] taintedValue) {
        return null;
    }

    @Override
    final void setTaintData(final byte[] taintedValue, final TaintData[] taintData) {
        // NOP
    }

    /**
     * The copy range is ignored too: dstBegin, srcBegin and length are never checked, so
     * out-of-range values cause no error here.
     */
    @Override
    final void updateTaintData(
            final byte[] taintedValue, final int dstBegin,
            final TaintData[] taintData, final int srcBegin, final int length) {
        // NOP
    }

    // *******************************************************************************************************************************
    // CHAR ARRAYS
    // *******************************************************************************************************************************

    @Override
    final boolean isTainted(final char[] value) {
        return false;
    }

    @Override
    final TaintData[] getTaintData(final char[] taintedValue) {
        return null;
    }

    @Override
    final void setTaintData(final char[] taintedValue, final TaintData[] taintData) {
        // NOP
    }

    /**
     * Same as the byte-array update: the char array keeps no taint whatever range is given.
     */
    @Override
    final void updateTaintData(
            final char[] taintedValue, final int dstBegin,
            final TaintData[] taintData, final int srcBegin, final int length) {
        // NOP
    }
}
