/*
 * Runs as a self-checking trampoline for StringBuffer operations. The constructor requires it to
 * be the installed implementation, and test() then hands it the StringBufferTrampolineImpl under
 * test; a second call is reported through BuiltInSelfTest.TAINTING.fail. Mutating operations
 * snapshot the buffer before delegating, while read-only ones take the expected value straight
 * from the buffer. Any Throwable raised during delegation or comparison is passed to
 * TaintDebugger.testFailed and its result is thrown. The caller receives the buffer or string
 * returned by the implementation under test.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringBufferTrampoline;

/**
 * A TestStringBufferTrampolineImpl is a StringBufferTrampoline which also calls a
 * secondary StringBufferTrampolineImpl in order to test it. It must be the
 * installed trampoline implementation.
 * 
 * Each method computes the expected result with the plain StringBuffer method
 * on a copy, calls the secondary implementation and compares both with testEquals().
 */
public final class TestStringBufferTrampolineImpl extends StringBufferTrampoline {

    /**
     * The implementation under test stays null until test() is called. Every delegating method
     * below dereferences it inside its try block, so a call made before test() surfaces as a
     * NullPointerException routed through TaintDebugger.testFailed.
     */
    StringBufferTrampolineImpl taintImpl;

    public TestStringBufferTrampolineImpl() {
        boolean setupCorrectly = false;

        // Compares by identity with the trampoline returned by getImpl(); any other installed
        // instance is reported through BuiltInSelfTest.TAINTING.fail.
        if (getImpl() == this) {
            setupCorrectly = true;
        }
        if (!setupCorrectly) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        // Logged under the BUILT_IN_SELF_TEST debug option, so the message depends on that
        // setting.
        ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.StringBuffer testing is enabled");
    }

