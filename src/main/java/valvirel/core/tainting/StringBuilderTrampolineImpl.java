/*
 * Wraps each StringBuilder operation the trampoline exposes so that a per-character taint array
 * kept for the builder stays aligned with its characters. Nearly every mutating method follows the
 * same order: record the old length, run the static capacity caller if one exists, do the real
 * StringBuilder call, then hand the old and new lengths to a private post-step. Each post-step
 * reads the builder's current taint array, asks taintDataOps whether anything must change, and
 * only then stores a recomputed array through taintingService. Reverse swaps characters and taint
 * entries together in the builder's internal storage. toString and substring copy a slice of the
 * builder's taint onto the new String.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.utils.StringInternals;

/**
 * Each override returns the builder it was given, as the matching StringBuilder method does, so
 * chained calls keep working.
 */
public final class StringBuilderTrampolineImpl extends StringBuilderTrampoline {

    /**
     * Looks up and stores taint arrays for builders, strings and char arrays.
     */
    private final TaintingService  taintingService;
    /**
     * Decides whether a taint array must change after an operation (the requires methods) and
     * builds the new array (the matching methods).
     */
    private final TaintDataOperations taintDataOps;

    /**
     * Chosen once for the class: null under object-header tracing, which skips every
     * ensureCapacity call below. Otherwise it is built from the builder's internal field offsets.
     */
    private static final EnsureCapacityCaller ENSURE_CAPACITY_CALLER;

    static {
        EnsureCapacityCaller caller;
        if (TaintStore.isUsingObjectHeaderTracing()) {
            caller = null;
        } else if (StringInternals.CHAR_CODED_STRING) {
            // Char-coded builders are given 0L in place of a coder offset; only the byte-coded
            // variant gets the real coder offset.
            caller = new CharEnsureCapacityCaller(
                    StringInternals.STRING_BUILDER_VALUE_OFFSET,
                    StringInternals.STRING_BUILDER_COUNT_OFFSET,
                    0L);
        } else {
            caller = new ByteEnsureCapacityCaller(
                    StringInternals.STRING_BUILDER_VALUE_OFFSET,
                    StringInternals.STRING_BUILDER_COUNT_OFFSET,
                    StringInternals.STRING_BUILDER_CODER_OFFSET);
        }
        ENSURE_CAPACITY_CALLER = caller;
    }

