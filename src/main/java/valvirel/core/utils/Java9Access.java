/*
 * Defines classes from raw bytecode in a given ClassLoader on Java 9 and later VMs, and lists the
 * system modules. Class definition calls the non-public static ClassLoader.defineClass1 through
 * reflection, resolving it once in a synchronized initializer and caching it in a volatile field.
 * The module listing goes through MethodAccess handles built from internal-name symbols, so the
 * module API is reached only reflectively.
 */
package valvirel.core.utils;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Accesses to the VM that may be different in different VM versions, for Java 9 and later VMs.
 */
public final class Java9Access
{
    /**
     * Resolved on the first defineClass call; it stays null if the lookup failed, and that failure
     * is reported to the environment self-test.
     */
    private static volatile Method ClassLoader_defineClass1;

    /*****************************************************************************
     *
     *  SYSTEM SECURITY
     *
     ******************************************************************************/

    private static native boolean enableNativeLibrary();

    public static Class defineClass(ClassLoader loader, String name, byte[] code, int off, int len) throws Exception
    {
        return defineClassReflect(loader, name, code, off, len);
    }

    private static Class defineClassReflect(ClassLoader loader, String name, byte[] code, int off, int len) throws Exception
    {
        // Lazy, unsynchronized check; initClassLoader repeats it under the lock. The reflective
        // call passes null as receiver because defineClass1 is static, and null for both the
        // ProtectionDomain and the source location.
        if(ClassLoader_defineClass1 == null) initClassLoader();

        // ClassLoader.defineClass1() is not public, so it can only be called through reflection.
        return (Class)ClassLoader_defineClass1.invoke(null, loader, name, code, off, len, null, null);
    }

    private static synchronized void initClassLoader()
    {
        if(ClassLoader_defineClass1 == null)
        {
            try
            {
                // ClassLoader.defineClass1(ClassLoader, String, byte[], int, int, ProtectionDomain, String)
                final Method method = ClassLoader.class.getDeclaredMethod(
                    "defineClass1", ClassLoader.class, String.class, byte[].class, int.class, int.class, ProtectionDomain.class, String.class);
                method.setAccessible(true);
                ClassLoader_defineClass1 = method;
            }
            catch (final Throwable failed)
            {
                BuiltInSelfTest.ENVIRONMENT.fail(failed);
            }
        }
    }

    /*****************************************************************************
     *
     *  SYSTEM APIS
     *
     ******************************************************************************/

    public static final MethodAccess ModuleFinder_ofSystem = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleFinder.ofSystem()Ljava/lang/module/ModuleFinder;");
    /**
     * Symbols name the owner class in internal slash form, then the method name and its JVM
     * descriptor; for example, findAll takes no arguments and returns java.util.Set.
     */
    public static final MethodAccess<Set> ModuleFinder_findAll = new MethodAccess<Set>(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleFinder.findAll()Ljava/util/Set;");
    public static final MethodAccess ModuleReference_location = new MethodAccess<>(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReference.location()Ljava/util/Optional;");
    public static final MethodAccess Optional_isPresent = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/util/Optional.isPresent()Z");
    public static final MethodAccess Optional_get = new MethodAccess(BuiltInSelfTest.RECOMPILER, "java/util/Optional.get()Ljava/lang/Object;");

    /**
     * ofSystem is static, so it is invoked with a null target; findAll then runs on the returned
     * finder and yields a raw Set of module references.
     */
    public static Set findAllSystemModules()
    {
        Object modFinder = ModuleFinder_ofSystem.invoke(null);
        Set allModRefs = ModuleFinder_findAll.invoke(modFinder);
        return allModRefs;
    }
}
