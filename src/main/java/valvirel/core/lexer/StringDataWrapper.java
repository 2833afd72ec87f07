/*
 * Gives a DataWrapper over a String: the lexers read characters through it, compare prefixes at
 * chunk edges, look tokens up case-insensitively, and replace text in place. wrap resets the
 * bounds, taint and modified flag and returns the same instance, so each wrap overwrites the
 * previous view. Indices passed to the lookup methods and to toString(int, int) are absolute
 * positions in data, not positions relative to start.
 */
package valvirel.core.lexer;

import valvirel.core.tainting.TaintData;

/**
 * {@link DataWrapper} backed by a {@link String}.
 */
public class StringDataWrapper extends DataWrapper {
    protected String data;

    public DataWrapper wrap(String string, TaintData[] taintData) {
        return wrap(string, 0, string.length(), taintData);
    }

    public DataWrapper wrap(String string, int start, int end, TaintData[] taintData) {
        this.start = start;
        this.offset = start;
        this.end = end;
        this.modified = false;
        setTaintData(taintData);
        this.data = string;
        return this;
    }

    @Override
    public int match(int fromIndex, String value) {
        int valueLength = value.length();
        // The comparison is limited to what remains before end, so a prefix cut off by the end of
        // the chunk can still be reported.
        if (valueLength > end - fromIndex) {
            valueLength = end - fromIndex;
        }
        for (int index = 0; index < valueLength; index++) {
            if (data.charAt(fromIndex + index) != value.charAt(index)) {
                // If the whole value would fit, any mismatch means no match and 0 is returned.
                // Otherwise the count matched so far is returned. For example, value "<!--"
                // against a remaining "<!x" returns 2, while against "<!" it returns 2 through the
                // final return.
                return value.length() <= end - fromIndex ? 0 : index;
            }
        }
        return valueLength;
    }

    @Override
    public int matchIgnoreCase(int fromIndex, String value) {
        int valueLength = value.length();
        if (valueLength > end - fromIndex) {
            valueLength = end - fromIndex;
        }
        for (int index = 0; index < valueLength; index++) {
            if (toLowerCase(data.charAt(fromIndex + index)) != toLowerCase(value.charAt(index))) {
                return value.length() <= end - fromIndex ? 0 : index;
            }
        }
        return valueLength;
    }

    @Override
    public char charAt(int index) {
        return data.charAt(index);
    }

    @Override
    public int indexOf(char character, int fromIndex) {
        return data.indexOf(character, fromIndex);
    }

    @Override
    public int lastIndexOf(String s, int fromIndex) {
        return data.lastIndexOf(s, fromIndex);
    }

    @Override
    public boolean startsWith(String prefix, int toffset) {
        return data.startsWith(prefix, toffset);
    }

    @Override
    public int hashCode() {
        int firstChar = toLowerCase(charAt(offset));
        // Uses only the lower-cased first character and the length, so wrappers that equals treats
        // as the same text (case-insensitive, same length) get the same hash.
        return firstChar << end - offset << (firstChar - 'a');
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof DataWrapper) {
            int index = offset;
            int endIndex = end;
            DataWrapper otherWrapper = (DataWrapper) other;
            // Lengths must agree before the characters are compared; the other wrapper is read
            // from its own offset.
            if (endIndex - index != otherWrapper.available()) {
                return false;
            }
            int otherIndex = otherWrapper.offset;
            while (index < endIndex) {
                if (toLowerCase(charAt(index)) != toLowerCase(otherWrapper.charAt(otherIndex))) {
                    return false;
                }
                index++;
                otherIndex++;
            }
            return true;
        }
        return false;
    }

    @Override
    public void replace(int length, String newData) {
        StringBuilder builder = new StringBuilder();
        // The new string is start..offset, then newData, then offset + length..end. For example,
        // start 2, offset 5, length 3 and newData "ab" keep three leading characters, so the
        // replacement now sits at position 3.
        builder.append(data, start, offset);
        builder.append(newData);
        builder.append(data, offset + length, end);
        String newString = builder.toString();

        shiftTaintData(length, newData.length(), newString.length());
        // offset - start is the replacement's position in the rebuilt string, which now begins at
        // 0.
        setBounds(0, newString.length(), offset - start);
        this.data = newString;
        this.modified = true;
    }

    @Override
    public String toString(int stringStart, int stringEnd) {
        return data.substring(stringStart, stringEnd);
    }

    @Override
    public String toString() {
        return data.substring(start, end);
    }
}
