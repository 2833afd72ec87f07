/*
 * Routes every taint query and update for strings, builders, buffers and char or byte arrays
 * straight to the static ObjectHeaderTraceCache, so this store keeps no state of its own and all
 * instances see the same taint records. The three capability methods report constant answers:
 * tracing is object-header based, string hash codes are not adjusted for taint, and no capacity
 * expansion is done. Because every call delegates, any rule on ranges, nulls or ownership of the
 * arrays is the one ObjectHeaderTraceCache applies.
 */
package valvirel.core.tainting;

final class ObjectHeaderTraceCacheTaintStore extends TaintStore
{
    @Override
    final boolean isStoreUsingObjectHeaderTracing()
    {
        return true;
    }

    @Override
    final boolean isStringHashcodeTainted()
    {
        // Paired with hashCode below, which hands back the incoming hash untouched, so string
        // hashing behaves as it would without tainting.
        return false;
    }

    @Override
    final boolean isUsingCapacityExpansion()
    {
        return false;
    }

    @Override
    final int hashCode(final String str, final int hash)
    {
        // No taint is mixed into the hash: the value computed by the caller is returned as is, so
        // a hash of 96354 stays 96354.
        return hash;
    }

    @Override
    final boolean isTainted(final String str)
    {
        return ObjectHeaderTraceCache.isTainted(str);
    }

    @Override
    final boolean isTainted(final StringBuilder sb)
    {
        return ObjectHeaderTraceCache.isTainted(sb);
    }

    @Override
    final boolean isTainted(final StringBuffer sb)
    {
        return ObjectHeaderTraceCache.isTainted(sb);
    }

    @Override
    final void setTaintData(final String str, final TaintData[] td, final boolean retainStrongRef)
    {
        // The retainStrongRef flag is not passed on, because the cache call takes only the string
        // and its taint array.
        ObjectHeaderTraceCache.setTaintData(str, td);
    }

    @Override
    final void setTaintData(final StringBuilder sb, final TaintData[] td)
    {
        ObjectHeaderTraceCache.setTaintData(sb, td);
    }

    @Override
    final void setTaintData(final StringBuffer sb, final TaintData[] td)
    {
        ObjectHeaderTraceCache.setTaintData(sb, td);
    }

    @Override
    final TaintData[] getTaintData(final String str)
    {
        return ObjectHeaderTraceCache.getTaintData(str);
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder sb)
    {
        return ObjectHeaderTraceCache.getTaintData(sb);
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer sb)
    {
        return ObjectHeaderTraceCache.getTaintData(sb);
    }

    @Override
    final boolean isTainted(final byte[] array)
    {
        return ObjectHeaderTraceCache.isTainted(array);
    }

    @Override
    final TaintData[] getTaintData(final byte[] array)
    {
        return ObjectHeaderTraceCache.getTaintData(array);
    }

    @Override
    final void setTaintData(final byte[] array, final TaintData[] td)
    {
        ObjectHeaderTraceCache.setTaintData(array, td);
    }

    @Override
    void updateTaintData(final byte[] dst, final int dstPos, final TaintData[] src, final int srcPos, final int len)
    {
        // Destination position, source position and length are forwarded unchanged, so any range
        // checking is left to ObjectHeaderTraceCache; the char[] overload below does the same.
        ObjectHeaderTraceCache.updateTaintData(dst, dstPos, src, srcPos, len);
    }

    @Override
    final boolean isTainted(final char[] array)
    {
        return ObjectHeaderTraceCache.isTainted(array);
    }

    @Override
    final TaintData[] getTaintData(final char[] array)
    {
        return ObjectHeaderTraceCache.getTaintData(array);
    }

    @Override
    final void setTaintData(final char[] array, final TaintData[] td)
    {
        ObjectHeaderTraceCache.setTaintData(array, td);
    }

    @Override
    void updateTaintData(final char[] dst, final int dstPos, final TaintData[] src, final int srcPos, final int len)
    {
        ObjectHeaderTraceCache.updateTaintData(dst, dstPos, src, srcPos, len);
    }
}
