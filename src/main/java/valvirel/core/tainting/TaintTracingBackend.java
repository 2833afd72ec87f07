/*
 * Forwards every TaintingService call to a wrapped peer service unchanged, except the isTainted
 * and isNotTainted queries on String, StringBuilder and StringBuffer. For those three types,
 * isTainted fetches the taint data from the peer between TaintDebugger.startTracing and
 * stopTracing. It records per-type statistics and reports tainted when the fetched data is
 * non-null. Queries on byte and char arrays, and all setters and updaters, pass straight through
 * without tracing.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

/**
 * Delegates all TaintingService calls to a peer, tracing the isTainted queries on
 * strings and string builders.
 */
public final class TaintTracingBackend implements TaintingService {

    /**
     * The wrapped service; each call either reaches it directly or, for the traced queries, goes
     * through getTaintData.
     */
    private final TaintingService peer;

    public TaintTracingBackend(TaintingService impl) {
        peer = impl;
    }

    @Override
    public final void setTaintingEnabled(EnumSet<TaintSource> sources) {
        peer.setTaintingEnabled(sources);
    }

    @Override
    public final void setTaintingDisabled(EnumSet<TaintSource> sources) {
        peer.setTaintingDisabled(sources);
    }

    @Override
    public final TaintData[] getTaintData(String s) {
        return peer.getTaintData(s);
    }

    @Override
    public final TaintData[] getTaintData(byte[] bytes) {
        return peer.getTaintData(bytes);
    }

    @Override
    public final TaintData[] getTaintData(char[] chars) {
        return peer.getTaintData(chars);
    }

    @Override
    public final TaintData[] getTaintData(StringBuilder s) {
        return peer.getTaintData(s);
    }

    @Override
    public final TaintData[] getTaintData(StringBuffer s) {
        return peer.getTaintData(s);
    }


    @Override
    public final boolean isTainted(String s) {
        // A null argument returns false before tracing starts, so nulls never reach the
        // statistics.
        if (s == null)  return false;

        // When startTracing reports true, the peer is not queried and the answer is false. Because
        // this return happens before the try block, stopTracing is not called on this path.
        if (TaintDebugger.startTracing())  return false;

        try {
            // getTaintData is used instead of peer.isTainted so the fetched array can be handed to
            // the statistics. A non-null array counts as tainted.
            TaintData[] taintData = peer.getTaintData(s);
            TaintDebugger.updateIsTaintedStats(DataType.STRING, taintData);
            return (taintData != null);
        } finally {
            // Runs whenever tracing was started, even if the peer or the statistics update throws.
            TaintDebugger.stopTracing(true);
        }
    }

    @Override
    public final boolean isNotTainted(String s) {
        // Negates the traced query, so a null String yields true, and this call is also counted in
        // the statistics.
        return ! isTainted(s);
    }

    // byte[]
    @Override
    public final boolean isTainted(byte[] s) {
        // Array queries are forwarded untraced. The isNotTainted variants below call the peer's
        // own method instead of negating this one.
        return peer.isTainted(s);
    }

    @Override
    public final boolean isNotTainted(byte[] s) {
        return peer.isNotTainted(s);
    }


    // char[]
    @Override
    public final boolean isTainted(char[] s) {
        return peer.isTainted(s);
    }

    @Override
    public final boolean isNotTainted(char[] s) {
        return peer.isNotTainted(s);
    }


    @Override
    public final boolean isTainted(StringBuilder s) {
        if (s == null)  return false;

        if (TaintDebugger.startTracing())  return false;

        try {
            // Same bracket as the String version, recorded under the STRINGBUILDER data type.
            TaintData[] taintData = peer.getTaintData(s);
            TaintDebugger.updateIsTaintedStats(DataType.STRINGBUILDER, taintData);
            return (taintData != null);
        } finally {
            TaintDebugger.stopTracing(true);
        }
    }

    @Override
    public final boolean isNotTainted(StringBuilder s) {
        return ! isTainted(s);
    }


    @Override
    public final boolean isTainted(StringBuffer s) {
        if (s == null)  return false;

        if (TaintDebugger.startTracing())  return false;

        try {
            // Same bracket again, recorded under the STRINGBUFFER data type.
            TaintData[] taintData = peer.getTaintData(s);
            TaintDebugger.updateIsTaintedStats(DataType.STRINGBUFFER, taintData);
            return (taintData !=  null);
        } finally {
            TaintDebugger.stopTracing(true);
        }
    }

    @Override
    public final boolean isNotTainted(StringBuffer s) {
        return ! isTainted(s);
    }

    @Override
    public final boolean isTaintingEnabled() {
        return peer.isTaintingEnabled();
    }

    @Override
    public final String newTaintedString(String s, TaintData[] data) {
        // The string-creating methods from here on forward both their arguments and their results
        // unchanged.
        return peer.newTaintedString(s, data);
    }

    @Override
    public final String newTaintedString(char[] bytes, TaintData[] data) {
        return peer.newTaintedString(bytes, data);
    }

    @Override
    public final String newTaintedString(char[] bytes, int offset, int count, TaintData[] data) {
        return peer.newTaintedString(bytes, offset, count, data);
    }

    @Override
    public final String toTaintedString(char[] chararray, int offset, int count) {
        return peer.toTaintedString(chararray, offset, count);
    }

    @Override
    public final String newTaintedString(String s, TaintData taintData) {
        return peer.newTaintedString(s, taintData);
    }

    @Override
    public final void clearTaintData(String s) {
        peer.clearTaintData(s);
    }

    @Override
    public final void setTaintDataDeprecated(String s, TaintData[] data) {
        peer.setTaintDataDeprecated(s, data);
    }

    @Override
    public final void setTaintData(byte[] bytes, TaintData[] data) {
        peer.setTaintData(bytes, data);
    }

    @Override
    public final void updateTaintData(byte[] bytes, int bytesOffset, TaintData[] taintData,
                                      int taintDataOffset, int length) {
        peer.updateTaintData(bytes, bytesOffset, taintData, taintDataOffset, length);
    }

    @Override
    public final void setTaintData(char[] chars, TaintData[] data) {
        peer.setTaintData(chars, data);
    }

    @Override
    public final void updateTaintData(char[] chars, int charsOffset, TaintData[] taintData,
                                      int taintDataOffset, int length) {
        peer.updateTaintData(chars, charsOffset, taintData, taintDataOffset, length);
    }

    @Override
    public final void setTaintData(StringBuilder s, TaintData[] data) {
        peer.setTaintData(s, data);
    }

    @Override
    public final void updateTaintData(StringBuilder s, TaintData[] oldData, TaintData[] newData) {
        peer.updateTaintData(s, oldData, newData);
    }

    @Override
    public final void setTaintData(StringBuffer s, TaintData[] data) {
        peer.setTaintData(s, data);
    }

    @Override
    public final void updateTaintData(StringBuffer s, TaintData[] oldData, TaintData[] newData) {
        peer.updateTaintData(s, oldData, newData);
    }

    @Override
    public final boolean isTaintSourceEnabled(TaintSource sourceToCheck) {
        return peer.isTaintSourceEnabled(sourceToCheck);
    }

    /**
     * Returns the max length allowed for taint data to have for the current configuration.
     *
     * @return  the maximum taint data length
     */
    @Override
    public int maxTaintDataLength() {
        // The limit is whatever the peer reports; this wrapper adds no bound of its own.
        return peer.maxTaintDataLength();
    }

    @Override
    public boolean isUsingCapacityExpansion() {
        return peer.isUsingCapacityExpansion();
    }
}
