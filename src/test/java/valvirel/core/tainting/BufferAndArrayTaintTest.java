/*
 * Checks that taint survives string buffers, char arrays, builder inserts and URL encoding, using
 * the tainting service that AgentTainting builds. Each test makes a tainted string with
 * newTaintedString and passes it through a static trampoline method. It then compares the per-char
 * TaintData array that getTaintData returns for the result.
 */
package valvirel.core.tainting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.trampolines.StringBufferTrampoline;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.trampolines.StringTrampoline;
import valvirel.core.trampolines.TaintPropagationTrampoline;

/**
 * Text appended to a string buffer, chars taken out of a string and copied, and URL-encoded text
 * keep the taint of each char in the tainting service the agent builds.
 */
class BufferAndArrayTaintTest {

    /**
     * Set once before any test runs and shared by all of them; each test builds its own TaintData
     * to compare against.
     */
    private static TaintingService taint;

    @BeforeAll
    static void install() throws Exception {
        taint = AgentTainting.install();
    }

    @Test
    void bufferAndArrayCopiesKeepTheTaintOfTheirChars() {
        final TaintData data = new TaintData(TaintSource.DATABASE, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
        final String value = taint.newTaintedString("abc", data);

        final StringBuffer buffer = StringBufferTrampoline.append_String(new StringBuffer("q="), value);
        // The untainted "q=" gives two null entries and "abc" gives three entries of data, five in
        // all. The taint is read from the string that the trampoline's toString returns.
        assertArrayEquals(new TaintData[] {null, null, data, data, data}, taint.getTaintData(StringBufferTrampoline.toString(buffer)));

        final char[] chars = StringTrampoline.toCharArray(value);
        assertArrayEquals(new TaintData[] {data, data, data}, taint.getTaintData(chars));
        // Copies indexes 1 and 2, the end being exclusive, so only the taint of those two chars
        // should carry over.
        final char[] copy = TaintPropagationTrampoline.copyOf(chars, 1, 3);
        assertEquals("bc", new String(copy));
        assertArrayEquals(new TaintData[] {data, data}, taint.getTaintData(copy));
    }

    @Test
    void aCodePointAppendedToATaintedBufferIsItsChars() {
        final TaintData data = new TaintData(TaintSource.DATABASE, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
        final StringBuffer buffer = StringBufferTrampoline.append_String(new StringBuffer(), taint.newTaintedString("a", data));

        // Code point 0x1F600 lies outside the basic plane, so it is appended as a surrogate pair
        // of two chars.
        StringBufferTrampoline.appendCodePoint(buffer, 0x1F600);

        assertEquals("a\uD83D\uDE00", StringBufferTrampoline.toString(buffer));
    }

    @Test
    void aSliceInsertedIntoABuilderKeepsTheTaintOfItsChars() {
        final TaintData data = new TaintData(TaintSource.DATABASE, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
        final String value = taint.newTaintedString("q=abc", new TaintData[] {null, null, data, data, data});

        // Chars 2 to 5 (exclusive) of "q=abc" are "abc", inserted at index 1 of "[]". Their taint
        // moves with them, and the brackets stay null.
        final StringBuilder builder = StringBuilderTrampoline.insert_CharSequence(new StringBuilder("[]"), 1, value, 2, 5);

        assertEquals("[abc]", builder.toString());
        assertArrayEquals(new TaintData[] {null, data, data, data, null}, taint.getTaintData(StringBuilderTrampoline.toString(builder)));
    }

    @Test
    void urlEncodingGivesTheTaintOfAPercentSignToItsEscape() throws Exception {
        final TaintData data = new TaintData(TaintSource.DATABASE, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
        final String value = taint.newTaintedString("5%", data);

        // The trampoline is given the plain URLEncoder result as its last argument. The tainted
        // "%" becomes the three chars "%25", each taking its taint, so two tainted chars become
        // four.
        final String encoded = TaintPropagationTrampoline.encode(null, null, value, "UTF-8", URLEncoder.encode(value, "UTF-8"));

        assertEquals("5%25", encoded);
        assertArrayEquals(new TaintData[] {data, data, data, data}, taint.getTaintData(encoded));
    }
}
