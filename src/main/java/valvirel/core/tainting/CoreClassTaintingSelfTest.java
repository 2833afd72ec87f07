/*
 * Runs boot-time checks that tainting works with the JDK string classes in use. Each check creates
 * fresh strings, builders or buffers and attaches a TaintData array from getTestDataForBootupTests
 * through the shared TaintStore. It then runs a JDK operation (hashing, equality, appending past
 * capacity, trimToSize, intern, inflate) and confirms that the object still carries the identical
 * array and that the operation's normal result is unchanged. Most failures go through
 * selfTestFailed, which throws, so a run stops at the first such failure and the remaining checks
 * do not run.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringInternals;

// Tainted class self tests
public final class CoreClassTaintingSelfTest
{
    /**
     * All six checks share one store and nothing is returned; a passing run is one that completes
     * without throwing.
     */
    public static final void runSelfTests(final TaintStore taintStore) {
        testStringHashCode(taintStore);
        testStringEquals(taintStore);
        testExpandCapacity(taintStore);
        testTrimToSize(taintStore);
        testStringIntern(taintStore);
        testStringInflation(taintStore);
    }

    /**
     * Verifies that tainting and clearing the taint does not change a string's hash code.
     */
    private static void testStringHashCode(final TaintStore store) {
        // Object.toString builds a new string from the class name, '@' and the hex hash, so the
        // test taints a private instance rather than a shared literal.
        final String testString = new Object().toString();
        // The hash is read before any taint is set, so it is the reference value that both later
        // reads must match.
        final int firstCode = testString.hashCode();
        // check taint update
        store.setTaintData(testString, getTestDataForBootupTests(testString.length()), true);
        // The taint array has one entry per character, so here it has as many entries as the
        // string has characters.
        if(!store.isTainted(testString)) {
            selfTestFailed("string tainting failed");
        }
        // check hashCode value
        final int secondCode = testString.hashCode();
        if(firstCode != secondCode) {
            selfTestFailed("hash-code value corruption",
                           Integer.toHexString(firstCode),
                           Integer.toHexString(secondCode));
        }
        // check taint update
        store.setTaintData(testString, null, true);
        // Passing null taint data is the clearing case. Afterwards the same instance must report
        // untainted, and its hash must still equal the first one.
        if(store.isTainted(testString)) {
            BuiltInSelfTest.TAINTING.fail("string tainting failed to clear");
        }
        // check hashCode value
        final int thirdCode = testString.hashCode();
        if(firstCode != thirdCode) {
            selfTestFailed("hash-code value corruption");
        }
    }

    /**
     * Verifies that a tainted and an untainted copy of a string still hash and compare equal.
     */
    private static void testStringEquals(final TaintStore store) {
        // Copying through toCharArray gives a second, distinct instance with equal content, so
        // only one of the pair carries taint.
        final String untaintedString =  new Object().toString();
        final String taintedString = new String(untaintedString.toCharArray());

        // check taint update
        store.setTaintData(taintedString, getTestDataForBootupTests(taintedString.length()), true);
        // verify hash codes
        if(untaintedString.hashCode() != taintedString.hashCode()) {
            selfTestFailed("string tainting failed");
        }

        // Taint must stay with the instance it was set on, and equals must hold in both
        // directions, so tainting changes neither the comparison nor its symmetry.
        if( store.isTainted(untaintedString)     || !store.isTainted(taintedString) ||
            !untaintedString.equals(taintedString) || !taintedString.equals(untaintedString)) {
            selfTestFailed("string tainting failed");
        }
    }

    /**
     * Builds values of length 1 to 32, first from 'X' and then from '€'. The euro sign is outside
     * Latin-1, so on JDKs with compact strings the second round runs the builders in UTF-16
     * coding.
     */
    private static void testExpandCapacity(final TaintStore store) {
        String value = "X";
        for(int i = 0; i < 32; i++) {
            testStringBuilderExpansion(value, store);
            testStringBufferExpansion(value, store);
            value = value.concat("X");
        }
        // repeat with a character outside latin1
        value = "€";
        for(int i = 0; i < 32; i++) {
            testStringBuilderExpansion(value, store);
            testStringBufferExpansion(value, store);
            value = value.concat("€");
        }
    }

    private static void testStringBuilderExpansion(final String value, final TaintStore store) {
        // Each run starts from a fresh builder of capacity 8 and an 8-entry taint array, so the
        // builder grows within a few appends.
        final StringBuilder sb = new StringBuilder(8);
        final int initialCapacity = sb.capacity();
        final TaintData[] taintData = getTestDataForBootupTests(initialCapacity);
        store.setTaintData(sb, taintData);
        int index = 0;
        // index counts the characters appended before the current append. With value "XXX" the
        // appends reach lengths 3, 6 and 9; the third exceeds capacity 8, so the loop breaks with
        // index 6. A value longer than 8 breaks at index 0.
        for(; index < initialCapacity + 1; index += value.length()) {
            sb.append(value);
            // stop once the capacity has been expanded
            if(sb.capacity() != initialCapacity) {
                break;
            }
            // Until the builder grows, it must report exactly the array that was set, compared by
            // identity rather than by content.
            if(!store.isTainted(sb)) {
                selfTestFailed("StringBuilder is not tainted!", " value=",value, " index=",Integer.toString(index));
            } else if(store.getTaintData(sb) != taintData) {
                selfTestFailed("StringBuilder has different taintData!", " value=",value, " index=",Integer.toString(index));
            }
        }
        // These checks apply after growth too, so the identical taint array must survive the
        // capacity change. With value "X", growth that waits until the builder is full happens at
        // index 8, which exceeds 8 - 2 = 6 and fails when capacity expansion is in use; growth by
        // index 6 passes. A loop that ends without growth leaves index at 9 or more and also
        // fails.
        if(!store.isTainted(sb)) {
            selfTestFailed("StringBuilder is not tainted!", " value=",value, " index=",Integer.toString(index));
        } else if (store.getTaintData(sb) != taintData) {
            selfTestFailed("StringBuilder has different taintData!", " value=",value, " index=",Integer.toString(index));
        } else if(index > initialCapacity - 2 && store.isUsingCapacityExpansion()) {
            // with capacity expansion in use the builder must grow before it is completely filled
            selfTestFailed("StringBuilder expansion failed!", " value=",value, " index=",Integer.toString(index));
        }
    }

    /**
     * Repeats testStringBuilderExpansion step for step on StringBuffer, including the index limit
     * of initialCapacity - 2 when capacity expansion is in use.
     */
    private static void testStringBufferExpansion(final String value, final TaintStore store) {
        final StringBuffer sb = new StringBuffer(8);
        final int initialCapacity = sb.capacity();
        final TaintData[] taintData = getTestDataForBootupTests(initialCapacity);
        store.setTaintData(sb, taintData);
        int index = 0;
        for(; index < initialCapacity + 1; index += value.length()) {
            sb.append(value);
            // stop once the capacity has been expanded
            if(sb.capacity() != initialCapacity) {
                break;
            }
            if(!store.isTainted(sb)) {
                selfTestFailed("StringBuffer is not tainted!", " value=",value, " index=",Integer.toString(index));
            } else if(store.getTaintData(sb) != taintData) {
                selfTestFailed("StringBuffer has different taintData!", " value=",value, " index=",Integer.toString(index));
            }
        }
        if(!store.isTainted(sb)) {
            selfTestFailed("StringBufferr is not tainted!", " value=",value, " index=",Integer.toString(index));
        } else if (store.getTaintData(sb) != taintData) {
            selfTestFailed("StringBuffer has different taintData!", " value=",value, " index=",Integer.toString(index));
        } else if(index > initialCapacity - 2 && store.isUsingCapacityExpansion()) {
            // with capacity expansion in use the buffer must grow before it is completely filled
            selfTestFailed("StringBuffer expansion failed!", " value=",value, " index=",Integer.toString(index));
        }
    }

	/**
	 * Covers an empty builder, Latin-1 content and UTF-16 content, each with a capacity well
	 * above, just above or below the four characters appended, for both StringBuilder and
	 * StringBuffer.
	 */
	private static final void testTrimToSize(final TaintStore store) {
		// test both latin1 and utf16 coded contents
		testTrimToSizeBuilder(null, 88, store);
		testTrimToSizeBuilder("test", 88, store);
		testTrimToSizeBuilder("test", 5, store);
		// With capacity 1 the append must grow the builder first, so the trim starts from a
		// builder that has already grown while tainted.
		testTrimToSizeBuilder("test", 1, store);

		testTrimToSizeBuilder("€€€€", 88, store);
		testTrimToSizeBuilder("€€€€", 5, store);
		testTrimToSizeBuilder("€€€€", 1, store);

		testTrimToSizeBuffer(null, 88, store);
		testTrimToSizeBuffer("test", 88, store);
		testTrimToSizeBuffer("test", 5, store);
		testTrimToSizeBuffer("test", 1, store);
		testTrimToSizeBuffer("€€€€", 88, store);
		testTrimToSizeBuffer("€€€€", 5, store);
		testTrimToSizeBuffer("€€€€", 1, store);
	}

    private static final void testTrimToSizeBuilder(final String append, final int initCapacity, final TaintStore store) {
        final StringBuilder sb = new StringBuilder(initCapacity);
        // The capacity is read back instead of being assumed equal to initCapacity, and the taint
        // array is sized from it.
        final int initialCapacity = sb.capacity();
        final TaintData[] taintData = getTestDataForBootupTests(initialCapacity);
        store.setTaintData(sb, taintData);
        if(append != null) {
            sb.append(append);
        }
        sb.trimToSize();
        // Every case is chosen so that trimming changes the capacity. The taint must come through
        // the trim as the identical array.
        if(sb.capacity() == initialCapacity ||
           !store.isTainted(sb) ||
           store.getTaintData(sb) != taintData) {
              selfTestFailed("testTrimToSizeBuilder testing failed",
                             " sb.capacity=" ,Integer.toString(sb.capacity()),
                             " capacity=" ,Integer.toString(initialCapacity));
        }
        // with capacity expansion a trimmed builder keeps a fixed number of extra slots
        if(store.isUsingCapacityExpansion()) {
            // The expected spare room depends on how the builder stores characters: four slots for
            // Latin-1, and two for char or UTF-16 storage. For "test" in Latin-1 the trimmed
            // capacity must be 8. For "€€€€" it must be 6.
            if(StringInternals.CHAR_CODED_STRING_BUFFER) {
                if(sb.length() != sb.capacity() - 2) {
                    selfTestFailed("char capacity testing failed");
                }
            } else if(StringInternals.isLatin1Coded(sb)) {
                if(sb.length() != sb.capacity() - 4) {
                    selfTestFailed("latin1 capacity testing failed");
                }
            } else if(StringInternals.isUtf16Coded(sb)) {
                if(sb.length() != sb.capacity() - 2) {
                    selfTestFailed("utf16 capacity testing failed");
                }
            } else {
                // Reaching this branch means the coding could not be determined, and that counts
                // as a failure.
                selfTestFailed("could not complete capacity testing");
            }
        }
    }

    /**
     * Runs the same checks as testTrimToSizeBuilder on StringBuffer; its first failure message
     * carries no capacity values.
     */
    private static final void testTrimToSizeBuffer(final String append, final int initCapacity, final TaintStore store) {
        final StringBuffer sb = new StringBuffer(initCapacity);
        final int initialCapacity = sb.capacity();
        final TaintData[] taintData = getTestDataForBootupTests(initialCapacity);
        store.setTaintData(sb, taintData);
        if(append != null) {
            sb.append(append);
        }
        sb.trimToSize();
        if(sb.capacity() == initialCapacity ||
           !store.isTainted(sb) ||
           store.getTaintData(sb) != taintData) {
              selfTestFailed("trim-to-size testing failed");
        }
        // with capacity expansion a trimmed buffer keeps a fixed number of extra slots
        if(store.isUsingCapacityExpansion()) {
            if(StringInternals.CHAR_CODED_STRING_BUFFER) {
                if(sb.length() != sb.capacity() - 2) {
                    selfTestFailed("char capacity testing failed");
                }
            } else if(StringInternals.isLatin1Coded(sb)) {
                if(sb.length() != sb.capacity() - 4) {
                    selfTestFailed("latin1 capacity testing failed");
                }
            } else if(StringInternals.isUtf16Coded(sb)) {
                if(sb.length() != sb.capacity() - 2) {
                    selfTestFailed("utf16 capacity testing failed");
                }
            } else {
                selfTestFailed("could not complete capacity testing");
            }
        }
    }

    private static final void testStringIntern(final TaintStore store) {
        // The literal is a pooled constant, so intern must return this same instance, and neither
        // reference may be tainted.
        final String interned1 = "value";
        interned1.hashCode();
        final String interned2 = interned1.intern();
        if(interned1 != interned2 ||
           store.isTainted(interned1) ||
           store.isTainted(interned2)) {
            selfTestFailed("testStringIntern unexpected state");
        }
        // toString builds a new String with the same content, an equal but distinct instance that
        // can be tainted without touching the pooled literal.
        final StringBuilder builder = new StringBuilder();
        builder.append(interned1);
        final String value3 = builder.toString();
        store.setTaintData(value3,getTestDataForBootupTests(value3.length()), true);
        // make sure we have a tainted string
        if(!store.isTainted(value3) || interned2 == value3) {
            selfTestFailed("should not be equal");
        }
        // Interning the tainted copy must still return the pooled literal, so an equal string
        // already in the pool takes precedence over the tainted one.
        final String interned3 = value3.intern();
        if(interned2 != interned3 || interned1 != interned3) {
            selfTestFailed("string intern failed");
        }
    }

    static void testStringInflation(final TaintStore store) {

        // builder inflation only exists from Java 9 on
        if(!JREInfo.getHostInfo().isJava9Plus()) {
            return;
        }

        // inflate is an internal AbstractStringBuilder method that takes no arguments and returns
        // void, as the descriptor ()V says. One handle serves both classes.
        final MethodAccess<?> inflate =
               new MethodAccess<>("java/lang/AbstractStringBuilder.inflate()V");

        // When the handle cannot be used, the check is skipped with a warning instead of failing
        // the run.
        if(!inflate.isSupported()) {
            ConsoleLogger.getInstance().warning("Unable to verify StringBuffer/StringBuilder inflation");
            return;
        }
        // buffer with preallocated capacity
        StringBuffer buffer = new StringBuffer(128);
        // The digits of the current time are all Latin-1, so the content starts in Latin-1 coding
        // and inflate has work to do.
        buffer.append(System.currentTimeMillis());
        testInflation(buffer, inflate, store);
        // buffer sized from a string
        buffer = new StringBuffer(String.valueOf(System.currentTimeMillis()));
        testInflation(buffer, inflate, store);

        // builder with preallocated capacity
        StringBuilder builder = new StringBuilder(128);
        builder.append(System.currentTimeMillis());
        testInflation(builder, inflate, store);
        // builder sized from a string
        builder = new StringBuilder(String.valueOf(System.currentTimeMillis()));
        testInflation(builder, inflate, store);
   }

    /**
     * Takes either class as a CharSequence and casts at each store access, because the store is
     * called with StringBuilder or StringBuffer types.
     */
    private static void testInflation(CharSequence sb, MethodAccess<?> inflate, final TaintStore store)
    {
        // The taint array has one entry per character present, so its length matches sb.length()
        // before inflation.
        final TaintData[] beforeTaint = getTestDataForBootupTests(sb.length());
        if(beforeTaint == null) {
            selfTestFailed("testInflation invalid state beforeTaint==null");
        }
        if(beforeTaint.length < sb.length()) {
            selfTestFailed("testInflation invalid state",
                           " beforeTaint.length=" ,Integer.toString(beforeTaint.length),
                           " sb.length=" ,Integer.toString(sb.length()));
        }
        // establish beforeTaint
        if(sb instanceof StringBuilder) {
            store.setTaintData((StringBuilder)sb,beforeTaint);
            // make sure the taint data was stored
            if(store.getTaintData((StringBuilder)sb) != beforeTaint) {
                selfTestFailed("testInflation invalid state");
            }
        } else {
            store.setTaintData((StringBuffer)sb,beforeTaint);
            // make sure the taint data was stored
            if(store.getTaintData((StringBuffer)sb) != beforeTaint) {
                selfTestFailed("testInflation invalid state");
            }
        }
        // now trigger inflation
        inflate.invoke(sb);
        // verify
        final TaintData[] afterTaint;
        // After inflate the builder must report UTF-16 coding, which shows the call ran, and the
        // store must return the array set before it, by identity.
        if(sb instanceof StringBuilder) {
            afterTaint = store.getTaintData(((StringBuilder)sb));
            if(!StringInternals.isUtf16Coded(((StringBuilder)sb))) {
                selfTestFailed("testInflation inflation failure");
            }
        } else {
            afterTaint = store.getTaintData(((StringBuffer)sb));
            if(!StringInternals.isUtf16Coded(((StringBuffer)sb))) {
                selfTestFailed("testInflation inflation failure");
            }
        }
        // make sure taintData did not change
        if(afterTaint != beforeTaint) {
            selfTestFailed("testInflation inflation failure");
        }
    }


    /**
     * Each call returns a new array, which matters because callers compare arrays by identity; a
     * length of 0 gives an empty array.
     */
    private static TaintData[] getTestDataForBootupTests(int length) {
        // One test instance fills all slots, so the entries within one array are the same object.
        final TaintData data = TaintData.createTestInstance();
        final TaintData[] testData = new TaintData[length];
        // fill every position with the same test instance
        Arrays.fill(testData, data);
        return testData;
    }

    /**
     * Joins the parts into one message in two passes: it first adds up the lengths, then copies
     * into an array of exactly that size. A null part is counted and written as the four
     * characters null, so ("a", null, "bc") gives 1 + 4 + 2 = 7 chars, "anullbc".
     */
    private static final void selfTestFailed(final String ... messages) {
        int ptr = 0;
        for(final String msg : messages) {
            ptr += (msg == null ? 4 : msg.length());
        }
        final char[] outChars = new char[ptr];
        ptr = 0;
        for(final String msg : messages) {
            if(msg == null) {
                // null messages are written as "null"
                outChars[ptr++] = 'n';
                outChars[ptr++] = 'u';
                outChars[ptr++] = 'l';
                outChars[ptr++] = 'l';
            } else {
                final int messageLength = msg.length();
                msg.getChars(0, messageLength, outChars, ptr);
                ptr += messageLength;
            }
        }
        // report the failure, log it and abort
        BuiltInSelfTest.TAINTING.failIfEnabled(new String(outChars));
        // The message is handed to the self-test facility first. Once that returns, a severe
        // console message is logged and the exception is thrown, so the caller does not continue
        // past the failed check.
        ConsoleLogger.getInstance().severe("AAMS Agent failed to verify the current JVM configuration. Please contact the Example Vendor Support team for assistance.");
        final UnsupportedOperationException toThrow = new UnsupportedOperationException("AAMS Agent failed to verify the current JVM configuration. Please contact the Example Vendor Support team for assistance.");
        throw toThrow;
    }
}
