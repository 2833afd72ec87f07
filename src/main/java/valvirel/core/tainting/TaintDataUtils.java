/*
 * Answers queries about per-character TaintData arrays, where index i describes character i and
 * null means untainted. Most queries count an entry only when its source is in the given set,
 * through getTaintData and isTainted; maskSensitiveInformation and the offset-range isTainted
 * ignore sources. A null array counts as untainted in every query.
 */
package valvirel.core.tainting;

import java.util.Set;

public final class TaintDataUtils
{
    private static final char MASK = '_';

    private TaintDataUtils()
    {
    }

    public static String maskSensitiveInformation( String original, TaintInformationService taintInformationService )
    {
        if( original == null )
        {
            return null;
        }

        TaintData[] taintData = taintInformationService.getTaintData( original );

        if( taintData == null )
        {
            return original;
        }

        StringBuilder masked = new StringBuilder( original );
        // the taint array may be shorter than the string
        int length = Math.min( original.length(), taintData.length );
        TaintData tainted;
        // Every tainted character becomes '_' whatever its source, so "abc" with taint [null, T]
        // gives "a_c"; the third character has no entry and stays as it is.
        for( int i = 0 ; i < length ; i++ )
        {
            tainted = taintData[i];
            if( tainted != null )
            {
                masked.setCharAt( i, MASK );
            }
        }

        return masked.toString();
    }

    public static boolean checkFullyTainted( TaintData[] taintData, int from, int to,
                                             Set<TaintSource> sources )
    {
        if( taintData == null )
        {
            return false;
        }

        // An empty range (from >= to) returns true; an index at or beyond the array length counts
        // as untainted, and a negative index makes the array access throw.
        for( ; from < to ; from++ )
        {
            if( !isTainted( taintData, from, sources ) )
            {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAnyOfTaintSouces( TaintData[] taintData, Set<TaintSource> sources )
    {
        if( taintData == null )
        {
            return false;
        }

        for( TaintData data : taintData )
        {
            if( data != null && sources.contains( data.source ) )
            {
                return true;
            }
        }

        return false;
    }

    public static TaintData getTaintData( TaintData[] taintData, int taintOffset,
                                          Set<TaintSource> sources )
    {
        // Offsets past the end return null rather than throwing, so callers can pass text
        // positions beyond a shorter taint array.
        if( taintData == null || taintData.length <= taintOffset )
        {
            return null;
        }

        TaintData taintDataElement = taintData[taintOffset];
        if( taintDataElement != null && sources.contains( taintDataElement.source ) )
        {
            return taintDataElement;
        }

        return null;
    }

    public static boolean isTainted( TaintData[] taintData, int index, Set<TaintSource> sources )
    {
        TaintData actualTaintData = getTaintData( taintData, index, sources );

        return actualTaintData != null;
    }

    public static boolean checkAtLeastOneTainted( TaintData[] taintData, int from, int to,
                                                  Set<TaintSource> sources )
    {
        if( taintData == null )
        {
            return false;
        }

        // An empty range returns false.
        for( ; from < to ; from++ )
        {
            if( isTainted( taintData, from, sources ) )
            {
                return true;
            }
        }

        return false;
    }

    public static boolean checkFullyTainted( TaintData[] taintData, Set<TaintSource> sources )
    {
        // An empty array returns true because the range is empty, while null returns false.
        return checkFullyTainted( taintData, 0, taintData == null ? 0 : taintData.length, sources );
    }

    public static boolean isTainted( TaintData[] taintData, int fromOffset, int toOffset )
    {
        if( taintData == null )
        {
            return false;
        }

        // toOffset is inclusive, unlike the exclusive bound of checkFullyTainted, and it is not
        // bounds-checked, so it must be below the array length.
        for( int i = fromOffset ; i <= toOffset ; i++ )
        {
            if( taintData[i] != null )
            {
                return true;
            }
        }
        return false;
    }
}
