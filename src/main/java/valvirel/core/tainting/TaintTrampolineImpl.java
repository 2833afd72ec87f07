/*
 * Keeps StringBuilder and StringBuffer value arrays carrying their trailing taint elements (two
 * chars, or four bytes) when the arrays are grown or trimmed, by reading and writing the String
 * and builder internals through unsafe field offsets. Growth and trimming copy those trailing
 * elements to the end of the new array and store that array back into the builder's value field.
 * Hash codes are computed straight from String internals and cached in the String, while tainted
 * hash codes go to the taint store and taint queries go to the tainting service. initialize checks
 * the host and builds the instance; when capacity expansion is on and instrumentation is given, it
 * runs the expansion paths once and then redefines the given classes, with the transformer
 * registered first.
 */
package valvirel.core.tainting;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

import valvirel.core.env.JREInfo;
import valvirel.core.env.ToStringSupport;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ClassLoaderUtils;
import valvirel.core.utils.ClassMatcher;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * Real-runtime implementation.
 */
public class TaintTrampolineImpl extends TaintTrampoline {

    /**
     * Upper bound for computed capacities; past it the hugeCapacity helpers return either this
     * value or a larger minimum.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * When true, every expandCapacityImpl call first runs testCacheIndexValues on the builder it
     * is about to grow.
     */
    private final boolean testExpandCapacity;

    private final TaintingService taintingService;

    private final TaintStore taintStore;

    /**
     * Computes the String hash code the same way the JDK does, reading the String internals directly.
     */
    static int computeHashCode(String string) {
        // Picks the layout: char-array Strings, otherwise byte arrays whose coder is Latin-1 or
        // UTF-16. Each branch gives the same value as String.hashCode, e.g. "ab" gives 97*31+98 =
        // 3105.
        if (StringInternals.CHAR_CODED_STRING)
            return charHashCode(string);

        if (StringInternals.isLatin1Coded(string))
            return latin1HashCode(string);

        return utf16HashCode(string);
    }

    private static int charHashCode(String string) {
        char[] value = (char[]) UnsafeUtils.getObject(string, StringInternals.STRING_VALUE_OFFSET);
        // A negative field offset means the layout has no offset or count field, so hashing covers
        // the whole array starting at index 0.
        int offset = StringInternals.STRING_OFFSET_OFFSET < 0 ? 0 : UnsafeUtils.getInt(string, StringInternals.STRING_OFFSET_OFFSET);
        int endIndex = StringInternals.STRING_COUNT_OFFSET < 0 ? value.length : offset + UnsafeUtils.getInt(string, StringInternals.STRING_COUNT_OFFSET);

        int hashCode = 0;
        for (int i = offset; i < endIndex; i++)
            hashCode = (hashCode << 5) - hashCode + value[i];

        return hashCode;
    }

    private static int latin1HashCode(String string) {
        byte[] value = StringInternals.getByteValue(string);

        int h = 0;
        for (byte v : value) {
            // Masking with 0xFF makes Latin-1 chars above 127 count as 128..255 rather than as
            // negative bytes.
            h = 31 * h + (v & 0xFF);
        }
        return h;
    }

    private static int utf16HashCode(String string) {
        byte[] value = StringInternals.getByteValue(string);

        int h = 0;
        // Two bytes per UTF-16 char, so a 10-byte array hashes 5 chars.
        int length = value.length >> 1;
        for (int i = 0; i < length; i++) {
            h = 31 * h + StringInternals.getUtf16Char(value, i);
        }
        return h;
    }

    @Override
    protected final int hashCodeImpl(String string) {
        // Compute the hash code and store it in the String's hash cache field
        int hashCode = computeHashCode(string);
        // Writing the result into the hash cache field lets later String.hashCode calls return it
        // without recomputing it.
        UnsafeUtils.putInt(string, StringInternals.STRING_HASH_OFFSET, hashCode);
        return hashCode;
    }

    @Override
    protected final int taintedHashCode(String string, int hashCode) {
        return taintStore.hashCode(string, hashCode);
    }

