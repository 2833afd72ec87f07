/*
 * Lexer data wrapper that reads a String's internal backing array directly. Depending on how the
 * runtime stores strings, it holds either a char array or a byte array coded as Latin-1 or UTF-16,
 * and each read operation branches three ways on that choice. wrap resets bounds, taint and
 * backing fields for a new input, and replace reloads the backing fields afterward.
 * matchIgnoreCase, equals and hashCode ignore case only for ASCII A to Z.
 */
package valvirel.core.lexer;

import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringInternals;

public final class FastStringDataWrapper extends StringDataWrapper {
    private char[] charData;
    private byte[] byteData;

    /**
     * Only read when byteData is in use; tells whether each char is one byte or two.
     */
    private boolean isLatin1Coded;

    /**
     * Fully reinitialises this instance for a new input, so one wrapper can be reused across
     * strings; offset starts at start.
     */
    @Override
    public final DataWrapper wrap(String input, int start, int end, TaintData[] taintData) {
        this.start = start;
        offset = start;
        this.end = end;
        modified = false;
        setTaintData(taintData);

        data = input;

        resetContentFields(input);

        return this;
    }

    private final void resetContentFields(String input) {
        // The flag reports how the running JVM stores String contents; exactly one of charData and
        // byteData is set afterward.
        if (StringInternals.CHAR_CODED_STRING) {
            this.charData = StringInternals.getCharValue(input);
            this.byteData = null;

            this.isLatin1Coded = false;
        } else {
            this.charData = null;
            this.byteData = StringInternals.getByteValue(input);

            this.isLatin1Coded = StringInternals.isLatin1Coded(input);
        }
    }

    /**
     * Returns expected.length() on a full match and 0 on a mismatch when expected fits before end;
     * when expected runs past end, returns how many leading chars matched. E.g. remaining "ab"
     * against "abc" gives 2, "ax" gives 1, and "abd" against "abc" with room gives 0.
     */
    @Override
    public final int match(int offset, String expected) {
        // Limits the comparison to the chars left before end so the loop never reads past the
        // window.
        final int length = Math.min(expected.length(), end - offset);

        int matched;

        if (charData != null) {
            matched = matchChar(offset, expected, length);
        } else if (isLatin1Coded) {
            matched = matchLatin1(offset, expected, length);
        } else {
            matched = matchUtf16(offset, expected, length);
        }

        return matched;
    }

    private final int matchLatin1(int offset, String expected, int length) {
        byte[] value = byteData;

        for (int i = 0; i < length; i++) {
            if (getLatin1Char(value, offset + i) != expected.charAt(i)) {
                return expected.length() <= end - offset ? 0 : i;
            }
        }

        return length;
    }

    /**
     * Masking with 0xFF reads the byte as unsigned, so 0xE9 gives 233 rather than a negative
     * value.
     */
    private static char getLatin1Char(byte[] value, int index) {
        return (char)(value[index] & 0xFF);
    }

    private final int matchUtf16(int offset, String expected, int length) {
        byte[] value = byteData;

        for (int i = 0; i < length; i++) {
            if (getUtf16Char(value, offset + i) != expected.charAt(i)) {
                return expected.length() <= end - offset ? 0 : i;
            }
        }

        return length;
    }

    /**
     * Each char takes two bytes, so char index 3 reads bytes 6 and 7; the StringInternals shift
     * constants decide which byte is high.
     */
    private static char getUtf16Char(byte[] value, int index) {
        index <<= 1;
        return (char)(
                ((value[index++] & 0xff) << StringInternals.HI_BYTE_SHIFT) |
                ((value[index] & 0xff) << StringInternals.LO_BYTE_SHIFT));
    }

    private final int matchChar(int offset, String expected, int length) {
        char[] value = charData;

        for (int i = 0; i < length; i++) {
            if (value[offset + i] != expected.charAt(i)) {
                return expected.length() <= end - offset ? 0 : i;
            }
        }

        return length;
    }

    /**
     * Same return rule as match, with both sides lowered through toLowerCase so only ASCII case
     * differences are ignored.
     */
    @Override
    public final int matchIgnoreCase(int offset, String expected) {
        final int length = Math.min(expected.length(), end - offset);

        int matched;

        if (charData != null) {
            matched = matchIgnoreCaseChar(offset, expected, length);
        } else if (isLatin1Coded) {
            matched = matchIgnoreCaseLatin1(offset, expected, length);
        } else {
            matched = matchIgnoreCaseUtf16(offset, expected, length);
        }

        return matched;
    }

    private final int matchIgnoreCaseChar(int offset, String expected, int length) {
        char[] value = charData;

        for (int i = 0; i < length; i++) {
            if (toLowerCase(value[offset + i]) != toLowerCase(expected.charAt(i))) {
                return expected.length() <= end - offset ? 0 : i;
            }
        }

        return length;
    }

    private final int matchIgnoreCaseLatin1(int offset, String expected, int length) {
        byte[] value = byteData;

        for (int i = 0; i < length; i++) {
            if (toLowerCase(getLatin1Char(value, offset + i)) != toLowerCase(expected.charAt(i))) {
                return expected.length() <= end - offset ? 0 : i;
            }
        }

        return length;
    }

