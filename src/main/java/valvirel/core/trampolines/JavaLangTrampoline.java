package valvirel.core.trampolines;

import valvirel.core.hook.EnterHookFor;

/**
 * Routes Package.defineSystemPackage, hooked only on Java 6 runtimes, to the registered
 * implementation, whose result replaces the original call.
 */
public abstract class JavaLangTrampoline extends BootstrapTrampoline
{

    private static JavaLangTrampoline impl;

    protected JavaLangTrampoline( )
    {
        if( (Object) JavaLangTrampoline.impl == (Object) null )
        {
            JavaLangTrampoline.impl = this;
        }
    }

    protected abstract Object defineSystemPackageImpl( String packageName, String source );

    @EnterHookFor( method = "java/lang/Package.defineSystemPackage(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Package;", jre = "ANY_6" )
    public static Object defineSystemPackage( final Object method, @SuppressWarnings( "unused" ) final Class cls,
            final String packageName, final String source )
    {
        return JavaLangTrampoline.impl.defineSystemPackageImpl( packageName, source );
    }
}