    /**
     * Capacity expansion if {@link TaintingService#isUsingCapacityExpansion()}.
     *
     * @see ExpandCapacityClassTransformer
     */
    @Override
    protected final void expandCapacityImpl(Object builderOrBuffer, char[] value, int minimumCapacity) {
        // Self-test only: confirms the builder's content does not already reach into the trailing
        // taint elements before the array grows.
        if (testExpandCapacity)
            testCacheIndexValues(builderOrBuffer);

        int oldSize = value.length;
        // char-coded: no need to consider the coder
        int newSize = newCapacityChar(oldSize, minimumCapacity);

        // copyOf leaves the old taint chars at their old indexes, which become ordinary content
        // slots in the larger array, so they are written again at the new end below.
        char[] newValue = Arrays.copyOf(value, newSize);
        // Skipped when the old array cannot hold two taint chars or the growth is under two chars,
        // which keeps every index inside both arrays.
        if (oldSize >= 2 && newSize - oldSize >= 2) {
            // copy the tainting chars to the new array
            newValue[newSize - 2] = value[oldSize - 2];
            newValue[newSize - 1] = value[oldSize - 1];

            if (TEST_TAINTING)
                TaintDebugger.testExpansion(value, newValue);
        }

        // Write the new array directly into the value field of the builder or buffer
        final long valueOffset;
        final long capacityOffset;
        // Exact class match: any class other than StringBuilder itself is handled with the
        // StringBuffer offsets.
        if (builderOrBuffer.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = StringInternals.STRING_BUILDER_VALUE_OFFSET;
            capacityOffset = StringInternals.STRING_BUILDER_CAPACITY_OFFSET;
        } else {
            valueOffset = StringInternals.STRING_BUFFER_VALUE_OFFSET;
            capacityOffset = StringInternals.STRING_BUFFER_CAPACITY_OFFSET;
        }
        // Only the backing array, and the cached capacity where present, change; the builder's
        // count stays as it was.
        UnsafeUtils.putObject(builderOrBuffer, valueOffset, newValue);

        // A capacity offset of Long.MIN_VALUE marks a builder without a cached capacity field
        if (capacityOffset != Long.MIN_VALUE)
            UnsafeUtils.putInt(builderOrBuffer, capacityOffset, newSize);
    }

    /**
     * Like AbstractStringBuilder#newCapacity(int), but reserves two extra trailing chars for the taint data:
     * - if the new capacity (computed with the usual algorithm) does not leave those two chars beyond the
     * minimum required one, then minimumCapacity + 2 is used instead.
     */
    static int newCapacityChar(int oldSize, int minimumCapacity) {
        // JDK-style growth (double plus 2) plus two taint chars. A large oldSize can overflow this
        // to a negative value, which is caught below.
        int newSize = (oldSize << 1) + 2 + 2; // second 2 is for the taint chars
        // Example: oldSize 16 and minimumCapacity 40 give 36 - 40 < 2, so 42 is used.
        if (newSize - minimumCapacity < 2)
            newSize = minimumCapacity + 2;
        // A negative or over-limit size hands off to hugeCapacityChar.
        if (newSize <= 0 || (MAX_ARRAY_SIZE - newSize) < 0)
            return hugeCapacityChar(minimumCapacity);
        return newSize;
    }

    private static int hugeCapacityChar(int minCapacity) {
        // A negative minCapacity, left by an earlier int overflow, makes this difference wrap
        // below zero and ends in OutOfMemoryError.
        if (Integer.MAX_VALUE - minCapacity < 0) // overflow
            throw new OutOfMemoryError();

        return (minCapacity > MAX_ARRAY_SIZE) ? minCapacity : MAX_ARRAY_SIZE;
    }

    private static int hugeCapacityByte(byte coder, int minCapacity) {
        // Both bounds are counted in coder elements: for UTF-16 (coder 1) they are halved because
        // each element takes two bytes.
        int SAFE_BOUND = MAX_ARRAY_SIZE >> coder;
        int UNSAFE_BOUND = (Integer.MAX_VALUE) >> coder;
        if (((UNSAFE_BOUND) - minCapacity) < 0) // overflow
            throw new OutOfMemoryError();

        return (minCapacity > SAFE_BOUND) ? minCapacity : SAFE_BOUND;
    }

