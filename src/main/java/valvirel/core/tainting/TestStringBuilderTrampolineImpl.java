/*
 * Runs a taint-tracking StringBuilder trampoline alongside plain StringBuilder calls, so that its
 * string results can be checked at run time. The constructor confirms that getImpl() returns this
 * object. test() must then hand over the StringBuilderTrampolineImpl to check, once, before any
 * trampoline method runs; until then each override reaches a null taintImpl inside its try, and
 * the resulting exception goes through TaintDebugger.testFailed. Apart from getCharsImpl, each
 * override gets the plain result, delegates with the same arguments and compares the two with
 * TaintDebugger.testEquals. Where there is a result, it returns the delegate's, so callers receive
 * the delegate's object and never the plain copy.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringBuilderTrampoline;

/**
 * A TestStringBuilderTrampolineImpl is a StringBuilderTrampoline which also calls a
 * secondary StringBuilderTrampolineImpl in order to test it. It must be the
 * installed trampoline implementation.
 * 
 * Each method computes the expected result with the plain StringBuilder method
 * on a copy, calls the secondary implementation and compares both with testEquals().
 */
public final class TestStringBuilderTrampolineImpl extends StringBuilderTrampoline {

    /**
     * The implementation under test; it stays null until test() sets it, and every override calls
     * it unguarded.
     */
    StringBuilderTrampolineImpl taintImpl;

    /**
     * By the time this body runs, the superclass constructor has finished, so getImpl() reflects
     * any registration already made.
     */
    public TestStringBuilderTrampolineImpl() {
        boolean setupCorrectly = false;

        // Any other object returned here means trampoline calls are routed somewhere other than
        // this tester, which is reported as a self-test failure.
        if (getImpl() == this) {
            setupCorrectly = true;
        }
        if (!setupCorrectly) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        // Logged under the BUILT_IN_SELF_TEST debug option, so it shows only when that option is
        // enabled.
        ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.StringBuilder testing is enabled");
    }

