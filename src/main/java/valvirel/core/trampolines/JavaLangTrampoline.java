package valvirel.core.trampolines;

import valvirel.core.hook.EnterHookFor;

/**
 * Routes Package.defineSystemPackage, hooked only on Java 6 runtimes, to the registered
 * implementation, whose result replaces the original call; and checks the native libraries that
 * Runtime.load0 and Runtime.loadLibrary0 (behind System.load and System.loadLibrary) are asked to
 * load, the implementation throwing UnsatisfiedLinkError for a refused one.
 */
public abstract class JavaLangTrampoline extends BootstrapTrampoline
{

    private static JavaLangTrampoline impl;

    protected JavaLangTrampoline( )
    {
        if( JavaLangTrampoline.impl == null )
        {
            JavaLangTrampoline.impl = this;
        }
    }

    protected abstract Object defineSystemPackageImpl( String packageName, String source );

    protected abstract Object load0Impl( String filename );

    protected abstract Object loadLibrary0Impl( String libname );

    @EnterHookFor( method = "java/lang/Package.defineSystemPackage(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Package;", jre = "ANY_6" )
    public static Object defineSystemPackage( final Object method, @SuppressWarnings( "unused" ) final Class cls,
            final String packageName, final String source )
    {
        return JavaLangTrampoline.impl.defineSystemPackageImpl( packageName, source );
    }

    @EnterHookFor( method = "java/lang/Runtime.load0(Ljava/lang/Class;Ljava/lang/String;)V" )
    public static Object load0( final Object method, final Runtime runtime, final Class fromClass, final String filename )
    {
        return JavaLangTrampoline.impl.load0Impl( filename );
    }

    @EnterHookFor( method = "java/lang/Runtime.loadLibrary0(Ljava/lang/Class;Ljava/lang/String;)V" )
    public static Object loadLibrary0( final Object method, final Runtime runtime, final Class fromClass, final String libname )
    {
        return JavaLangTrampoline.impl.loadLibrary0Impl( libname );
    }
}