    /**
     * Byte-indexed variant of AbstractStringBuilder#newCapacity(int) with an extra check on the minimum capacity:
     * - if the new capacity (computed with the usual algorithm) does not leave room for the taint bytes beyond
     * the minimum required one, then minCapacity plus the taint element size is used instead.
     *
     * @param coder coder of the byte array (0 for Latin-1, 1 for UTF-16)
     */
    static int newCapacityByte(int oldSize, byte coder, int minCapacity) {
        int oldCapacity = (oldSize >> coder);
        int taintedByteElementSize = 4 >> coder; // 4 taint bytes, expressed in elements of the coder
        // Example: coder 1 and oldSize 32 bytes give oldCapacity 16, a taint size of 2 chars and
        // newCapacity 36. With coder 0, oldSize 16 and minCapacity 40, 38 - 40 < 4, so 44 is used.
        int newCapacity = (oldCapacity << 1) + 2 + taintedByteElementSize;
        if (newCapacity - minCapacity < taintedByteElementSize)
            newCapacity = minCapacity + taintedByteElementSize;
        int SAFE_BOUND = MAX_ARRAY_SIZE >> coder;
        if (newCapacity <= 0 || SAFE_BOUND - newCapacity < 0)
            return hugeCapacityByte(coder, minCapacity);
        return newCapacity;
    }

    /**
     * Same as {@link TaintTrampolineImpl#expandCapacityImpl(Object, char[], int)}
     * but here newSize is computed with {@link TaintTrampolineImpl#newCapacityByte(int, byte, int)} and then shifted.
     */
    @Override
    protected final void expandCapacityImpl(Object builderOrBuffer, byte[] value, byte coder, int minimumCapacity) {
        if (testExpandCapacity)
            testCacheIndexValues(builderOrBuffer);

        int oldSize = value.length;
        // The shift turns elements back into bytes, e.g. 36 UTF-16 chars become 72 bytes.
        int newSize = newCapacityByte(oldSize, coder, minimumCapacity) << coder;

        byte[] newValue = Arrays.copyOf(value, newSize);
        final int taintedElementSize = 4;
        // The taint data always takes four trailing bytes, which is two UTF-16 chars or four
        // Latin-1 chars.
        if (oldSize >= taintedElementSize && newSize - oldSize >= taintedElementSize) {
            newValue[newSize - 4] = value[oldSize - 4];
            newValue[newSize - 3] = value[oldSize - 3];
            newValue[newSize - 2] = value[oldSize - 2];
            newValue[newSize - 1] = value[oldSize - 1];

            if (TEST_TAINTING)
                TaintDebugger.testExpansion(value, newValue);
        }

        // Write the new array directly into the value field of the builder or buffer
        final long valueOffset;
        // Unlike the char variant, this one writes no capacity field.
        if (builderOrBuffer.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = StringInternals.STRING_BUILDER_VALUE_OFFSET;
        } else {
            valueOffset = StringInternals.STRING_BUFFER_VALUE_OFFSET;
        }
        UnsafeUtils.putObject(builderOrBuffer, valueOffset, newValue);
    }

    @Override
    protected final void trimToSizeImpl(Object builder) {
        // The builder layout (char or byte array) is fixed for the JVM, so each call takes the
        // same branch.
        if (StringInternals.CHAR_CODED_STRING_BUILDER)
            trimToSizeChar(builder);
        else
            trimToSizeByte(builder);
    }

    private static final void trimToSizeByte(Object builder) {
        long valueOffset;
        long countOffset;
        byte coder;
        if (builder.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = StringInternals.STRING_BUILDER_VALUE_OFFSET;
            countOffset = StringInternals.STRING_BUILDER_COUNT_OFFSET;
            coder = StringInternals.getCoder((StringBuilder) builder);
        } else { // assuming is a StringBuffer
            valueOffset = StringInternals.STRING_BUFFER_VALUE_OFFSET;
            countOffset = StringInternals.STRING_BUFFER_COUNT_OFFSET;
            coder = StringInternals.getCoder((StringBuffer) builder);
        }
        // count is in elements; shifting by the coder gives bytes, and 4 taint bytes are then
        // added. Example: 5 UTF-16 chars in a 34-byte array give 14, so the array shrinks to 14
        // bytes with the old last four bytes at indexes 10..13.
        int count = UnsafeUtils.getInt(builder, countOffset) << coder;
        byte[] value = (byte[]) UnsafeUtils.getObject(builder, valueOffset);
        count += 4;
        int valueLength = value.length;
        // When the array is already no longer than the content plus the taint bytes, the builder
        // is left as it is.
        if (count < valueLength) {
            byte[] newValue = Arrays.copyOf(value, count);
            newValue[count - 4] = value[valueLength - 4];
            newValue[count - 3] = value[valueLength - 3];
            newValue[count - 2] = value[valueLength - 2];
            newValue[count - 1] = value[valueLength - 1];

            UnsafeUtils.putObject(builder, valueOffset, newValue);
        }
    }