    public StringBuilderTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
        // When the installed trampoline implementation is the test variant, it is handed this
        // fully constructed instance.
        if (getImpl() instanceof TestStringBuilderTrampolineImpl) {
            ((TestStringBuilderTrampolineImpl) getImpl()).test(this);
        }
    }

    @Override
    protected StringBuilder append_StringImpl(StringBuilder builder, String str) {
        // Read before the append, because after it the builder is longer. With "abc" and appended
        // "de", oldLength is 3 and the new length 5, so the appended characters sit at positions 3
        // and 4.
        int oldLength = builder.length();


        // Receives the same argument as the append that follows and runs before it.
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.append(str);
        // The source taint is read from str itself; start 0 is passed because the whole of str is
        // appended.
        postAppend(builder, oldLength, taintingService.getTaintData(str), 0);

        return builder;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer str) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.append(str);
        postAppend(builder, oldLength, taintingService.getTaintData(str), 0);

        return builder;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence str) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.append(str);
        // No taint array is looked up for a generic CharSequence, so the post-step is told only
        // that the builder grew at its end.
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder str) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.append(str);
        postAppend(builder, oldLength, taintingService.getTaintData(str), 0);

        return builder;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence str, int start, int end) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }
        builder.append(str, start, end);
        // As with the whole-sequence append, only the length change is reported for a CharSequence
        // range.
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    public StringBuilder append_StringImpl(StringBuilder builder, String str, int start, int end) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }
        builder.append(str, start, end);
        // start aligns the source taint with the appended range: append("hello", 1, 3) adds "el",
        // so source entries 1 and 2 map to builder positions oldLength and oldLength + 1.
        postAppend(builder, oldLength, taintingService.getTaintData(str), start);

        return builder;
    }

    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder str, int start, int end) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }
        builder.append(str, start, end);
        postAppend(builder, oldLength, taintingService.getTaintData(str), start);

        return builder;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer str, int start, int end) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }
        builder.append(str, start, end);
        postAppend(builder, oldLength, taintingService.getTaintData(str), start);

        return builder;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] str) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.append(str);
        postAppend(builder, oldLength, taintingService.getTaintData(str), 0);

        return builder;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] str, int offset, int length) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            // This overload takes an offset and a length, not start and end, and passes them on in
            // that form.
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, offset, length, builder);
        }
        builder.append(str, offset, length);
        // offset is the source position of the first appended char, so source taint is read from
        // there.
        postAppend(builder, oldLength, taintingService.getTaintData(str), offset);

        return builder;
    }

    @Override
    protected StringBuilder append_booleanImpl(StringBuilder builder, boolean bool) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(bool, builder);
        }
        builder.append(bool);
        // Primitive and char arguments carry no taint array, so each of these appends reports only
        // growth at the end.
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_charImpl(StringBuilder builder, char c) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(c, builder);
        }
        builder.append(c);
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_intImpl(StringBuilder builder, int i) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(i, builder);
        }
        builder.append(i);
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_longImpl(StringBuilder builder, long lng) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(lng, builder);
        }
        builder.append(lng);
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder builder, float f) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(f, builder);
        }
        builder.append(f);
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder builder, double d) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(d, builder);
        }
        builder.append(d);
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder builder, int codePoint) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(codePoint, builder);
        }
        // appendCodePoint can add one or two chars, so the post-step derives the growth from the
        // lengths rather than assuming one.
        builder.appendCodePoint(codePoint);
        postGrowAtEnd(builder, oldLength);

        return builder;
    }

    @Override
    protected StringBuilder deleteImpl(StringBuilder builder, int deleteFrom, int deleteTo) {
        // Captured before the delete so the post-step can see how many chars went.
        // "abcdef".delete(1, 3) takes the length from 6 to 4, with the removed range starting at
        // index 1.
        int oldLength = builder.length();

        builder.delete(deleteFrom, deleteTo);
        postDelete(builder, oldLength, deleteFrom);

        return builder;
    }


    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder builder, int deleteFrom) {
        int oldLength = builder.length();

        builder.deleteCharAt(deleteFrom);
        // deleteCharAt reuses the same post-step; the length drops by one from deleteFrom.
        postDelete(builder, oldLength, deleteFrom);

        return builder;
    }


    @Override
    protected StringBuilder replace_StringImpl(StringBuilder builder, int start, int end, String str) {
        // Both taint arrays are read before the builder changes, unlike the post-steps, which read
        // the builder's array afterwards.
        TaintData[] data = taintingService.getTaintData(builder);
        TaintData[] from = taintingService.getTaintData(str);
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            // Capacity is prepared for the whole replacement string, not for the net change in
            // length.
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }

        builder.replace(start, end, str);

        int newLength = builder.length();
        // Replacing [1, 3) of "abcdef" with "XYZ" gives newLength 6 - 2 + 3 = 7; the old length,
        // the replaced range and the source taint from index 0 are all passed to rebuild the
        // array.
        if (taintDataOps.requiresReplace(data, newLength, from)) {
            taintingService.updateTaintData(builder,
                    data, taintDataOps.replace(data, oldLength, newLength, start, end, from, 0, builder.capacity()));
        }

        return builder;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int offset, char[] str, int start, int length) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, length, builder);
        }
        builder.insert(offset, str, start, length);
        // start is the first source char inserted, so source taint is read from there and placed
        // at offset.
        postInsert(builder, oldLength, offset, taintingService.getTaintData(str), start);

        return builder;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int offset, CharSequence str) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.insert(offset, str);
        // A CharSequence insert reports only that the builder grew at offset; no source taint is
        // looked up.
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int offset, String str) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.insert(offset, str);
        // The whole of str is inserted, so source taint is read from index 0.
        postInsert(builder, oldLength, offset, taintingService.getTaintData(str), 0);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder builder, int offset, StringBuilder str) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.insert(offset, str);
        postInsert(builder, oldLength, offset, taintingService.getTaintData(str), 0);


        return builder;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder builder, int offset, StringBuffer str) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.insert(offset, str);
        postInsert(builder, oldLength, offset, taintingService.getTaintData(str), 0);

        return builder;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int offset, char str[]) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.insert(offset, str);
        postInsert(builder, oldLength, offset, taintingService.getTaintData(str), 0);

        return builder;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int offset, CharSequence str, int insertFrom, int insertTo) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, insertFrom, insertTo, builder);
        }
        builder.insert(offset, str, insertFrom, insertTo);
        // Only growth at offset is reported for a CharSequence range, matching the CharSequence
        // append.
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int offset, String str, int start, int end) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }

        builder.insert(offset, str, start, end);
        // Source offset start is passed, as only start..end of str is inserted, so taint is taken
        // from start, not from the start of str.
        postInsert(builder, oldLength, offset,taintingService.getTaintData(str), start);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder builder, int offset, StringBuilder str, int start, int end) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }
        builder.insert(offset, str, start, end);
        // As with the String insert, source taint is aligned at start, not 0.
        postInsert(builder, oldLength, offset, taintingService.getTaintData(str), start);

        return builder;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder builder, int offset, StringBuffer str, int start, int end) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }
        builder.insert(offset, str, start, end);
        // start aligns the source taint with the inserted range, as in the String and
        // StringBuilder inserts.
        postInsert(builder, oldLength, offset, taintingService.getTaintData(str), start);

        return builder;
    }

    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder builder, int offset, boolean b) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(b, builder);
        }
        builder.insert(offset, b);
        // Primitive and char inserts carry no taint array, so each reports only growth at offset.
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_charImpl(StringBuilder builder, int offset, char c) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(c, builder);
        }
        builder.insert(offset, c);
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_intImpl(StringBuilder builder, int offset, int i) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(i, builder);
        }
        builder.insert(offset, i);
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_longImpl(StringBuilder builder, int offset, long l) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(l, builder);
        }
        builder.insert(offset, l);
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_floatImpl(StringBuilder builder, int offset, float f) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(f, builder);
        }
        builder.insert(offset, f);
        postGrowAt(builder, oldLength, offset);

        return builder;
    }

    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder builder, int offset, double d) {
        int oldLength = builder.length();

        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(d, builder);
        }
        builder.insert(offset, d);
        postGrowAt(builder, oldLength, offset);

        return builder;
    }


    @Override
    protected StringBuilder reverseImpl(StringBuilder builder) {
        // Read before the reverse so its entries can be swapped along with the characters.
        TaintData[] copyTo = taintingService.getTaintData(builder);

        // no need to capture old length as if it has null taint data, for
        // sure it is reversed just normally.
        if (copyTo == null) {
            return builder.reverse();
        }

        // When taintDataOps asks for it, a clone is stored for the builder first and the swaps
        // below work on that clone.
        if (taintDataOps.requiresCloneForReverse(copyTo)) {
            TaintData[] newBuffer = taintDataOps.cloneForReverse(copyTo);
            taintingService.updateTaintData(builder, copyTo, newBuffer);
            copyTo = newBuffer;
        }

        // The internal layout decides how chars are read: a char array, or a byte array holding
        // either Latin-1 or UTF-16.
        if (StringInternals.CHAR_CODED_STRING) {
            return reverseImplChar(builder, copyTo);
        } else {
            if (StringInternals.isLatin1Coded(builder)) {
                return reverseImplLatin1(builder, copyTo);
            } else {
                return reverseImplUtf16(builder, copyTo);
            }
        }
    }

    /**
     * Reverses in place with the same index pairs for chars and taint, then restores surrogate
     * pairs so each code point keeps its order. Taint entries move with their chars. No update
     * call follows the swaps; they act directly on copyTo, the array obtained for the builder or
     * the clone just stored for it.
     */
    private static StringBuilder reverseImplUtf16(StringBuilder builder, TaintData[] copyTo) {
        int count = StringInternals.getCount(builder);
        byte[] value = StringInternals.getByteValue(builder);

        boolean hasSurrogate = false;
        int n = count - 1;
        // Swaps j with n - j. For count 5, n is 4 and j starts at 1, swapping 1/3 then 0/4 while
        // the middle index 2 stays put. For count 0 or 1, j starts at -1 and the loop does not
        // run.
        for (int j = (n-1) >> 1; j >= 0; j--) {
            char temp = StringInternals.getUtf16Char(value, j);
            char temp2 = StringInternals.getUtf16Char(value, n - j);
            if (!hasSurrogate) {
                // Once a surrogate is seen the flag stays set, so the second pass runs only when
                // at least one surrogate was found.
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE)
                        || (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }
            StringInternals.putUtf16Char(value, j, temp2);
            StringInternals.putUtf16Char(value, n - j, temp);
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n-j];
            copyTo[n-j] = tempCopy;
        }

        // Reverse back all valid surrogate pairs
        if (hasSurrogate) {
            // A high-low pair ends up low-high after reversal. For chars a, H, L (H high, L low),
            // reversal gives L, H, a; at i = 0 a low followed by a high is swapped back to H, L,
            // a.
            for (int i = 0; i < count - 1; i++) {
                char c2 = StringInternals.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c1 =  StringInternals.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        int taintI = i;
                        // The post-increment moves i onto the second char of the pair, and the
                        // loop's own increment then skips past it so the pair is not rechecked;
                        // taintI keeps the first index for the taint swap.
                        StringInternals.putUtf16Char(value, i++, c1);
                        StringInternals.putUtf16Char(value, i, c2);
                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }
        return builder;
    }

    /**
     * Latin-1 chars are all below the surrogate range, so a single pass of paired swaps is enough.
     */
    private static StringBuilder reverseImplLatin1(StringBuilder builder, TaintData[] copyTo) {
        int count = StringInternals.getCount(builder);
        byte[] value = StringInternals.getByteValue(builder);

        int n = count - 1;
        // Same index pairs as the UTF-16 reverse, with each char stored in one byte.
        for (int j = (n-1) >> 1; j >= 0; j--) {
            char temp = StringInternals.getLatin1Char(value, j);
            char temp2 = StringInternals.getLatin1Char(value, n - j);
            StringInternals.putLatin1Char(value, j, temp2);
            StringInternals.putLatin1Char(value, n - j, temp);
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n-j];
            copyTo[n-j] = tempCopy;
        }

        return builder;
    }

    /**
     * Same two-pass reversal as the UTF-16 path, done directly on the builder's char array.
     */
    private static StringBuilder reverseImplChar(StringBuilder builder, TaintData[] copyTo) {

        int count = StringInternals.getCount(builder);
        char[] value = StringInternals.getCharValue(builder);

        boolean hasSurrogate = false;
        int n = count - 1;
        // Identical pairing: for count 4, n is 3 and j starts at 1, swapping 1/2 then 0/3.
        for (int j = (n-1) >> 1; j >= 0; j--) {
            char temp = value[j];
            char temp2 = value[n - j];
            if (!hasSurrogate) {
                hasSurrogate = (temp >= Character.MIN_SURROGATE && temp <= Character.MAX_SURROGATE)
                        || (temp2 >= Character.MIN_SURROGATE && temp2 <= Character.MAX_SURROGATE);
            }
            value[j] = temp2;
            value[n - j] = temp;
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n-j];
            copyTo[n-j] = tempCopy;
        }

        // Reverse back all valid surrogate pairs
        if (hasSurrogate) {
            // Restores surrogate pairs exactly as the byte-array version does, swapping their
            // taint entries too.
            for (int i = 0; i < count - 1; i++) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c1 = value[i + 1];
                    if (Character.isHighSurrogate(c1)) {
                        int taintI = i;
                        value[i++] = c1;
                        value[i] = c2;
                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }

        return builder;
    }


    @Override
    public String toStringImpl(StringBuilder builder) {
        // The taint is read before the string is built; only the first length entries are copied
        // onto the result.
        TaintData[] sourceData = taintingService.getTaintData(builder);
        String result = builder.toString();
        int length = result.length();
        // The slice is skipped when taintDataOps reports that none is needed for this array and
        // length.
        if (taintDataOps.requiresSlice(sourceData, length)) {
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, length));
        }
        return result;
    }

    @Override
    protected String substringImpl(StringBuilder builder, int start, int end) {
        // substring(2, 5) yields three chars, and the matching entries 2 to 4 of the builder's
        // taint are what is sliced onto the result.
        TaintData[] sourceData = taintingService.getTaintData(builder);
        String result = builder.substring(start, end);
        if (taintDataOps.requiresSlice(sourceData, start, end)) {
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, start, end));
        }
        return result;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuilder builder, int start, int end) {
        // Returns the tainted String from substringImpl as the CharSequence.
        return substringImpl(builder, start, end);
    }

    @Override
    protected String substringImpl(StringBuilder builder, int start) {
        // The end is fixed at the builder's current length, and the call goes through substring
        // with that range.
        return substring(builder, start, builder.length());
    }

    @Override
    protected void setCharAtImpl(StringBuilder builder, int offset, char chr) {
        // Read before the write; the new chr has no taint data of its own, so the entry at offset
        // is what may need clearing.
        TaintData[] data = taintingService.getTaintData(builder);
        builder.setCharAt(offset, chr);
        if (taintDataOps.requiresClearCharAt(data, offset)) {
            taintingService.updateTaintData(builder, data, taintDataOps.clearCharAt(data, offset));
        }
    }

    @Override
    protected void setLengthImpl(StringBuilder builder, int newLength) {
        // Lengths are read on both sides of setLength, which may shrink the builder (length 5 to
        // 2) or extend it with '\0' chars.
        TaintData[] data = taintingService.getTaintData(builder);
        int beforeLength = builder.length();
        builder.setLength(newLength);
        int afterLength = builder.length();
        // The capacity after setLength is passed along with both lengths.
        if (taintDataOps.requiresSetLength(data, beforeLength, afterLength)) {
            taintingService.updateTaintData(builder, data, taintDataOps.setLength(data, beforeLength, afterLength, builder.capacity()));
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuilder builder) {
        // Capacity is read before and after trimToSize, since that call may shrink the builder's
        // storage.
        TaintData[] data = taintingService.getTaintData(builder);
        int beforeCapacity = builder.capacity();
        builder.trimToSize();
        int newCapacity = builder.capacity();
        int length = builder.length();
        // The array is rebuilt only when taintDataOps reports that the capacity change requires
        // it.
        if (taintDataOps.requiresTrim(data, builder.length(), beforeCapacity, newCapacity)) {
            taintingService.updateTaintData(builder, data, taintDataOps.trim(data, length, beforeCapacity, newCapacity));
        }
    }

    @Override
    protected void getCharsImpl(StringBuilder from, int fromOffset, int end, char[] to, int toOffset) {
        // Only the builder's taint is read here; the copy below moves it into the target array.
        TaintData[] fromData = taintingService.getTaintData(from);
        // Copies end - fromOffset entries: with fromOffset 2 and end 5, three entries go to
        // positions toOffset to toOffset + 2 of to.
        taintingService.updateTaintData(to, toOffset, fromData, fromOffset, end - fromOffset);
    }

    /**
     * Runs after the delete; index is where the removed range began, and the difference between
     * oldLength and newLength gives its size.
     */
    private void postDelete(StringBuilder builder, int oldLength, int index) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresDelete(data, oldLength, newLength)) {
            taintingService.updateTaintData(builder, data, taintDataOps.delete(data, oldLength, newLength, index));
        }
    }

    /**
     * from is the source's taint and start the source index of its first inserted char; offset is
     * where it lands in the builder.
     */
    private void postInsert(StringBuilder builder, int oldLength, int offset, TaintData[] from, int start) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresInsert(data, oldLength, newLength, from)) {
            // As in the other post-steps, the expected previous value passed is the builder's own
            // array.
            taintingService.updateTaintData(builder, data,
                    taintDataOps.insert(data, oldLength, newLength, offset, from, start, builder.capacity()));
        }
    }

    /**
     * Used where the inserted chars have no taint array to copy; only the growth at offset is
     * handed on.
     */
    private void postGrowAt(StringBuilder builder, int oldLength, int offset) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresGrowAt(data, oldLength, newLength)) {
            taintingService.updateTaintData(builder, data,
                    taintDataOps.growAt(data, oldLength, newLength, offset, builder.capacity()));
        }
    }

    /**
     * Same as postInsert but for growth at the end: the source taint from, read from index start,
     * maps onto positions oldLength onward.
     */
    private void postAppend(StringBuilder builder, int oldLength, TaintData[] from, int start) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresAppend(data, oldLength, newLength, from)) {
            taintingService.updateTaintData(builder, data, taintDataOps.append(data, oldLength, newLength, from, start, builder.capacity()));
        }
    }

    /**
     * For appends with no source taint array; the capacity is passed so the recomputed array is
     * built with it.
     */
    private void postGrowAtEnd(StringBuilder builder, int oldLength) {
        TaintData[] data = taintingService.getTaintData(builder);
        int newLength = builder.length();
        if (taintDataOps.requiresGrowAtEnd(data, oldLength, newLength)) {
            taintingService.updateTaintData(builder, data, taintDataOps.growAtEnd(data, oldLength, newLength, builder.capacity()));
        }
    }

}
