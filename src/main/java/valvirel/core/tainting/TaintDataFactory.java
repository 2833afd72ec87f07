/*
 * Supplies TaintData for a given source; the disabled-metadata variant gives every source the same
 * disabled description, so its results differ only by source.
 */
package valvirel.core.tainting;

public abstract class TaintDataFactory
{
    public static TaintDataFactory createFactoryForDisabledMetadata()
    {
        return new TaintDataFactory()
        {
            @Override
            public TaintData create( TaintSource taintSource )
            {
                return new TaintData( taintSource, TaintDescription.DISABLED_DESCRIPTION );
            }
        };
    }

    public abstract TaintData create( TaintSource taintSource );
}
