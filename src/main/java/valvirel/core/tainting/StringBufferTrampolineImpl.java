/*
 * Mirrors each StringBuffer mutation and read with matching updates to per-character taint arrays
 * held by the tainting service. Each mutating method records the length before the call, may run
 * the static capacity caller on the argument, performs the real StringBuffer operation, then hands
 * old and new lengths to a private post helper. Those helpers re-read the buffer's taint array,
 * ask the taint data operations whether anything must change, and store a rebuilt array only when
 * it must. Reverse edits the buffer's internal char or byte storage directly so that characters
 * and their taint entries are swapped together, and toString and substring attach sliced taint to
 * the strings they return.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringBufferTrampoline;
import valvirel.core.utils.StringInternals;

public final class StringBufferTrampolineImpl extends StringBufferTrampoline {
    /**
     * Reads and stores the taint arrays attached to buffers, strings and char arrays; every post
     * helper fetches the buffer's current array through it after the mutation.
     */
    private final TaintingService taintingService;
    /**
     * Decides through its requires methods whether a taint array must change, and builds the
     * replacement array; it is never asked to build one when its check returns false.
     */
    private final TaintDataOperations taintDataOps;
    /**
     * Shared by every instance and fixed once at class load; null means no capacity call is made
     * before any mutation.
     */
    private static final EnsureCapacityCaller ENSURE_CAPACITY_CALLER;

    static {
        // Three cases are chosen once: object header tracing leaves no caller; char-coded strings
        // get a char caller whose coder offset is 0 because that layout has no coder field;
        // byte-coded strings get a byte caller that also receives the coder field offset.
        EnsureCapacityCaller caller;
        if (TaintStore.isUsingObjectHeaderTracing())
            caller = null;
        else if (StringInternals.CHAR_CODED_STRING)
            caller = new CharEnsureCapacityCaller(
                    StringInternals.STRING_BUFFER_VALUE_OFFSET,
                    StringInternals.STRING_BUFFER_COUNT_OFFSET,
                    0L
            );
        else
            caller = new ByteEnsureCapacityCaller(
                    StringInternals.STRING_BUFFER_VALUE_OFFSET,
                    StringInternals.STRING_BUFFER_COUNT_OFFSET,
                    StringInternals.STRING_BUFFER_CODER_OFFSET
            );
        ENSURE_CAPACITY_CALLER = caller;
    }

    public StringBufferTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
        // When the installed implementation is the test variant, it is handed this instance only
        // after both fields are set, so the test can call any method here.
        if (getImpl() instanceof TestStringBufferTrampolineImpl)
            ((TestStringBufferTrampolineImpl) getImpl()).test(this);
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer buffer, String str) {
        // Length is captured before the append because the post helper derives the newly added
        // region from the difference between this value and the length afterwards.
        int oldLength = buffer.length();
        // The capacity caller, when present, sees the argument while the buffer still holds its
        // old contents.
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        // Source taint starts at offset 0 because the whole string is appended.
        postAppend(buffer, oldLength, taintingService.getTaintData(str), 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        postAppend(buffer, oldLength, taintingService.getTaintData(str), 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        // An arbitrary CharSequence has no taint array read here, so the new tail is only grown,
        // with no source taint passed for it.
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        postAppend(buffer, oldLength, taintingService.getTaintData(str), 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer buffer, CharSequence str, int start, int end) {
        // For an append of "abc" range 1 to 3 onto length 4, oldLength is 4 and the new length is
        // 6, so the grown region covers two characters.
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, buffer);
        }
        buffer.append(str, start, end);
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer buffer, String str, int start, int end) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, buffer);
        }
        buffer.append(str, start, end);
        // Passing start with the source taint lets the copied entries be read from the same
        // position as the copied characters; for start 1 the first appended character matches
        // source index 1.
        postAppend(buffer, oldLength, taintingService.getTaintData(str), start);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer buffer, StringBuilder str, int start, int end) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, buffer);
        }
        buffer.append(str, start, end);
        postAppend(buffer, oldLength, taintingService.getTaintData(str), start);
        return buffer;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer buffer, StringBuffer str, int start, int end) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, buffer);
        }
        buffer.append(str, start, end);
        postAppend(buffer, oldLength, taintingService.getTaintData(str), start);
        return buffer;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer buffer, char[] str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        // Whole-array append, so the source taint offset is 0.
        postAppend(buffer, oldLength, taintingService.getTaintData(str), 0);
        return buffer;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer buffer, char[] str, int start, int length) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            // This overload takes start and a length rather than an end, and both go unchanged to
            // the capacity caller and to append.
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, length, buffer);
        }
        buffer.append(str, start, length);
        // Start is the offset into the char array, so taint is read from the same position the
        // characters came from.
        postAppend(buffer, oldLength, taintingService.getTaintData(str), start);
        return buffer;
    }

    @Override
    protected StringBuffer append_booleanImpl(StringBuffer buffer, boolean str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        // Text of a boolean or number is produced by StringBuffer itself, so no source taint
        // exists and the grown tail is handled by length alone.
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_charImpl(StringBuffer buffer, char str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_intImpl(StringBuffer buffer, int str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_longImpl(StringBuffer buffer, long str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_floatImpl(StringBuffer buffer, float str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer append_doubleImpl(StringBuffer buffer, double str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.append(str);
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer appendCodePointImpl(StringBuffer buffer, int str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        // Calls appendCodePoint, which may add one or two chars; the grown region is taken from
        // the real length change.
        buffer.appendCodePoint(str);
        postGrowAtEnd(buffer, oldLength);
        return buffer;
    }

    @Override
    protected StringBuffer deleteImpl(StringBuffer buffer, int deleteFrom, int deleteTo) {
        int oldLength = buffer.length();
        // Deletion happens first; postDelete then compares lengths, so delete(2, 5) on a length of
        // 10 gives 7 and removes three taint entries starting at index 2.
        buffer.delete(deleteFrom, deleteTo);
        postDelete(buffer, oldLength, deleteFrom);
        return buffer;
    }

    @Override
    protected StringBuffer deleteCharAtImpl(StringBuffer buffer, int index) {
        int oldLength = buffer.length();
        // Deleting one char uses the same helper; with index 4 on length 8 the new length is 7 and
        // the removal starts at 4.
        buffer.deleteCharAt(index);
        postDelete(buffer, oldLength, index);
        return buffer;
    }

    @Override
    protected StringBuffer replace_StringImpl(StringBuffer builder, int start, int end, String str) {
        // Both taint arrays are read before replace, since the buffer's array is rebuilt
        // afterwards from the old positions.
        final TaintData[] data = taintingService.getTaintData(builder);
        final TaintData[] from = taintingService.getTaintData(str);
        final int oldLength = builder.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        builder.replace(start, end, str);
        final int newLength = builder.length();
        // Replace covers shrink, grow and equal-length cases, so both lengths plus start and end
        // go to the taint operations; replacing 2 to 5 with a 1-char string on length 10 gives
        // newLength 8.
        if (taintDataOps.requiresReplace(data, newLength, from))
            taintingService.updateTaintData(builder, data, taintDataOps.replace(data, oldLength, newLength, start, end, from, 0, builder.capacity()));
        return builder;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer buffer, int index, char[] str, int offset, int length) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, offset, length, buffer);
        }
        buffer.insert(index, str, offset, length);
        // Offset here is the position inside the char array, while index is where the characters
        // land in the buffer; postInsert receives both.
        postInsert(buffer, oldLength, index, taintingService.getTaintData(str), offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int offset, CharSequence str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        // Like the CharSequence append, no source taint is read, so only the grown region at the
        // insertion point is recorded.
        postGrowAt(buffer, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer buffer, int offset, String str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        // The whole string is inserted, so source taint is read from 0 and placed at the insertion
        // offset, shifting later entries by the inserted length.
        postInsert(buffer, oldLength, offset, taintingService.getTaintData(str), 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int offset, StringBuilder str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        postInsert(buffer, oldLength, offset, taintingService.getTaintData(str), 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer buffer, int offset, StringBuffer str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        postInsert(buffer, oldLength, offset, taintingService.getTaintData(str), 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer buffer, int offset, char[] str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        postInsert(buffer, oldLength, offset, taintingService.getTaintData(str), 0);
        return buffer;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer buffer, int offset, CharSequence str, int insertFrom, int insertTo) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, insertFrom, insertTo, buffer);
        }
        buffer.insert(offset, str, insertFrom, insertTo);
        postGrowAt(buffer, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer buffer, int offset, String str, int start, int end) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, buffer);
        }
        buffer.insert(offset, str, start, end);
        // Source taint offset is start, matching the first character copied from the string's
        // range.
        postInsert(buffer, oldLength, offset, taintingService.getTaintData(str), start);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer buffer, int offset, StringBuilder str, int start, int end) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, buffer);
        }
        buffer.insert(offset, str, start, end);
        postInsert(buffer, oldLength, offset, taintingService.getTaintData(str), start);
        return buffer;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer buffer, int offset, StringBuffer str, int start, int end) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, buffer);
        }
        buffer.insert(offset, str, start, end);
        postInsert(buffer, oldLength, offset, taintingService.getTaintData(str), start);
        return buffer;
    }

    @Override
    protected StringBuffer insert_booleanImpl(StringBuffer buffer, int offset, boolean str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        // Primitive and char inserts carry no source taint, so only the growth at offset is
        // reported.
        postGrowAt(buffer, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_charImpl(StringBuffer buffer, int offset, char str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        postGrowAt(buffer, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_intImpl(StringBuffer buffer, int offset, int str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        postGrowAt(buffer, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_longImpl(StringBuffer buffer, int offset, long str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        postGrowAt(buffer, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_floatImpl(StringBuffer buffer, int offset, float str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        postGrowAt(buffer, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer insert_doubleImpl(StringBuffer buffer, int offset, double str) {
        int oldLength = buffer.length();
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, buffer);
        }
        buffer.insert(offset, str);
        postGrowAt(buffer, oldLength, offset);
        return buffer;
    }

    @Override
    protected StringBuffer reverseImpl(StringBuffer buffer) {
        // With no taint attached, a plain reverse is enough and nothing else is touched.
        TaintData[] copyTo = taintingService.getTaintData(buffer);
        if (copyTo == null)
            return buffer.reverse();

        // The taint array may need to be replaced by a copy before swapping in place; the copy is
        // stored first so the in-place swaps below change the array the buffer now owns.
        if (taintDataOps.requiresCloneForReverse(copyTo)) {
            TaintData[] newBuffer = taintDataOps.cloneForReverse(copyTo);
            taintingService.updateTaintData(buffer, copyTo, newBuffer);
            copyTo = newBuffer;
        }

        // The storage layout decides the path: char arrays on char-coded runtimes, otherwise
        // Latin-1 or UTF-16 byte arrays chosen by the buffer's current coder.
        if (StringInternals.CHAR_CODED_STRING)
            return reverseImplChar(buffer, copyTo);
        else {
            if (StringInternals.isLatin1Coded(buffer))
                return reverseImplLatin1(buffer, copyTo);
            else
                return reverseImplUtf16(buffer, copyTo);
        }
    }

    private static StringBuffer reverseImplUtf16(StringBuffer buffer, TaintData[] copyTo) {
        // Count and the byte array are read from the buffer's internals so characters can be
        // swapped in place alongside their taint entries.
        int count = StringInternals.getCount(buffer);
        byte[] value = StringInternals.getByteValue(buffer);
        boolean hasSurrogate = false;
        int n = count - 1;
        // Swaps positions j and n - j from the middle outwards; with count 5, n is 4 and j runs 1
        // then 0, swapping 1 with 3 and 0 with 4 and leaving 2 in place, while count 0 or 1 makes
        // j start at -1 so nothing runs.
        for (int j = (n - 1) >> 1; j>=0; j--) {
            char temp = StringInternals.getUtf16Char(value, j);
            char temp2 = StringInternals.getUtf16Char(value, n - j);
            if (!hasSurrogate) {
                // The range from the lowest high surrogate to the highest low surrogate covers
                // every surrogate, so any surrogate seen enables the repair pass.
                hasSurrogate = (temp >= Character.MIN_HIGH_SURROGATE && temp <= Character.MAX_LOW_SURROGATE) ||
                        (temp2 >= Character.MIN_HIGH_SURROGATE && temp2 <= Character.MAX_LOW_SURROGATE);
            }
            StringInternals.putUtf16Char(value, j, temp2);
            StringInternals.putUtf16Char(value, n - j, temp);
            // Each taint entry moves with its character so position i keeps describing the
            // character now stored at i.
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        if (hasSurrogate) {
            // Reverse back all valid surrogate pairs
            for (int i = 0; i < count - 1; i++) {
                char c2 = StringInternals.getUtf16Char(value, i);
                // After a full reversal a valid pair appears as low then high; only that order is
                // swapped back, and unpaired surrogates stay where they landed.
                if (Character.isLowSurrogate(c2)) {
                    char c1 = StringInternals.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        // The first index is kept because i is advanced during the swap; advancing
                        // also skips the second half so it is not checked again as a new pair.
                        int taintI = i;
                        StringInternals.putUtf16Char(value, i++, c1);
                        StringInternals.putUtf16Char(value, i, c2);
                        TaintData tempCopy = copyTo[taintI];
                        copyTo[taintI] = copyTo[i];
                        copyTo[i] = tempCopy;
                    }
                }
            }
        }
        return buffer;
    }

    private static StringBuffer reverseImplLatin1(StringBuffer buffer, TaintData[] copyTo) {
        // Latin-1 bytes hold one character each and can never contain a surrogate, so a single
        // swap pass suffices.
        int count = StringInternals.getCount(buffer);
        byte[] value = StringInternals.getByteValue(buffer);
        int n = count - 1;
        // Same outward-in pairing as the UTF-16 path, using one byte per character.
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = StringInternals.getLatin1Char(value, j);
            char temp2 = StringInternals.getLatin1Char(value, n - j);
            StringInternals.putLatin1Char(value, j, temp2);
            StringInternals.putLatin1Char(value, n - j, temp);
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        return buffer;
    }

    private static StringBuffer reverseImplChar(StringBuffer buffer, TaintData[] copyTo) {
        // The char-coded path mirrors the UTF-16 one but indexes the char array directly.
        int count = StringInternals.getCount(buffer);
        char[] value = StringInternals.getCharValue(buffer);
        boolean hasSurrogate = false;
        int n = count - 1;
        // With count 4, n is 3 and j runs 1 then 0, swapping 1 with 2 and 0 with 3.
        for (int j = (n - 1) >> 1; j >= 0; j--) {
            char temp = value[j];
            char temp2 = value[n - j];
            if (!hasSurrogate) {
                hasSurrogate = (temp >= Character.MIN_HIGH_SURROGATE && temp <= Character.MAX_LOW_SURROGATE) ||
                        (temp2 >= Character.MIN_HIGH_SURROGATE && temp2 <= Character.MAX_LOW_SURROGATE);
            }
            value[j] = temp2;
            value[n - j] = temp;
            TaintData tempCopy = copyTo[j];
            copyTo[j] = copyTo[n - j];
            copyTo[n - j] = tempCopy;
        }
        if (hasSurrogate) {
            // Reverse back all valid surrogate pairs
            for (int i = 0; i < count - 1; i++) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c1 = value[i + 1];
                    if (Character.isHighSurrogate(c1)) {
                        // The taint index is saved before i is advanced so both entries of the
                        // restored pair are swapped back with their characters.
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
        return buffer;
    }

    @Override
    protected String toStringImpl(StringBuffer buffer) {
        // Taint is read from the buffer and sliced to the result's length, since the string holds
        // only the current contents.
        final TaintData[] sourceData = taintingService.getTaintData(buffer);
        final String result = buffer.toString();
        final int length = result.length();
        if (taintDataOps.requiresSlice(sourceData, length)) {
            // The slice is attached only when the check asks for it, so an untainted buffer yields
            // a string with nothing attached.
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, length));
        }
        return result;
    }

    @Override
    protected String substringImpl(StringBuffer buffer, int start, int end) {
        final TaintData[] sourceData = taintingService.getTaintData(buffer);
        // The slice uses the same start and end as the substring, so result index 0 carries the
        // taint of buffer index start.
        final String result = buffer.substring(start, end);
        if (taintDataOps.requiresSlice(sourceData, start, end)) {
            taintingService.setTaintDataDeprecated(result, taintDataOps.slice(sourceData, start, end));
        }
        return result;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuffer buffer, int start, int end) {
        // A subsequence is produced as a tracked substring, so it carries the same sliced taint.
        return substringImpl(buffer, start, end);
    }

    @Override
    protected String substringImpl(StringBuffer buffer, int start) {
        // Delegates through the inherited substring with the current length as end, so buffer
        // length 10 and start 3 slice positions 3 to 10.
        return substring(buffer, start, buffer.length());
    }

    @Override
    protected void setCharAtImpl(StringBuffer buffer, int offset, char chr) {
        // Taint is read before the write; the new char came from a plain value, so its position is
        // cleared rather than copied.
        final TaintData[] data = taintingService.getTaintData(buffer);
        buffer.setCharAt(offset, chr);
        if (taintDataOps.requiresClearCharAt(data, offset)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.clearCharAt(data, offset));
        }
    }

    @Override
    protected void setLengthImpl(StringBuffer buffer, int newLength) {
        final TaintData[] data = taintingService.getTaintData(buffer);
        // Lengths are read before and after because setLength can both truncate and pad, and the
        // taint operations need both to decide which case applies.
        final int beforeLength = buffer.length();
        buffer.setLength(newLength);
        final int afterLength = buffer.length();
        if (taintDataOps.requiresSetLength(data, beforeLength, afterLength)) {
            // Capacity is passed because growing the length may have enlarged the buffer's
            // storage.
            taintingService.updateTaintData(buffer, data, taintDataOps.setLength(data, beforeLength, afterLength, buffer.capacity()));
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuffer buffer) {
        TaintData[] into = taintingService.getTaintData(buffer);
        // Capacity before and after trimming is captured so the taint array can be resized to
        // match the trimmed storage while keeping entries up to length.
        final int beforeCapacity = buffer.capacity();
        buffer.trimToSize();
        final int newCapacity = buffer.capacity();
        final int length = buffer.length();
        if (taintDataOps.requiresTrim(into, buffer.length(), beforeCapacity, newCapacity)) {
            taintingService.updateTaintData(buffer, into, taintDataOps.trim(into, length, beforeCapacity, newCapacity));
        }
    }

    @Override
    protected void getCharsImpl(StringBuffer from, int offset, int end, char[] to, int toOffset) {
        final TaintData[] fromData = taintingService.getTaintData(from);
        // Copies end minus offset taint entries from the buffer's position offset into the
        // destination array starting at toOffset; offset 2 and end 5 copy three entries.
        taintingService.updateTaintData(to, toOffset, fromData, offset, end - offset);
    }

    private void postDelete(StringBuffer buffer, int oldLength, int index) {
        // Taint is read after the deletion; the old and new lengths tell the operation how many
        // entries to drop at index.
        final TaintData[] data = taintingService.getTaintData(buffer);
        final int newLength = buffer.length();
        if (taintDataOps.requiresDelete(data, oldLength, newLength)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.delete(data, oldLength, newLength, index));
        }
    }

    private void postInsert(StringBuffer buffer, int oldLength, int offset, TaintData[] from, int start) {
        // Offset is the insertion point in the buffer and start the offset into the source taint;
        // the inserted length is newLength minus oldLength.
        final TaintData[] data = taintingService.getTaintData(buffer);
        final int newLength = buffer.length();
        if (taintDataOps.requiresInsert(data, oldLength, newLength, from)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.insert(data, oldLength, newLength, offset, from, start, buffer.capacity()));
        }
    }

    private void postGrowAt(StringBuffer buffer, int oldLength, int offset) {
        // Used when inserted text has no source taint; only the room opened at offset is described
        // to the operation.
        final TaintData[] data = taintingService.getTaintData(buffer);
        final int newLength = buffer.length();
        if (taintDataOps.requiresGrowAt(data, oldLength, newLength)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.growAt(data, oldLength, newLength, offset, buffer.capacity()));
        }
    }

    private void postAppend(StringBuffer buffer, int oldLength, TaintData[] from, int start) {
        // The array read before the update is passed to updateTaintData together with its
        // replacement, built from the old length, the new length and the source taint starting at
        // start.
        final TaintData[] data = taintingService.getTaintData(buffer);
        final int newLength = buffer.length();
        if (taintDataOps.requiresAppend(data, oldLength, newLength, from)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.append(data, oldLength, newLength, from, start, buffer.capacity()));
        }
    }

    private void postGrowAtEnd(StringBuffer buffer, int oldLength) {
        // Handles appends with no source taint; a grown tail of newLength minus oldLength entries
        // is added, for example 2 for appending 42.
        final TaintData[] data = taintingService.getTaintData(buffer);
        final int newLength = buffer.length();
        if (taintDataOps.requiresGrowAtEnd(data, oldLength, newLength)) {
            taintingService.updateTaintData(buffer, data, taintDataOps.growAtEnd(data, oldLength, newLength, buffer.capacity()));
        }
    }
}
