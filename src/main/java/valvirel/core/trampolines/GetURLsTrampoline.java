/*
 * Passes the URL array from URLClassLoader.getURLs, with its loader, to the first constructed
 * subclass; the static getURLs returns whatever getURLsImpl gives back.
 */
package valvirel.core.trampolines;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.hook.ExitHookFor;

public abstract class GetURLsTrampoline extends BootstrapTrampoline
{

    /**
     * Set by the first constructor call and read by every getURLs call.
     */
    private static GetURLsTrampoline impl;

    @SuppressWarnings( "hiding" )
    protected GetURLsTrampoline( )
    {
        // Later instances do not replace the first.
        if( GetURLsTrampoline.impl == null )
        {
            GetURLsTrampoline.impl = this;
        }
    }

    protected abstract URL[ ] getURLsImpl( URLClassLoader loader, URL[ ] URLs );

    @ExitHookFor( method = "java/net/URLClassLoader.getURLs()[Ljava/net/URL;" )
    public static URL[ ] getURLs( final Object method, final URLClassLoader loader, final URL[ ] URLs )
    {
        // A subclass must exist before this runs, as impl is dereferenced without a check.
        return GetURLsTrampoline.impl.getURLsImpl( loader, URLs );
    }
}
