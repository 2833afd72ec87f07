/*
 * Handles the calls injected after string, builder and buffer constructors and copies the
 * argument's taint data onto the newly built object through TaintingService. TaintDataOperations
 * decides when a copy or slice is needed and produces the new array. New strings get their data
 * via setTaintDataDeprecated. New builders and buffers get theirs via updateTaintData, with an
 * array sized to their capacity. When the required check reports false, nothing is written for the
 * new object.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringConstructorTrampoline;

@SuppressWarnings("unused, because dynamically called")
public class StringConstructorTrampolineImpl extends StringConstructorTrampoline
{
    /**
     * Reads the source object's taint array and stores the result on the new object.
     */
    private final TaintingService taintingService;
    /**
     * Its requires checks gate each write, and its copy and slice build the new arrays.
     */
    private final TaintDataOperations taintDataOps;

    public StringConstructorTrampolineImpl(final TaintingService taintingService, final TaintDataOperations taintDataOps)
    {
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
    }

    // From string

    @Override
    protected final void initImpl(final String newString, final String param)
    {
        // The new string has the same length as its source, so the whole taint array is copied
        // position for position.
        propagateTaintExact(newString, taintingService.getTaintData(param));
    }

    @Override
    protected final void initImpl(final String newString, final StringBuilder param)
    {
        // A builder's taint array can be longer than its content, so only the first
        // newString.length() entries are taken.
        propagateTaintFromBuffer(newString, taintingService.getTaintData(param));
    }

    @Override
    protected final void initImpl(final String newString, final StringBuffer param)
    {
        propagateTaintFromBuffer(newString, taintingService.getTaintData(param));
    }

    // From char array

    @Override
    protected void initImpl(final String newString, final char[] chars)
    {
        // An empty array gives an empty string, so there is nothing to carry over.
        if (chars.length > 0)
            propagateTaintExact(newString, taintingService.getTaintData(chars));
    }

    @Override
    protected void initImpl(final String newString, final char[] chars, final int off, final int length)
    {
        if (length > 0)
        {
            final TaintData[] buffer = taintingService.getTaintData(chars);
            // Exclusive end of the range: with off 2 and length 3, entries 2, 3 and 4 become the
            // string's positions 0 to 2.
            final int to = off + length;

            if (taintDataOps.requiresSlice(buffer, off, to))
                taintingService.setTaintDataDeprecated(newString, taintDataOps.slice(buffer, off, to));
        }
    }

    // From platform default byte array

    @Override
    protected void initImpl(final String newString, final byte[] bytes)
    {
        // Byte positions line up with char positions only when decoding gives one char per byte.
        // For 6 UTF-8 bytes decoding to 5 chars, the check fails and no taint is set.
        if (bytes.length > 0)
            if (bytes.length == newString.length())
                propagateTaintExact(newString, taintingService.getTaintData(bytes));
    }

    @Override
    protected void initImpl(final String newString, final byte[] bytes, final int highByte)
    {
        // The highByte value plays no part in the taint mapping; only the length check does.
        if (bytes.length > 0)
            if (bytes.length == newString.length())
                propagateTaintExact(newString, taintingService.getTaintData(bytes));
    }

    // From platform default byte array, offset

    @Override
    protected void initImpl(final String newString, final byte[] bytes, final int off, final int length)
    {
        // Here the slice length must equal the string length, and the slice covers the bytes from
        // off to off+length.
        if (length > 0)
            if (length == newString.length())
                propagateTaintExact(newString, taintingService.getTaintData(bytes), off, off + length);
    }

    @Override
    protected void initImpl(final String newString, final byte[] bytes, final int highByte, final int off,
            final int length)
    {
        if (length > 0)
            if (length == newString.length())
                propagateTaintExact(newString, taintingService.getTaintData(bytes), off, off + length);
    }

    // From byte array, with charset

    @Override
    protected void initImpl(final String newString, final byte[] bytes, final String charset)
    {
        // The charset is not consulted; the one-char-per-byte length check alone decides.
        if (bytes.length > 0)
            if (bytes.length == newString.length())
                propagateTaintExact(newString, taintingService.getTaintData(bytes));
    }

    @Override
    protected void initImpl(final String newString, final byte[] bytes, final Charset charset)
    {
        if (bytes.length > 0)
            if (bytes.length == newString.length())
                propagateTaintExact(newString, taintingService.getTaintData(bytes));
    }

    // From byte array, offset, with charset

    @Override
    protected void initImpl(final String newString, final byte[] bytes, final int off, final int length,
            final String charset)
    {
        if (length > 0)
            if (length == newString.length())
                propagateTaintExact(newString, taintingService.getTaintData(bytes), off, off + length);
    }

    @Override
    protected void initImpl(final String newString, final byte[] bytes, final int off, final int length,
            final Charset charset)
    {
        if (length > 0)
            if (length == newString.length())
                propagateTaintExact(newString, taintingService.getTaintData(bytes), off, off + length);
    }

    private void propagateTaintExact(final String newString, final TaintData[] oldBuffer)
    {
        // A copy is made and stored only when requiresCopy reports true.
        if (taintDataOps.requiresCopy(oldBuffer))
            taintingService.setTaintDataDeprecated(newString, taintDataOps.copy(oldBuffer));
    }

    private void propagateTaintExact(final String newString, final TaintData[] oldBuffer, final int from, final int to)
    {
        if (taintDataOps.requiresSlice(oldBuffer, from, to))
            taintingService.setTaintDataDeprecated(newString, taintDataOps.slice(oldBuffer, from, to));
    }

    private void propagateTaintFromBuffer(final String newString, final TaintData[] oldBuffer)
    {
        if (taintDataOps.requiresSlice(oldBuffer, 0, newString.length()))
            taintingService.setTaintDataDeprecated(newString, taintDataOps.slice(oldBuffer, 0, newString.length()));
    }

    // StringBuilder

    @Override
    protected final void initImpl(final StringBuilder newBuilder, final String param)
    {
        // Copies the first paramLength entries into an array sized to the new builder's capacity.
        // A 5-char string yields capacity 21 under the JDK's plus-16 rule, so 5 entries go into a
        // 21-slot array.
        final TaintData[] paramBuffer = taintingService.getTaintData(param);
        final int paramLength = param.length();

        if (taintDataOps.requiresCopy(paramBuffer, paramLength))
            taintingService.updateTaintData(newBuilder, null,
                    taintDataOps.copy(paramBuffer, paramLength, newBuilder.capacity()));
    }

    @Override
    protected final void initImpl(final StringBuilder newBuilder, final StringBuilder param)
    {
        final TaintData[] paramBuffer = taintingService.getTaintData(param);
        // Returns early when the source builder has no taint array.
        if (paramBuffer == null)
            return;
        final int paramLength = param.length();

        if (taintDataOps.requiresCopy(paramBuffer, paramLength))
            taintingService.updateTaintData(newBuilder, null,
                    taintDataOps.copy(paramBuffer, paramLength, newBuilder.capacity()));
    }

    protected final void initImpl(final StringBuilder newBuilder, final CharSequence param)
    {
        // Looks up the data by the argument's runtime class.
        final TaintData[] paramBuffer = getCharSequenceTaintData(param);
        if (paramBuffer == null)
            return;
        final int paramLength = param.length();

        if (taintDataOps.requiresCopy(paramBuffer, paramLength))
            taintingService.updateTaintData(newBuilder, null,
                    taintDataOps.copy(paramBuffer, paramLength, newBuilder.capacity()));
    }

    @Override
    protected final void initImpl(final StringBuilder newBuilder, final StringBuffer param)
    {
        final TaintData[] paramBuffer = taintingService.getTaintData(param);
        final int paramLength = param.length();

        if (taintDataOps.requiresCopy(paramBuffer, paramLength))
            taintingService.updateTaintData(newBuilder, null,
                    taintDataOps.copy(paramBuffer, paramLength, newBuilder.capacity()));
    }

    // StringBuffer

    @Override
    protected final void initImpl(final StringBuffer newBuffer, final String param)
    {
        // Same copy as for a new StringBuilder, sized to the new buffer's capacity.
        final TaintData[] paramBuffer = taintingService.getTaintData(param);
        final int paramLength = param.length();

        if (taintDataOps.requiresCopy(paramBuffer, paramLength))
            taintingService.updateTaintData(newBuffer, null,
                    taintDataOps.copy(paramBuffer, paramLength, newBuffer.capacity()));
    }

    @Override
    protected final void initImpl(final StringBuffer newBuffer, final StringBuilder param)
    {
        final TaintData[] paramBuffer = taintingService.getTaintData(param);
        final int paramLength = param.length();

        if (taintDataOps.requiresCopy(paramBuffer, paramLength))
            taintingService.updateTaintData(newBuffer, null,
                    taintDataOps.copy(paramBuffer, paramLength, newBuffer.capacity()));
    }

    @Override
    protected final void initImpl(final StringBuffer newBuffer, final StringBuffer param)
    {
        final TaintData[] paramBuffer = taintingService.getTaintData(param);
        final int paramLength = param.length();

        if (taintDataOps.requiresCopy(paramBuffer, paramLength))
            taintingService.updateTaintData(newBuffer, null,
                    taintDataOps.copy(paramBuffer, paramLength, newBuffer.capacity()));
    }

    // Common methods

    private TaintData[] getCharSequenceTaintData(final CharSequence param)
    {
        if (param == null)
            return null;

        // Exact class checks suffice because String, StringBuilder and StringBuffer are final. Any
        // other CharSequence type, or null, yields no taint data, so the new builder gets none.
        final Class<?> clazz = param.getClass();
        if (clazz == String.class)
            return taintingService.getTaintData((String) param);
        else if (clazz == StringBuilder.class)
            return taintingService.getTaintData((StringBuilder) param);
        else if (clazz == StringBuffer.class)
            return taintingService.getTaintData((StringBuffer) param);

        return null;
    }

}
