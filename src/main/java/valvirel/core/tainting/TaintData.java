/*
 * Holds an immutable pairing of a taint source and a description, and rejects a null for either at
 * construction. Equality compares the source by identity and the description by equals, and
 * hashCode follows the same split.
 */
package valvirel.core.tainting;

public final class TaintData
{
    public static final TaintData[] EMPTY = new TaintData[0];

    public static TaintData createTestInstance()
    {
        return new TaintData( TaintSource.BUILT_IN_SELF_TEST, TaintDescription.BUILT_IN_SELF_TEST_DESCRIPTION );
    }

    public final TaintSource source;

    public final TaintDescription taintDescription;

    /**
     * Skips the null checks because the copied instance already passed them in the public
     * constructor.
     */
    private TaintData( TaintData otherTaintData )
    {
        this.source = otherTaintData.source;
        this.taintDescription = otherTaintData.taintDescription;
    }

    public TaintData( TaintSource source, TaintDescription taintDescription )
    {
        if( source == null )
        {
            throw new IllegalArgumentException( "TaintSource should never be null" );
        }
        if( taintDescription == null )
        {
            throw new IllegalArgumentException( "TaintDescription should never be null" );
        }

        this.source = source;
        this.taintDescription = taintDescription;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof TaintData )
        {
            TaintData otherData = (TaintData)obj;
            // Reference comparison suffices because TaintSource is an enum, as its use in an
            // EnumSet by TaintDataIterator shows.
            if( this.source == otherData.source )
            {
                return this.taintDescription.equals( otherData.taintDescription );
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: source by identity, description by its own hash.
        return 31 * System.identityHashCode( this.source ) + this.taintDescription.hashCode();
    }

    @Override
    public String toString()
    {
        return TaintDebugger.toString( this );
    }

    /**
     * The result equals this one but is a different reference, so TaintDataIterator, which
     * compares entries by ==, treats it as the start of a separate run.
     */
    public TaintData copy()
    {
        return new TaintData( this );
    }
}