    private static final void trimToSizeChar(Object builder) {
        long valueOffset;
        long countOffset;
        long capacityOffset;
        if (builder.getClass() == STRING_BUILDER_CLASS) {
            valueOffset = StringInternals.STRING_BUILDER_VALUE_OFFSET;
            countOffset = StringInternals.STRING_BUILDER_COUNT_OFFSET;
            capacityOffset = StringInternals.STRING_BUILDER_CAPACITY_OFFSET;
        } else { // assuming is a StringBuffer
            valueOffset = StringInternals.STRING_BUFFER_VALUE_OFFSET;
            countOffset = StringInternals.STRING_BUFFER_COUNT_OFFSET;
            capacityOffset = StringInternals.STRING_BUFFER_CAPACITY_OFFSET;
        }
        int count = UnsafeUtils.getInt(builder, countOffset);
        char[] value = (char[]) UnsafeUtils.getObject(builder, valueOffset);
        // Example: count 5 in a 20-char array gives 7, so the array shrinks to 7 chars with the
        // old last two chars at indexes 5 and 6.
        count += 2;
        int valueLength = value.length;
        if (count < valueLength) {
            char[] newValue = Arrays.copyOf(value, count);
            newValue[count - 2] = value[valueLength - 2];
            newValue[count - 1] = value[valueLength - 1];

            UnsafeUtils.putObject(builder, valueOffset, newValue);
            // A capacity offset of Long.MIN_VALUE marks a builder without a cached capacity field
            if (capacityOffset != Long.MIN_VALUE)
                UnsafeUtils.putInt(builder, capacityOffset, count);
        }
    }

    @Override
    protected final String toStringImpl(Object object) {
        return ToStringSupport.toString(object);
    }

    @Override
    protected final void clearTaintDataImpl(String string) {
        taintingService.clearTaintData(string);
    }

    @Override
    protected final boolean isTaintedImpl(String string) {
        return taintingService.isTainted(string);
    }

    @Override
    protected final boolean isTaintedImpl(StringBuilder stringBuilder) {
        return taintingService.isTainted(stringBuilder);
    }

    @Override
    protected final boolean isTaintedImpl(StringBuffer stringBuffer) {
        return taintingService.isTainted(stringBuffer);
    }

    @Override
    protected final boolean isNotTaintedImpl(char[] value) {
        return taintingService.isNotTainted(value);
    }

    @Override
    protected final boolean isNotTaintedImpl(byte[] value) {
        return taintingService.isNotTainted(value);
    }

    @Override
    protected final boolean isNotTaintedImpl(String string) {
        return taintingService.isNotTainted(string);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuilder string) {
        return taintingService.isNotTainted(string);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuffer string) {
        return taintingService.isNotTainted(string);
    }

    @Override
    protected final boolean isNotTaintedImpl(String string1, String string2) {
        // Both operands must be untainted; the second is not queried when the first is already
        // tainted.
        return taintingService.isNotTainted(string1) && taintingService.isNotTainted(string2);
    }

    @Override
    protected final boolean isNotTaintedImpl(String string1, StringBuilder string2) {
        return taintingService.isNotTainted(string1) && taintingService.isNotTainted(string2);
    }

    @Override
    protected final boolean isNotTaintedImpl(String string1, StringBuffer string2) {
        return taintingService.isNotTainted(string1) && taintingService.isNotTainted(string2);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuilder string1, StringBuffer string2) {
        return taintingService.isNotTainted(string1) && taintingService.isNotTainted(string2);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuilder string1, StringBuilder string2) {
        return taintingService.isNotTainted(string1) && taintingService.isNotTainted(string2);
    }

    @Override
    protected final boolean isNotTaintedImpl(StringBuffer string1, StringBuffer string2) {
        return taintingService.isNotTainted(string1) && taintingService.isNotTainted(string2);
    }

