package valvirel.core.utils;

import java.lang.reflect.Method;

import valvirel.core.logging.BuiltInSelfTest;

/**
 *  A MethodAccess that can be used to invoke a Method on any object that extends or implements the declaring class.
 *
 *  On each access with a non-null target the resolved method's declaring class is checked against the target's class;
 *  if the check fails the method is resolved afresh from the target's ClassLoader.  A ClassLoader that failed to
 *  resolve the method is remembered so that it is not tried again.
 */
public final class MegamorphicMethod<V> extends MethodAccess<V>
{
    /**
     * void.class is a sentinel that no ClassLoader equals, including the null bootstrap loader.
     */
    private static final Object EMPTY = void.class;
    private Object lastFailedClassLoader = EMPTY;

    /**
     *  Megamorphic method access constructor
     *
     * @param symbol the symbol used to resolve a method when the call is invoked.
     */
    public MegamorphicMethod(String symbol)
    {
        super(BuiltInSelfTest.REFLECTION, symbol);
        // Marks the access as initialised so the base class never does its one-time resolution;
        // methods are resolved per target.
        initialized = true;
    }

    /**
     *  Megamorphic method access constructor
     *
     * @param symbol the symbol used to resolve a method when the call is invoked.
     *
     * @param classLoader the classLoader that should be used to resolve the method's declaring class.
     */
    public MegamorphicMethod(ClassLoader classLoader, String symbol)
    {
        super(classLoader, symbol);
        initialized = true;
    }

    MegamorphicMethod(BuiltInSelfTest bist, ClassLoader classLoader, String symbol)
    {
        super(bist, classLoader, symbol);
        initialized = true;
    }

    @Override
    public boolean isSupported()
    {
        // Always reports false; with the self test enabled this is also recorded as a failure.
        BuiltInSelfTest.REFLECTION.failIfEnabled("");
        return false;
    }

    @Override
    protected boolean isInstanceOfExact(Method meth, Object target)
    {
        // The cached method is reused unchecked only when the target is null; a null method is
        // always resolved again.
        if(meth == null || target != null) meth = checkMethod(target, meth);
        return super.isInstanceOfExact(meth, target);
    }

    @Override
    ClassLoader getCallerClassLoader()
    {
        return null;
    }

    @Override
    V invokeExact(Method meth, Object target, Object[] params)
    {
        if(meth == null || target != null) meth = checkMethod(target, meth);
        return super.invokeExact(meth, target, params);
    }

    private Method checkMethod(Object target, Method meth)
    {
        // If meth is null the check short-circuits, so a null target is never dereferenced here.
        if(meth != null && meth.getDeclaringClass().isAssignableFrom(target.getClass()))
        {
            return meth;
        }

        return reloadMethod(target);
    }

    private Method reloadMethod(Object target)
    {
        // A null target resolves through the loader given at construction; a non-null target uses
        // its own class's loader.
        ClassLoader loader = classLoader;
        if(target != null)
        {
            loader = target.getClass().getClassLoader();
            // Identity check; a loader that failed last time is not asked again until some other
            // lookup succeeds.
            if(loader == lastFailedClassLoader) return null;  // We already tried and can only fail;
        }
        final Method meth = getMethod(loader, symbol);
        // Only the most recent failing loader is remembered; any success clears it.
        lastFailedClassLoader = meth == null ? loader : EMPTY;
        method = meth;
        return meth;
    }
}
