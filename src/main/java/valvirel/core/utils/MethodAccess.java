package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 *  MethodAccess identifies and exposes a method.  The method can be invoked statically or on a target object if
 *  the method is not static.
 *
 *  The method is resolved lazily from its symbol on first use.  If the access fails to resolve the method, no method
 *  is invoked and invocations fail with an UnsupportedOperationException.
 */
public class MethodAccess<V> extends TypeAccess
{
    protected boolean initialized;
    protected Method method;

    /**
     *  Constructor for use when a ClassLoader is known that should resolve the method's declaring class.
     *
     * @param symbol the symbol used to resolve a method when the call is invoked.
     *
     * @param classLoader the classLoader that should be used to resolve the method's declaring class.
     */
    MethodAccess(ClassLoader classLoader, String symbol)
    {
        this(BuiltInSelfTest.REFLECTION, classLoader,  symbol);
    }

    /**
     *  Constructor for use when there is no ClassLoader to determine status of the class, the method symbol should be
     *  the complete class name symbol and not a base name symbol.
     *
     * @param symbol the symbol used to resolve a method when the call is invoked.
     */
    public MethodAccess(String symbol)
    {
        super(BuiltInSelfTest.REFLECTION, symbol);
        DescriptorVerifier.testMethodDescriptor(BuiltInSelfTest.REFLECTION, symbol);
    }

    /**
     *  Constructor for use when a ClassLoader is known that can verify the status of the method.
     *
     * @param symbol the symbol used to resolve a method when the call is invoked.
     *
     * @param classLoader the classLoader that should be used to resolve the method's declaring class.
     */
    public MethodAccess(BuiltInSelfTest bist, ClassLoader classLoader, String symbol)
    {
        super(bist, classLoader, symbol);
        DescriptorVerifier.testMethodDescriptor(bist, symbol);
    }

    public MethodAccess(BuiltInSelfTest bist, String symbol)
    {
        super(bist, symbol);
        DescriptorVerifier.testMethodDescriptor(bist, symbol);
    }

    final void initAccess()
    {
        // Resolves once only; a failed lookup is also kept, with method left null.
        if(initialized) return;

        method = getMethod(classLoader, symbol);
        if(method != null && method.isAccessible() == false)
        {
            // getMethod has already made the method accessible, so this reports only if that did
            // not take effect.
            bistType.failIfEnabled("Method must be accessible");
        }
        initialized = true;
    }

