/*
 * Holds a window of text being lexed: start and end bounds, a moving offset between them, and a
 * per-position taint array. Subclasses supply character access, matching and replace; the base
 * class builds offset-based convenience calls, taint queries and bound changes on top.
 * shiftTaintData reads the offset as the replace point, so it must run before the offset moves.
 */
package valvirel.core.lexer;

import java.util.Set;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintSource;

public abstract class DataWrapper implements Cloneable {
    /** the start offset of the data. starting point for parsing */
    public int start;
    /** current parsing offset */
    public int offset;
    /** the end offset of the data */
    public int end;
    /**
     * Taint entries indexed by position in the wrapped data; may be null, in which case
     * shiftTaintData does nothing.
     */
    private TaintData[] taintData;
    boolean modified;

    public final void moveOffset(int addToOffset) {
        this.offset += addToOffset;
    }

    public final int available() {
        return this.end - this.offset;
    }

    /**
     * Argument order is start, end, offset, unlike the field order.
     */
    final void setBounds(int start, int end, int offset) {
        this.start = start;
        this.offset = offset;
        this.end = end;
    }

    public final TaintData[] getTaintData() {
        return this.taintData;
    }

    public final void setTaintData(TaintData[] taint) {
        this.taintData = taint;
    }

    public boolean isTainted(int position, Set<TaintSource> taintSources) {
        return TaintDataUtils.isTainted(this.taintData, position, taintSources);
    }

    /**
     * Entries before offset move to the front of the new array, toReplace entries are dropped,
     * newContent slots stay null, and the rest follows. E.g. start 0, offset 5, end 10, toReplace
     * 2, newContent 3: old 0-4 go to 0-4, 5-7 stay null, old 7-9 go to 8-10.
     */
    final void shiftTaintData(int toReplace, int newContent, int newSize) {
        if (this.taintData == null) {
            return;
        }

        TaintData[] newTaintData = new TaintData[newSize];

        int beforeReplace = this.offset - this.start;
        System.arraycopy(this.taintData, this.start, newTaintData, 0, beforeReplace);

        int afterReplace = this.end - (this.offset + toReplace);
        System.arraycopy(this.taintData,
                    this.offset + toReplace,
                    newTaintData,
                    beforeReplace + newContent,
                    afterReplace);

        setTaintData(newTaintData);
    }

    public int match(String expected) {
        return match(offset, expected);
    }

    public int matchIgnoreCase(String expected) {
        return matchIgnoreCase(offset, expected);
    }

    public abstract int match(int offset, String expected);

    public abstract int matchIgnoreCase(int offset, String expected);

    public abstract char charAt(int offset);

    public abstract int indexOf(char expected, int offset);

    public abstract int lastIndexOf(String expected, int fromIndex);

    public abstract boolean startsWith(String expected, int fromIndex);


    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object o);

    /**
     * Lowers only ASCII A to Z: subtracting 'A' wraps anything below it to a large char value, so
     * 'C' gives 2 and becomes 'c', while '@' gives 65535 and stays; chars at or above 'a' return
     * unchanged.
     */
    final int toLowerCase(char ch) {
        if (ch >= 'a') {
            return ch;
        }
        char c = (char)(ch - 'A');
        return (c < 26) ? (ch + ('a' - 'A')) : ch;
    }

    /**
     * Object.clone copies fields shallowly, so the clone has its own bounds but shares the taint
     * array and any subclass data.
     */
    @Override
    public DataWrapper clone() {
        try {
            return (DataWrapper) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Error copying data wrapper");
        }
    }

    public abstract void replace(int toReplace, String newContent);

    /**
     * Replacing zero characters adds the data without removing any.
     */
    public void insert(String data) {
        replace(0, data);
    }

    public abstract String toString(int start, int end);

    /**
     * Covers start to end, not from the current offset.
     */
    public String getLexedData() {
        return toString(start, end);
    }

    /**
     * True when exactly one of the two positions is tainted, i.e. the taint state changes between
     * them.
     */
    public final boolean checkTaintedBounds(int start, int end, Set<TaintSource> taintSources) {
        boolean isTainted0 = isTainted(start, taintSources);
        boolean isTaintedN = isTainted(end, taintSources);
        return isTainted0 != isTaintedN;
    }

    public final boolean checkAtLeastOneTainted(int start, int end, Set<TaintSource> taintSources) {
        return TaintDataUtils.checkAtLeastOneTainted(taintData, start, end, taintSources);
    }

    public final boolean checkFullyTainted(int start, int end, Set<TaintSource> taintSources) {
        return TaintDataUtils.checkFullyTainted(taintData, start, end, taintSources);
    }


    /**
     * Returns a debug representation of this
     */
    String debugString() {
        return getClass().getSimpleName()  + "={" +
                "modified:" + modified +
                ", start:" + start +
                ", offset:" + offset +
                ", end:" + end +
                ", data_start_end:" + toString(start, end) +
        "}";
    }
}
