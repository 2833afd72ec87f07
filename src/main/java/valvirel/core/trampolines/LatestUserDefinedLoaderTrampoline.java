/*
 * Routes latestUserDefinedLoader to the most recently constructed subclass and returns the loader
 * it chooses.
 */
package valvirel.core.trampolines;

public abstract class LatestUserDefinedLoaderTrampoline extends BootstrapTrampoline
{

    private static LatestUserDefinedLoaderTrampoline impl;

    @SuppressWarnings( "hiding" )
    protected LatestUserDefinedLoaderTrampoline( )
    {
        // No null check here: each new instance replaces the previous one, so the last constructed
        // subclass wins.
        LatestUserDefinedLoaderTrampoline.impl = this;
    }

    protected abstract ClassLoader latestUserDefinedLoaderImpl( ClassLoader loader );

    /**
     * Fails with a NullPointerException if no subclass has been constructed yet.
     */
    public static ClassLoader latestUserDefinedLoader( final ClassLoader loader ) throws Throwable
    {
        return LatestUserDefinedLoaderTrampoline.impl.latestUserDefinedLoaderImpl( loader );
    }
}