    /**
     * The host check runs before anything is built, and the warm-up runs before the redefinition.
     * Without instrumentation or capacity expansion, the trampoline is returned and no class is
     * redefined.
     */
    public static TaintTrampolineImpl initialize(final Instrumentation inst, TaintingService taintingService, TaintStore taintStore, Class<?>[] taintedCharSequenceClasses) throws Exception {

        JREInfo hostInfo = JREInfo.getHostInfo();


        /*
         * IBM VMs are supported only if String compression is disabled.
         */
        if (hostInfo.isIBM())
            checkIbmCompatibility();


        final boolean debug = BuiltInSelfTest.TAINTING.isEnabled();
        // Full capacity expansion happens only in self-test mode; it zeroes the 16- and 8-bit
        // masks passed to the superclass and turns on testExpandCapacity.
        boolean expandAllBuilderCapacity = debug && taintingService.isUsingCapacityExpansion();

        TaintTrampolineImpl trampoline = new TaintTrampolineImpl(taintingService, expandAllBuilderCapacity, debug, taintStore);
        if (taintingService.isUsingCapacityExpansion() && inst != null) {
            warmupTaintedMethods(trampoline);
            recompileTaintedClasses(inst, taintedCharSequenceClasses);
        }
        return trampoline;
    }

    private TaintTrampolineImpl(TaintingService taintingService, boolean expandAllBuilderCapacity, boolean debug, TaintStore taintStore) {
        // The 32-bit mask is always passed; the two smaller masks become 0 when all builder
        // capacity is expanded.
        super(NoMetadataTaintStore.MAGIC_32_BIT_MASK,
                expandAllBuilderCapacity ? 0 : NoMetadataTaintStore.MAGIC_16_BIT_MASK,
                expandAllBuilderCapacity ? 0 : NoMetadataTaintStore.MAGIC_8_BIT_MASK, debug);
        this.taintingService = taintingService;
        this.testExpandCapacity = expandAllBuilderCapacity && debug;
        this.taintStore = taintStore;
    }

    private static void recompileTaintedClasses(final Instrumentation inst, Class<?>[] taintedCharSequenceClasses) throws ClassNotFoundException, UnmodifiableClassException {
        ClassDefinition[] taintedClasses = new ClassDefinition[taintedCharSequenceClasses.length];
        for (int i = 0; i < taintedClasses.length; i++) {
            Class<?> clazz = taintedCharSequenceClasses[i];
            // Each class is redefined from its class-file bytes as returned by
            // ClassLoaderUtils.getJREClassFile.
            taintedClasses[i] = new ClassDefinition(clazz, ClassLoaderUtils.getJREClassFile(clazz));
        }

        // IMPORTANT: addTransformer before redefine
        inst.addTransformer(new ExpandCapacityClassTransformer(new ClassMatcher(taintedCharSequenceClasses)));

        // redefineClasses passes the new bytes through the registered transformers, so the
        // expand-capacity transformer must already be added or the classes would be loaded from
        // the unmodified bytes.
        inst.redefineClasses(taintedClasses);
    }

    /**
     * Runs the tainted methods once before the tainted classes are redefined.
     */
    private static void warmupTaintedMethods(TaintTrampolineImpl impl) {
        // Runs hashCodeImpl, the expandCapacityImpl variant that matches the host's builder
        // layout, and trimToSizeImpl on a throwaway builder of capacity 16. Java 9+ hosts use a
        // byte array with the builder's coder.
        impl.hashCodeImpl("value");
        StringBuilder buf = new StringBuilder(16);
        if (JREInfo.getHostInfo().isJava9Plus()) {
            // minimumCapacity equals the current capacity, so normal growth applies, e.g. 16
            // Latin-1 bytes become 38.
            impl.expandCapacityImpl(buf, new byte[buf.capacity()], (byte) (StringInternals.isUtf16Coded(buf) ? 1 : 0), buf.capacity());
        } else {
            impl.expandCapacityImpl(buf, new char[buf.capacity()], buf.capacity());
        }
        // The builder is empty, so trimming cuts the expanded array down to just its taint
        // elements.
        impl.trimToSizeImpl(buf);
    }

