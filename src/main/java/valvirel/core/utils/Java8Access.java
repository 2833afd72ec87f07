/*
 * Defines classes from raw bytecode in a given ClassLoader on Java 8 VMs and lists the bootstrap
 * class path as URLs. defineClass first tries UnsafeUtils on non-IBM hosts. When that throws, or
 * on IBM hosts, it falls back to the private Proxy.defineClass0 reached by reflection, and on IBM
 * hosts that call is routed through NativeMethodAccessorImpl.invoke0. The reflected Method objects
 * are looked up lazily in synchronized initializers and kept in volatile static fields shared by
 * all callers.
 */
package valvirel.core.utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;

/**
 * Accesses to the VM that may be different in different VM versions, for Java 8 VMs.
 */
public final class Java8Access
{
    /**
     * Static invoke0(Method, Object, Object[]) of the JDK's native reflection accessor; it is
     * resolved only on IBM hosts, on the first defineClass there.
     */
    private static volatile Method NativeMethodAccessorImpl_invoke0;

    private static volatile Method Proxy_defineClass0;

    /*****************************************************************************
     *
     *  SYSTEM SECURITY
     *
     ******************************************************************************/

    static Class defineClass(ClassLoader loader, String name, byte[] code, int off, int len) throws Exception
    {
        // Any Throwable from the Unsafe path is swallowed so the reflective path below gets its
        // turn; IBM hosts skip this attempt entirely.
        if(JREInfo.getHostInfo().isIBM() == false)
        {
            try
            {
                return UnsafeUtils.defineClass(name, code, off, len, loader, null);
            }
            catch (final Throwable e){}
        }

        if(Proxy_defineClass0 == null) initProxy();

        // Proxy.defineClass0() is private, so it can only be called through reflection.
        Object[] proxyDefineArgs = {loader, name, code, off, len};
        try
        {
            if(JREInfo.getHostInfo().isIBM())
            {
                if(NativeMethodAccessorImpl_invoke0 == null) initNativeMethodAccessorImpl();
                // invoke0 takes the target Method, a null receiver because defineClass0 is static,
                // and the argument array.
                return (Class)NativeMethodAccessorImpl_invoke0.invoke(null, Proxy_defineClass0, null, proxyDefineArgs);
            }
            else
            {
                return (Class)Proxy_defineClass0.invoke(null, proxyDefineArgs);
            }
        }
        catch (final InvocationTargetException wrapped)
        {
            // A failure inside defineClass0 arrives wrapped, and the result of
            // ReflectionUtils.deInvoke is thrown in place of the wrapper.
            throw ReflectionUtils.deInvoke(wrapped);
        }
    }

    /**
     * Checks again under the class lock so concurrent first callers resolve the method once; a
     * lookup failure is reported to the environment self-test and leaves the field null.
     */
    private static synchronized void initNativeMethodAccessorImpl()
    {
        if(NativeMethodAccessorImpl_invoke0 == null)
        {
            try
            {
                final Class accessorClass = Class.forName("sun.reflect.NativeMethodAccessorImpl");
                //NativeMethodAccessorImpl.invoke0(Method, Object, Object[])
                final Method method = accessorClass.getDeclaredMethod("invoke0", Method.class, Object.class, Object[].class);
                method.setAccessible(true);
                NativeMethodAccessorImpl_invoke0 = method;
            }
            catch (final Throwable failed)
            {
                BuiltInSelfTest.ENVIRONMENT.fail(failed);
            }
        }
    }

    private static synchronized void initProxy()
    {
        if(Proxy_defineClass0 == null)
        {
            try
            {
                // Proxy.defineClass0(ClassLoader, String, byte[], int, int)
                final Method method = Proxy.class.getDeclaredMethod(
                    "defineClass0", ClassLoader.class, String.class, byte[].class, int.class, int.class);

                method.setAccessible(true);
                Proxy_defineClass0 = method;
            }
            catch (final Throwable failed)
            {
                BuiltInSelfTest.ENVIRONMENT.fail(failed);
            }
        }
    }

    /**
     * Each entry of the sun.boot.class.path property, split on the platform path separator,
     * becomes a file URL; entries that cannot form a URL are dropped silently, so the list may be
     * shorter than the path.
     */
    public static List<URL> getBootstrapURLs()
    {
        final String[] paths = System.getProperty("sun.boot.class.path").split(File.pathSeparator);
        final ArrayList<URL> list = new ArrayList<>();
        for(String path : paths)
        {
            try
            {
                list.add(new File(path).toURL());
            }
            catch (MalformedURLException e){}
        }
        return list;
    }
}