    /**
     * Accepts one implementation for the lifetime of this object; a second call, when taintImpl is
     * already set, is reported as a self-test failure before the assignment.
     */
    public final void test(final StringBuilderTrampolineImpl impl) {
        if (taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        taintImpl = impl;
    }

    /**
     * The expected value has to be computed on a separate builder, because the implementation under
     * test changes sb in place.
     */
    private static StringBuilder copy(StringBuilder sb) {
        // The copy holds the same characters in its own buffer, so a mutation applied to it leaves
        // sb as the caller passed it.
        return new StringBuilder(sb);
    }

    /**
     * Every mutator follows the same order. First the expected result is built outside the try, so
     * an invalid argument raises the normal StringBuilder exception rather than a test failure.
     * Then the call is delegated and its result compared.
     */
    @Override
    protected StringBuilder append_StringImpl(StringBuilder sb, String str) {
        // Example: with sb holding "ab" and str "cd", expected is "abcd". A null str appends the
        // four characters "null", as plain StringBuilder does.
        StringBuilder expected = copy(sb).append(str);

        try {
            // sb is reassigned to whatever builder the delegate returns, so the comparison and the
            // return value both use the delegate's object, even if it is not the one passed in.
            sb = taintImpl.append_StringImpl(sb, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            // This catch also covers a mismatch raised by testEquals, so a wrong result and a
            // crash in the delegate are both reported the same way.
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder str) {
        StringBuilder expected = copy(sb).append(str);

        try {
            sb = taintImpl.append_StringBuilderImpl(sb, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer str) {
        StringBuilder expected = copy(sb).append(str);

        try {
            sb = taintImpl.append_StringBufferImpl(sb, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s) {
        StringBuilder expected = copy(sb).append(s);

        try {
            sb = taintImpl.append_CharSequenceImpl(sb, s);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence str, int start, int end) {
        // Example: sb "x" with str "hello", start 1 and end 3 gives "xel"; end is an exclusive
        // index, not a length.
        StringBuilder expected = copy(sb).append(str, start, end);

        try {
            sb = taintImpl.append_CharSequenceImpl(sb, str, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    public StringBuilder append_StringImpl(StringBuilder sb, String str, int offset, int length) {
        // With a String argument this resolves to StringBuilder.append(CharSequence, int, int), so
        // offset and length act as start and end indices. For example, "hello", 1, 3 appends "el"
        // (two chars), not three chars.
        StringBuilder expected = copy(sb).append(str, offset, length);

        try {
            sb = taintImpl.append_StringImpl(sb, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder str, int offset, int length) {
        // The same overload, append(CharSequence, int, int), is chosen for a StringBuilder
        // argument, so the two ints are start and end indices.
        StringBuilder expected = copy(sb).append(str, offset, length);

        try {
            sb = taintImpl.append_StringBuilderImpl(sb, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer str, int offset, int length) {
        // A StringBuffer is also a CharSequence, so the two ints are used as start and end indices
        // here as well.
        StringBuilder expected = copy(sb).append(str, offset, length);

        try {
            sb = taintImpl.append_StringBufferImpl(sb, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder sb, char[] str) {
        StringBuilder expected = copy(sb).append(str);

        try {
            sb = taintImpl.append_charArrayImpl(sb, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder sb, char[] str, int offset, int length) {
        // Here the char[] overload applies, where the ints really are offset and count:
        // {'a','b','c','d'}, 1, 2 appends "bc".
        StringBuilder expected = copy(sb).append(str, offset, length);

        try {
            sb = taintImpl.append_charArrayImpl(sb, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_booleanImpl(StringBuilder sb, boolean b) {
        // The plain form of a boolean is the text "true" or "false", which the delegate must match
        // exactly.
        StringBuilder expected = copy(sb).append(b);

        try {
            sb = taintImpl.append_booleanImpl(sb, b);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_charImpl(StringBuilder sb, char c) {
        StringBuilder expected = copy(sb).append(c);

        try {
            sb = taintImpl.append_charImpl(sb, c);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_intImpl(StringBuilder sb, int i) {
        StringBuilder expected = copy(sb).append(i);

        try {
            sb = taintImpl.append_intImpl(sb, i);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_longImpl(StringBuilder sb, long lng) {
        StringBuilder expected = copy(sb).append(lng);

        try {
            sb = taintImpl.append_longImpl(sb, lng);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder sb, float f) {
        // Float text follows Float.toString, so 1.0f appends "1.0" and 1e10f appends "1.0E10".
        StringBuilder expected = copy(sb).append(f);

        try {
            sb = taintImpl.append_floatImpl(sb, f);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder sb, double d) {
        StringBuilder expected = copy(sb).append(d);

        try {
            sb = taintImpl.append_doubleImpl(sb, d);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder sb, int codePoint) {
        // A supplementary code point such as 0x10000 adds two chars (a surrogate pair). An invalid
        // code point throws IllegalArgumentException here, before the delegate is called.
        StringBuilder expected = copy(sb).appendCodePoint(codePoint);

        try {
            sb = taintImpl.appendCodePointImpl(sb, codePoint);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder deleteImpl(StringBuilder sb, int start, int end) {
        // StringBuilder.delete clamps end to the length, so "abcdef" with start 2 and end 10
        // leaves "ab"; the delegate must clamp the same way.
        StringBuilder expected = copy(sb).delete(start, end);

        try {
            sb = taintImpl.deleteImpl(sb, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder sb, int index) {
        // An index outside 0 to length-1 throws here, before the try, so the caller sees the
        // normal StringIndexOutOfBoundsException.
        StringBuilder expected = copy(sb).deleteCharAt(index);

        try {
            sb = taintImpl.deleteCharAtImpl(sb, index);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder replace_StringImpl(StringBuilder sb, int start, int end, String str) {
        // Example: "abcdef" with start 1, end 3 and "X" gives "aXdef"; an end past the length is
        // clamped, as in delete.
        StringBuilder expected = copy(sb).replace(start, end, str);

        try {
            sb = taintImpl.replace_StringImpl(sb, start, end, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder sb, int index, char[] str, int offset, int length) {
        // index is the insertion point in sb, while offset and length select chars from str: "ab"
        // with index 1, {'x','y','z'}, 0, 2 gives "axyb".
        StringBuilder expected = copy(sb).insert(index, str, offset, length);

        try {
            sb = taintImpl.insert_charArrayImpl(sb, index, str, offset, length);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder sb, int index, String str) {
        // Inserting at index equal to the length appends; a null String inserts "null".
        StringBuilder expected = copy(sb).insert(index, str);

        try {
            sb = taintImpl.insert_StringImpl(sb, index, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder sb, int index, char[] str) {
        StringBuilder expected = copy(sb).insert(index, str);

        try {
            sb = taintImpl.insert_charArrayImpl(sb, index, str);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder sb, int index, CharSequence s) {
        StringBuilder expected = copy(sb).insert(index, s);

        try {
            sb = taintImpl.insert_CharSequenceImpl(sb, index, s);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder sb, int index, StringBuilder s) {
        StringBuilder expected = copy(sb).insert(index, s);

        try {
            sb = taintImpl.insert_StringBuilderImpl(sb, index, s);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder sb, int index, StringBuffer s) {
        StringBuilder expected = copy(sb).insert(index, s);

        try {
            sb = taintImpl.insert_StringBufferImpl(sb, index, s);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder sb, int index, CharSequence s, int start, int end) {
        // This overload takes start and end indices into s: "ab" with index 1, s "xyz", start 0
        // and end 2 gives "axyb".
        StringBuilder expected = copy(sb).insert(index, s, start, end);

        try {
            sb = taintImpl.insert_CharSequenceImpl(sb, index, s, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder sb, int index, String s, int start, int end) {
        // A String argument resolves to insert(int, CharSequence, int, int), so start and end are
        // indices into s, as in the CharSequence case.
        StringBuilder expected = copy(sb).insert(index, s, start, end);

        try {
            sb = taintImpl.insert_StringImpl(sb, index, s, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder sb, int index, StringBuilder s, int start, int end) {
        StringBuilder expected = copy(sb).insert(index, s, start, end);

        try {
            sb = taintImpl.insert_StringBuilderImpl(sb, index, s, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder sb, int index, StringBuffer s, int start, int end) {
        StringBuilder expected = copy(sb).insert(index, s, start, end);

        try {
            sb = taintImpl.insert_StringBufferImpl(sb, index, s, start, end);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder sb, int index, boolean b) {
        StringBuilder expected = copy(sb).insert(index, b);

        try {
            sb = taintImpl.insert_booleanImpl(sb, index, b);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_charImpl(StringBuilder sb, int index, char c) {
        StringBuilder expected = copy(sb).insert(index, c);

        try {
            sb = taintImpl.insert_charImpl(sb, index, c);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_intImpl(StringBuilder sb, int index, int i) {
        // Numbers are inserted as their decimal text: "ab" with index 1 and 42 gives "a42b".
        StringBuilder expected = copy(sb).insert(index, i);

        try {
            sb = taintImpl.insert_intImpl(sb, index, i);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_longImpl(StringBuilder sb, int index, long lng) {
        StringBuilder expected = copy(sb).insert(index, lng);

        try {
            sb = taintImpl.insert_longImpl(sb, index, lng);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_floatImpl(StringBuilder sb, int index, float f) {
        StringBuilder expected = copy(sb).insert(index, f);

        try {
            sb = taintImpl.insert_floatImpl(sb, index, f);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder sb, int index, double d) {
        StringBuilder expected = copy(sb).insert(index, d);

        try {
            sb = taintImpl.insert_doubleImpl(sb, index, d);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    protected StringBuilder reverseImpl(StringBuilder sb) {
        // Plain reverse keeps each surrogate pair in order, so the delegate must reverse a
        // supplementary character as a unit: "ab" gives "ba".
        StringBuilder expected = copy(sb).reverse();

        try {
            sb = taintImpl.reverseImpl(sb);
            TaintDebugger.testEquals(expected, sb);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return sb;
    }

    @Override
    public String toStringImpl(StringBuilder sb) {
        // No expected value is built in advance, because toString does not change sb; sb itself is
        // compared with the returned String.
        String actual = null;

        try {
            actual = taintImpl.toStringImpl(sb);
            TaintDebugger.testEquals(sb, actual);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
        return actual;
    }

    @Override
    protected String substringImpl(StringBuilder sb, int start, int end) {
        // substring does not modify sb, so no copy is needed. Computing it outside the try lets
        // bad indices throw StringIndexOutOfBoundsException to the caller.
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
    protected CharSequence subSequenceImpl(StringBuilder sb, int start, int end) {
        // This is the plain subSequence result; the delegate's CharSequence is the one returned,
        // so any taint it carries reaches the caller.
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
    protected String substringImpl(StringBuilder sb, int start) {
        // Example: "hello" with start 2 gives "llo"; start equal to the length gives an empty
        // string.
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
    protected void setCharAtImpl(StringBuilder sb, int index, char ch) {
        // setCharAt returns void, so the copy is made first and changed in a separate statement
        // instead of chained.
        StringBuilder expected = copy(sb);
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
    protected void setLengthImpl(StringBuilder sb, int length) {
        StringBuilder expected = copy(sb);
        // A longer length pads with '\0' chars: "ab" set to 4 becomes "ab" followed by two zero
        // chars. A shorter length truncates, and a negative length throws here.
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
    protected void trimToSizeImpl(StringBuilder sb) {
        StringBuilder expected = copy(sb);
        // trimToSize changes only capacity, not content, so this check passes only if the delegate
        // leaves the chars as they were.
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
    protected void getCharsImpl(StringBuilder sb, int sourceStart, int sourceEnd, char[] target, int targetStart) {
        // The chars are already in target; only the taint is recorded, so there is nothing to
        // compare.
        try {
            taintImpl.getCharsImpl(sb, sourceStart, sourceEnd, target, targetStart);
        } catch (final Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }
}