    final Method getMethod(ClassLoader loader, String symbol)
    {
        String className = getClassNameFromSymbol(symbol);
        Class<?> clazz = getClass(loader, className);
        if(clazz == null) return null;

        String symbolName = getMethodNameFromSymbol(symbol);
        String symbolDesc = getMethodDescriptorFromSymbol(symbol);

        try
        {
            // Only methods declared on the class itself are searched, so inherited methods are not
            // found.
            final Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods)
            {
                final String name = method.getName();
                if (name.equals(symbolName))
                {
                    // ASM builds the JVM descriptor, for example "(I)Ljava/lang/String;"; the
                    // first method matching both name and descriptor is returned.
                    String desc = Type.getMethodDescriptor(method);
                    if (desc.equals(symbolDesc))
                    {
                        // Makes non-public methods callable through this access.
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        }
        catch (Exception failed){throw bistType.failWithThrow(failed);}

        // No declared method matched both name and descriptor.
        return null;
    }

    public final Class<?> getDeclaringClass()
    {
        if(!initialized) initAccess();
        if(method != null) return method.getDeclaringClass();
        return null;
    }

    @Override
    public boolean isSupported()
    {
        if(!initialized) initAccess();
        return method != null;
    }

    public final boolean isInstanceOf(Object target)
    {
        if(!initialized) initAccess();
        return isInstanceOfExact(method, target);
    }

    protected boolean isInstanceOfExact(Method meth, Object target)
    {
        if(meth == null) return false;
        final Class<?> clazz = meth.getDeclaringClass();
        // The target must not be null.
        final Class<?> refClass = target.getClass();
        // A static method matches only its exact declaring class; an instance method also matches
        // subclasses and implementers.
        return Modifier.isStatic(meth.getModifiers()) ? clazz == refClass : clazz.isAssignableFrom(refClass);
    }

    private void failForType(Object result, Class<?> requiredType)
    {
        // Always throws after reporting, so the cast that follows is reached only when the result
        // has the required boxed type.
        String message = invalidResultTypeMessage(method, result, requiredType);
        if(bistType.isEnabled())
        {
            bistType.fail(message);
        }
        throw new UnsupportedOperationException(message);
    }

    static String invalidResultTypeMessage(Method method, Object result, Class<?> requiredType)
    {
        return "MethodAccess invalid return type '"+result+"' for method '"+method+"', required type '"+requiredType+"'";
    }
    public final boolean invokeBoolean(Object target, Object... params)
    {
        Object result = invoke(target, params);
        // A null result also fails the check, because a primitive cannot hold null.
        if((result instanceof Boolean) == false) failForType(result, boolean.class);
        return (Boolean)result;
    }

    public final byte invokeByte(Object target, Object... params)
    {
        Object result = invoke(target, params);
        if(!(result instanceof Byte)) failForType(result, byte.class);
        return (Byte)result;
    }

    public final char invokeChar(Object target, Object... params)
    {
        Object result = invoke(target, params);
        if(!(result instanceof Character)) failForType(result, char.class);
        return (Character)result;
    }

    public final short invokeShort(Object target, Object... params)
    {
        Object result = invoke(target, params);
        if(!(result instanceof Short)) failForType(result, short.class);
        return (Short)result;
    }

    public final int invokeInt(Object target, Object... params)
    {
        Object result = invoke(target, params);
        if(!(result instanceof Integer)) failForType(result, int.class);
        return (Integer)result;
    }

    public final float invokeFloat(Object target, Object... params)
    {
        Object result = invoke(target, params);
        if(!(result instanceof Float)) failForType(result, float.class);
        return (Float)result;
    }

    public final long invokeLong(Object target, Object... params)
    {
        Object result = invoke(target, params);
        if(!(result instanceof Long)) failForType(result, long.class);
        return (Long)result;
    }

    public final double invokeDouble(Object target, Object... params)
    {
        Object result = invoke(target, params);
        if(!(result instanceof Double)) failForType(result, double.class);
        return (Double)result;
    }

    public final String invokeString(Object target, Object... params)
    {
        Object result = invoke(target, params);
        // Unlike the primitive variants, a null result is allowed here.
        if(!(result instanceof String) && result != null) failForType(result, String.class);
        return (String)result;
    }

    public final V invokeStatic()
    {
        return invoke(null, ReflectionUtils.EMPTY_ARGS);
    }

    public final V invokeStatic(Object... params)
    {
        return invoke(null, params);
    }

    public final V invoke(Object target)
    {
        return invoke(target, ReflectionUtils.EMPTY_ARGS);
    }
    public final V invoke(Object target, Object... params)
    {
        if(!initialized) initAccess();
        return invokeExact(method, target, params);
    }

    V invokeExact(Method meth, Object target, Object[] params)
    {
        try
        {
            // An unresolved access passes a null meth, and the resulting NullPointerException is
            // reported as unsupported.
            return (V)meth.invoke(target, params);
        }
        catch(Throwable cause){throw invokeFailed(cause, target, params);}
    }

    private RuntimeException invokeFailed(Throwable cause, Object target, Object[] params)
    {
        if(cause instanceof InvocationTargetException)
        {
            // The exception thrown by the invoked method is rethrown unwrapped, even if it is
            // checked.
            cause = cause.getCause();
        }
        else if(cause instanceof NullPointerException || cause instanceof Exception)
        {
            cause = unsupported(cause, target, params);
        }
        else if(cause instanceof ExceptionInInitializerError)
        {
            cause = cause.getCause();
        }
        throw UnsafeUtils.throwException(cause);
    }

    private UnsupportedOperationException unsupported(Throwable cause, Object target, Object[] params)
    {
        String message = unsupportedMessage(method, target, params);
        if(bistType.isEnabled())
        {
            bistType.fail(cause, message);
        }
        UnsupportedOperationException exp = new UnsupportedOperationException(message);
        if(cause != null) exp.initCause(cause);
        return exp;
    }

    static String unsupportedMessage(Method method, Object target, Object[] params)
    {
        return
            "MethodAccess failure '"+method+"' with target type '"+(target == null ? "null" : target.getClass())+"' and " +
                "params '"+(params == null ? "null" : Arrays.toString(params))+"'";
    }
}
