/*
 * Records the first constructed subclass, which supplies the Unsafe object, a hash-code mask and a
 * tracing flag; the constructor passes its flag to BootstrapTrampoline.
 */
package valvirel.core.trampolines;

public abstract class InitTrampoline extends BootstrapTrampoline
{

    /**
     * Package-private, so other classes in this package can reach the registered instance.
     */
    static InitTrampoline impl;

    @SuppressWarnings( "hiding" )
    protected InitTrampoline(final boolean shouldVerifyClassLoadingHierarchy)
    {
        super(shouldVerifyClassLoadingHierarchy);
        if(InitTrampoline.impl == null)
            InitTrampoline.impl = this;
    }

    protected abstract Object getUnsafe();
    protected abstract long getFastHashCodeMask();
    protected abstract boolean isUsingObjectHeaderTracing();
}