    public final void test(final StringBufferTrampolineImpl impl) {
        // A non-null taintImpl means an implementation was already bound, and that is reported as
        // a testing error; the check runs before the assignment.
        if (taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        taintImpl = impl;
    }

    private static StringBuffer copy(StringBuffer sb) {
        // Snapshot used as the reference: new StringBuffer(sb) copies the current characters into
        // a separate buffer, so applying the plain JDK operation to it leaves sb untouched for the
        // implementation under test.
        return new StringBuffer(sb);
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer sb, String str) {
        // The expected value must be built before delegating, because the implementation under
        // test edits sb in place. A null str makes the plain append add the four characters
        // "null", which the implementation under test must match.
        StringBuffer expected = copy(sb).append(str);

        try {
            // The returned buffer replaces sb, so the comparison and the caller both see whatever
            // object the implementation under test returned.
            sb = taintImpl.append_StringImpl(sb, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            // Catching Throwable routes any exception or error from the delegate call or from
            // testEquals through testFailed, whose result is thrown.
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder str) {
        // StringBuffer has no public append(StringBuilder), so the reference call goes through
        // append(CharSequence) and uses the builder's characters as they are now.
        StringBuffer expected = copy(sb).append(str);

        try {
            sb = taintImpl.append_StringBuilderImpl(sb, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer str) {
        // If str is sb itself, the copy has the original sb appended to it, doubling the text:
        // "ab" becomes "abab".
        StringBuffer expected = copy(sb).append(str);

        try {
            sb = taintImpl.append_StringBufferImpl(sb, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence s) {
        // A null CharSequence appends "null" in the reference call, so the implementation under
        // test is held to that text too.
        StringBuffer expected = copy(sb).append(s);

        try {
            sb = taintImpl.append_CharSequenceImpl(sb, s);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence str, int start, int end) {
        // The plain method rejects some arguments, such as an end beyond str.length(). Those throw
        // here, outside the try, so the implementation under test never runs and the exception
        // reaches the caller without going through testFailed.
        StringBuffer expected = copy(sb).append(str, start, end);

        try {
            sb = taintImpl.append_CharSequenceImpl(sb, str, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer sb, String str, int offset, int length) {
        // This resolves to StringBuffer.append(CharSequence, int start, int end), so the last two
        // arguments act as start and end indices. For example, "abcdef" with 1 and 3 appends "bc".
        StringBuffer expected = copy(sb).append(str, offset, length);

        try {
            sb = taintImpl.append_StringImpl(sb, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder str, int offset, int length) {
        // Uses the same start and end reading as the String variant, applied to the builder's
        // current characters.
        StringBuffer expected = copy(sb).append(str, offset, length);

        try {
            sb = taintImpl.append_StringBuilderImpl(sb, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer str, int offset, int length) {
        // The range is taken from sb before the copy is extended, so passing sb as str still reads
        // the unchanged text.
        StringBuffer expected = copy(sb).append(str, offset, length);

        try {
            sb = taintImpl.append_StringBufferImpl(sb, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer sb, char[] str) {
        // A null array makes the plain append throw NullPointerException here, before delegation.
        // Unlike the CharSequence variants, it does not append "null".
        StringBuffer expected = copy(sb).append(str);

        try {
            sb = taintImpl.append_charArrayImpl(sb, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer sb, char[] str, int offset, int length) {
        // This char[] overload reads the last two arguments as offset and count: {'a','b','c','d'}
        // with 1 and 2 appends "bc".
        StringBuffer expected = copy(sb).append(str, offset, length);

        try {
            sb = taintImpl.append_charArrayImpl(sb, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_booleanImpl(StringBuffer sb, boolean b) {
        // The reference appends "true" or "false", so the implementation under test must produce
        // the same four or five characters.
        StringBuffer expected = copy(sb).append(b);

        try {
            sb = taintImpl.append_booleanImpl(sb, b);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_charImpl(StringBuffer sb, char c) {
        // Exactly one char is added, so a match requires the buffer to grow by one with the
        // earlier characters unchanged.
        StringBuffer expected = copy(sb).append(c);

        try {
            sb = taintImpl.append_charImpl(sb, c);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_intImpl(StringBuffer sb, int i) {
        // The decimal text of i is the expected suffix: -42 adds the three characters "-42".
        StringBuffer expected = copy(sb).append(i);

        try {
            sb = taintImpl.append_intImpl(sb, i);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_longImpl(StringBuffer sb, long lng) {
        // Long.MIN_VALUE gives the longest text, twenty characters including the sign.
        StringBuffer expected = copy(sb).append(lng);

        try {
            sb = taintImpl.append_longImpl(sb, lng);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_floatImpl(StringBuffer sb, float f) {
        // The text follows Float.toString: 1.0f appends "1.0" and NaN appends "NaN".
        StringBuffer expected = copy(sb).append(f);

        try {
            sb = taintImpl.append_floatImpl(sb, f);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer append_doubleImpl(StringBuffer sb, double d) {
        // The text follows Double.toString: 1e10 appends "1.0E10".
        StringBuffer expected = copy(sb).append(d);

        try {
            sb = taintImpl.append_doubleImpl(sb, d);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer appendCodePointImpl(StringBuffer sb, int codePoint) {
        // A supplementary code point adds two chars, so 0x1F600 grows the length by 2. An invalid
        // code point throws IllegalArgumentException here, before delegation.
        StringBuffer expected = copy(sb).appendCodePoint(codePoint);

        try {
            sb = taintImpl.appendCodePointImpl(sb, codePoint);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer deleteImpl(StringBuffer sb, int start, int end) {
        // StringBuffer.delete clamps end to the length, so "abcde" with 1 and 99 yields "a". A
        // start greater than the clamped end throws before delegation.
        StringBuffer expected = copy(sb).delete(start, end);

        try {
            sb = taintImpl.deleteImpl(sb, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer deleteCharAtImpl(StringBuffer sb, int index) {
        // The index must be below the current length; deleteCharAt on "abc" with 3 throws here, so
        // sb is never handed to the implementation under test.
        StringBuffer expected = copy(sb).deleteCharAt(index);

        try {
            sb = taintImpl.deleteCharAtImpl(sb, index);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer replace_StringImpl(StringBuffer sb, int start, int end, String str) {
        // Replace also clamps end to the length: "abcde" with 1, 99 and "X" yields "aX".
        StringBuffer expected = copy(sb).replace(start, end, str);

        try {
            sb = taintImpl.replace_StringImpl(sb, start, end, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer sb, int index, char[] str, int offset, int length) {
        // Inserts length chars from str, starting at offset, at position index: "ad" with index 1,
        // {'b','c','x'}, 0 and 2 gives "abcd".
        StringBuffer expected = copy(sb).insert(index, str, offset, length);

        try {
            sb = taintImpl.insert_charArrayImpl(sb, index, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer sb, int index, String str) {
        // A null String inserts "null" in the reference, so "ab" at index 1 becomes "anullb".
        StringBuffer expected = copy(sb).insert(index, str);

        try {
            sb = taintImpl.insert_StringImpl(sb, index, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer sb, int index, char[] str) {
        // The index may equal the length, which places the array at the end.
        StringBuffer expected = copy(sb).insert(index, str);

        try {
            sb = taintImpl.insert_charArrayImpl(sb, index, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer sb, int index, CharSequence s) {
        // An index outside 0 to the length throws in the reference, before delegation.
        StringBuffer expected = copy(sb).insert(index, s);

        try {
            sb = taintImpl.insert_CharSequenceImpl(sb, index, s);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer sb, int index, StringBuilder s) {
        // StringBuffer has no insert overload for StringBuilder, so the reference uses insert(int,
        // CharSequence).
        StringBuffer expected = copy(sb).insert(index, s);

        try {
            sb = taintImpl.insert_StringBuilderImpl(sb, index, s);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer sb, int index, StringBuffer s) {
        // When s is sb itself, the copy receives the original text: "ab" inserted into itself at 1
        // gives "aabb".
        StringBuffer expected = copy(sb).insert(index, s);

        try {
            sb = taintImpl.insert_StringBufferImpl(sb, index, s);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer sb, int index, CharSequence s, int start, int end) {
        // start and end select the characters of s: inserting "xyz" with 0 and 2 at index 1 of
        // "ab" gives "axyb".
        StringBuffer expected = copy(sb).insert(index, s, start, end);

        try {
            sb = taintImpl.insert_CharSequenceImpl(sb, index, s, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer sb, int index, String s, int start, int end) {
        // String ranges use the same start and end reading as the CharSequence variant.
        StringBuffer expected = copy(sb).insert(index, s, start, end);

        try {
            sb = taintImpl.insert_StringImpl(sb, index, s, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer sb, int index, StringBuilder s, int start, int end) {
        StringBuffer expected = copy(sb).insert(index, s, start, end);

        try {
            sb = taintImpl.insert_StringBuilderImpl(sb, index, s, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer sb, int index, StringBuffer s, int start, int end) {
        StringBuffer expected = copy(sb).insert(index, s, start, end);

        try {
            sb = taintImpl.insert_StringBufferImpl(sb, index, s, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_booleanImpl(StringBuffer sb, int index, boolean b) {
        // Inserts "true" or "false" at index and shifts the later characters right.
        StringBuffer expected = copy(sb).insert(index, b);

        try {
            sb = taintImpl.insert_booleanImpl(sb, index, b);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_charImpl(StringBuffer sb, int index, char c) {
        StringBuffer expected = copy(sb).insert(index, c);

        try {
            sb = taintImpl.insert_charImpl(sb, index, c);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_intImpl(StringBuffer sb, int index, int i) {
        // For example, 10 inserted at index 0 of "ab" gives "10ab".
        StringBuffer expected = copy(sb).insert(index, i);

        try {
            sb = taintImpl.insert_intImpl(sb, index, i);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_longImpl(StringBuffer sb, int index, long lng) {
        StringBuffer expected = copy(sb).insert(index, lng);

        try {
            sb = taintImpl.insert_longImpl(sb, index, lng);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_floatImpl(StringBuffer sb, int index, float f) {
        StringBuffer expected = copy(sb).insert(index, f);

        try {
            sb = taintImpl.insert_floatImpl(sb, index, f);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer insert_doubleImpl(StringBuffer sb, int index, double d) {
        StringBuffer expected = copy(sb).insert(index, d);

        try {
            sb = taintImpl.insert_doubleImpl(sb, index, d);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuffer reverseImpl(StringBuffer sb) {
        // StringBuffer.reverse keeps surrogate pairs in their original order, so a pair is not
        // split into two lone surrogates, and the implementation under test has to match that.
        StringBuffer expected = copy(sb).reverse();

        try {
            sb = taintImpl.reverseImpl(sb);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected String toStringImpl(StringBuffer sb) {
        String actual = null;

        try {
            actual = taintImpl.toStringImpl(sb);
            // No snapshot is needed because toString does not change sb, so the buffer itself
            // serves as the expected value for the returned string.
            TaintDebugger.testEquals(sb, actual);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return actual;
    }

    @Override
    protected String substringImpl(StringBuffer sb, int start, int end) {
        // Read-only operations take the expected value straight from sb, computed before
        // delegation just as the mutating ones are.
        String expected = sb.substring(start, end);
        String actual = null;

        try {
            actual = taintImpl.substringImpl(sb, start, end);
            TaintDebugger.testEquals(expected, actual);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return actual;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuffer sb, int start, int end) {
        // StringBuffer.subSequence returns the same text as substring, so the expected value here
        // is a String held as a CharSequence.
        CharSequence expected = sb.subSequence(start, end);
        CharSequence actual = null;

        try {
            actual = taintImpl.subSequenceImpl(sb, start, end);
            TaintDebugger.testEquals(expected, actual);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return actual;
    }

    @Override
    protected String substringImpl(StringBuffer sb, int start) {
        // substring(start) runs to the end: "abcde" with 2 gives "cde", and a start equal to the
        // length gives an empty string.
        String expected = sb.substring(start);
        String actual = null;

        try {
            actual = taintImpl.substringImpl(sb, start);
            TaintDebugger.testEquals(expected, actual);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return actual;
    }

    @Override
    protected void setCharAtImpl(StringBuffer sb, int index, char ch) {
        StringBuffer expected = copy(sb);
        // setCharAt returns void, so the copy is changed in a separate statement instead of being
        // chained.
        expected.setCharAt(index, ch);

        try {
            taintImpl.setCharAtImpl(sb, index, ch);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return;
    }

    @Override
    protected void setLengthImpl(StringBuffer sb, int length) {
        StringBuffer expected = copy(sb);
        expected.setLength(length);

        try {
            taintImpl.setLengthImpl(sb, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return;
    }

    @Override
    protected void trimToSizeImpl(StringBuffer sb) {
        StringBuffer expected = copy(sb);
        // trimToSize affects only capacity, so expected holds the same characters that sb held
        // before the call.
        expected.trimToSize();

        try {
            taintImpl.trimToSizeImpl(sb);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return;
    }

    @Override
    protected void getCharsImpl(StringBuffer sb, int sourceStart, int sourceEnd, char[] target, int targetStart) {
        // intended to be empty
    }
}