    private static void selfTestFailed(String... messages) {
        // Two passes: the first adds up the lengths, counting 4 for a null for the text "null",
        // and the second copies every part into one char array.
        int ptr = 0;
        for(String msg : messages)
            ptr += msg == null ? 4 : msg.length();

        char[] outChars = new char[ptr];
        ptr = 0;
        for(String msg : messages) {
            if(msg == null) {
                outChars[ptr ++] = 'n';
                outChars[ptr ++] = 'u';
                outChars[ptr ++] = 'l';
                outChars[ptr ++] = 'l';
            }
            else {
                int messageLength = msg.length();
                msg.getChars(0, messageLength, outChars, ptr);
                ptr += messageLength;
            }

        }

        // If failIfEnabled returns, a severe message is logged and UnsupportedOperationException
        // is thrown, so this method never returns normally.
        BuiltInSelfTest.TAINTING.failIfEnabled(new String(outChars));
        ConsoleLogger.getInstance().severe("AAMS Agent failed to verify the current JVM configuration. Please contact the Acme Support team for assistance.");
        throw new UnsupportedOperationException("AAMS Agent failed to verify the current JVM configuration. Please contact the Acme Support team for assistance.");
    }

    /**
     * Checks that the builder content does not overlap the trailing taint elements of its value array.
     */
    static void testCacheIndexValues(Object builderOrBuffer) {
        // Any other type is reported as a self-test failure.
        if (builderOrBuffer instanceof StringBuilder)
            testCacheIndexValuesForStringBuilder((StringBuilder) builderOrBuffer);
        else if (builderOrBuffer instanceof StringBuffer) {
            testCacheIndexValuesForStringBuffer((StringBuffer) builderOrBuffer);
        } else {
            BuiltInSelfTest.TAINTING.fail("Invalid type");
        }
    }

    /**
     * Checks that the StringBuilder content does not overlap the trailing taint elements of its value array.
     */
    private static void testCacheIndexValuesForStringBuilder(StringBuilder sb) {
        Object value = UnsafeUtils.getObject(sb, StringInternals.STRING_BUILDER_VALUE_OFFSET);
        int valueLength = Array.getLength(value);
        int count = UnsafeUtils.getInt(sb, StringInternals.STRING_BUILDER_COUNT_OFFSET);

        // Two chars or four bytes are reserved for taint data, depending on the builder layout.
        final int taintedElements = StringInternals.CHAR_CODED_STRING_BUILDER ? 2 : 4;

        // Fails when the content reaches into the reserved tail, e.g. valueLength 18,
        // taintedElements 2 and count 17 > 16. Arrays shorter than the reserved size are not
        // checked.
        if (valueLength >= taintedElements && count > valueLength - taintedElements)
            selfTestFailed(
                    "StringBuilder expand capacity corruption", " valueLenght=", Integer.toString(valueLength), " count=", Integer.toString(count),
                    " taintedElements=", Integer.toString(taintedElements), " value=" + sb.toString());
    }

    /**
     * Checks that the StringBuffer content does not overlap the trailing taint elements of its value array.
     */
    private static void testCacheIndexValuesForStringBuffer(StringBuffer sb) {
        Object value = UnsafeUtils.getObject(sb, StringInternals.STRING_BUFFER_VALUE_OFFSET);
        int valueLength = Array.getLength(value);
        int count = UnsafeUtils.getInt(sb, StringInternals.STRING_BUFFER_COUNT_OFFSET);

        final int taintedElements = StringInternals.CHAR_CODED_STRING_BUFFER ? 2 : 4;

        if (valueLength >= taintedElements && count > valueLength - taintedElements)
            selfTestFailed(
                    "StringBuffer expand capacity corruption", " valueLenght=", Integer.toString(valueLength), " count=", Integer.toString(count),
                    " taintedElements=", Integer.toString(taintedElements), " value=" + sb.toString());
    }

    private static void checkIbmCompatibility() {
        // Stays false when the class, the field or the access fails, so only a readable true value
        // stops startup.
        boolean enabled = false;
        try {
            Class<?> clazz = Class.forName("com.ibm.oti.vm.VM");
            Field compressionEnabled = clazz.getDeclaredField("J9_STRING_COMPRESSION_ENABLED");
            compressionEnabled.setAccessible(true);

            enabled = compressionEnabled.getBoolean(null);
        } catch (Throwable ignore) {
            // the flag is not accessible: String compression is treated as disabled
        }

        if (enabled)
            throw new UnsupportedOperationException("This Java VM has String compression enabled. " + "Please contact the Acme Support team for assistance.");

    }
}