    private final int matchIgnoreCaseUtf16(int offset, String expected, int length) {
        byte[] value = byteData;

        for (int i = 0; i < length; i++) {
            if (toLowerCase(getUtf16Char(value, offset + i)) != toLowerCase(expected.charAt(i))) {
                return expected.length() <= end - offset ? 0 : i;
            }
        }

        return length;
    }

    /**
     * No check against start or end; offset indexes the backing data directly.
     */
    @Override
    public final char charAt(int offset) {
        char[] value = charData;
        if (value != null) {
            return value[offset];
        } else if (isLatin1Coded) {
            return getLatin1Char(byteData, offset);
        } else {
            return getUtf16Char(byteData, offset);
        }
    }

    /**
     * Scans from the given index up to the field end, exclusive, and returns the absolute index or
     * -1.
     */
    @Override
    public final int indexOf(char expected, int start) {
        if (charData != null) {
            return indexOfChar(expected, start);
        } else if (isLatin1Coded) {
            return indexOfLatin1(expected, start);
        } else {
            return indexOfUtf16(expected, start);
        }
    }

    private final int indexOfChar(char expected, int start) {
        final int end = this.end;
        final char[] cdata = this.charData;

        for (int i = start; i < end; i++) {
            if (cdata[i] == expected) {
                return i;
            }
        }
        return -1;
    }

    private final int indexOfLatin1(char expected, int start) {
        final int end = this.end;
        final byte[] value = this.byteData;

        for (int i = start; i < end; i++) {
            if (getLatin1Char(value, i) == expected) {
                return i;
            }
        }
        return -1;
    }

    private final int indexOfUtf16(char expected, int start) {
        final int end = this.end;
        final byte[] value = this.byteData;

        for (int i = start; i < end; i++) {
            if (getUtf16Char(value, i) == expected) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Hashes only the lowercased first char and the remaining length, which wrappers equal under
     * equals share.
     */
    @Override
    public final int hashCode() {
        if (charData != null) {
            return hashCodeChar();
        } else if (isLatin1Coded) {
            return hashCodeLatin1();
        } else {
            return hashCodeUtf16();
        }
    }

    private final int hashCodeChar() {
        final int offset = this.offset;

        int c = toLowerCase(charData[offset]);
        // Java masks int shift counts to their low five bits. E.g. "ab" with offset 0 and end 2:
        // 97 << 2 is 388, then << 0 keeps 388.
        c = (c << (end - offset)) << (c - 'a');
        return c;
    }

    private final int hashCodeLatin1() {
        final int offset = this.offset;

        int c = toLowerCase(getLatin1Char(byteData, offset));
        c = (c << (end - offset)) << (c - 'a');
        return c;
    }

    private final int hashCodeUtf16() {
        final int offset = this.offset;

        int c = toLowerCase(getUtf16Char(byteData, offset));
        c = (c << (end - offset)) << (c - 'a');
        return c;
    }

    /**
     * Compares this window from offset to end against the other's from its offset, ignoring ASCII
     * case; the other is read through charAt, so any DataWrapper subclass works.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DataWrapper)) {
            return false;
        }

        final int offset = this.offset;
        final int end = this.end;
        DataWrapper other = (DataWrapper) o;
        // Different remaining lengths fail early, which also keeps reads of the other within its
        // own window.
        if (end - offset != other.available()) {
            return false;
        }

        boolean equal;

        if (charData != null) {
            equal = equalsChar(other, offset, end);
        } else if (isLatin1Coded) {
            equal = equalsLatin1(other, offset, end);
        } else {
            equal = equalsUtf16(other, offset, end);
        }

        return equal;
    }

    private final boolean equalsChar(DataWrapper other, int offset, int end) {
        char[] cdata = charData;

        int otherOffset = other.offset;
        for (int i = offset; i < end; i++) {
            if (toLowerCase(cdata[i]) != toLowerCase(other.charAt(otherOffset))) {
                return false;
            }
            otherOffset++;
        }
        return true;
    }

    private final boolean equalsLatin1(DataWrapper other, int offset, int end) {
        byte[] value = byteData;

        int otherOffset = other.offset;
        for (int i = offset; i < end; i++) {
            if (toLowerCase(getLatin1Char(value, i)) != toLowerCase(other.charAt(otherOffset))) {
                return false;
            }
            otherOffset++;
        }
        return true;
    }

    private final boolean equalsUtf16(DataWrapper other, int offset, int end) {
        byte[] value = byteData;

        int otherOffset = other.offset;
        for (int i = offset; i < end; i++) {
            if (toLowerCase(getUtf16Char(value, i)) != toLowerCase(other.charAt(otherOffset))) {
                return false;
            }
            otherOffset++;
        }
        return true;
    }

    /**
     * The backing fields are reloaded from data after the base replace so later reads follow the
     * string left there.
     */
    @Override
    public void replace(int toReplace, String newContent) {
        super.replace(toReplace, newContent);
        resetContentFields(data);
    }
}
