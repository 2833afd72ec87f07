/*
 * Resolves a class from its name, once and lazily, then offers type checks, casts and allocation
 * of instances and arrays for it. initAccess caches the resolved class in accessType, null
 * included, so a failed lookup is never retried. Each public method calls initAccess directly or
 * through isSupported before use. Failures build a message with the value's class and loader,
 * report it to the self-test when enabled and throw UnsupportedOperationException.
 */
package valvirel.core.utils;

import java.lang.reflect.Array;

import valvirel.core.logging.BuiltInSelfTest;

/**
 *  ObjectAccess resolves a class by name and exposes type checks, casts and allocation for it.
 * @param <V> the object type of the access.
 */
public final class ObjectAccess<V> extends TypeAccess
{
    /**
     * Also set after a failed lookup; it is unsynchronized, so concurrent first calls may each
     * resolve the class.
     */
    private boolean initialized;
    private Class accessType;

    public ObjectAccess(String className)
    {
        super(BuiltInSelfTest.REFLECTION, className);
    }

    public ObjectAccess(BuiltInSelfTest bist, String className)
    {
        super(bist, className);
    }

    private void initAccess()
    {
        if(initialized) return;
        accessType = getClass(classLoader, symbol);
        initialized = true;
    }

    @Override
    public boolean isSupported()
    {
        initAccess();
        return accessType != null;
    }

    public Class getType()
    {
        if(!isSupported())
        {
            bistType.fail("ObjectAccess failed for "+symbol);
        }
        return accessType;
    }

    public V cast(Object value)
    {
        // With the self-test disabled the cast is unchecked and the class is not even resolved; a
        // null value or an unresolved type also passes unchecked.
        if (!bistType.isEnabled()) return (V)value;
        // Check the value's type against the resolved access type.
        initAccess();
        final Class access;
        if (value != null && (access = accessType) != null)
        {
            final Class valueClass = value.getClass();
            if (access != valueClass && access.isAssignableFrom(valueClass) == false) fail(value);
        }
        return (V)value;
    }

    public V castNoNull(Object value)
    {
        if (value == null) fail(value);
        return cast(value);
    }

    public boolean isType(Class clazz)
    {
        if (!isSupported()) fail(clazz);
        return accessType == clazz;
    }

    public boolean isInstanceOf(Object value)
    {
        initAccess();
        final Class access;
        // If the class could not be resolved, any non-null value counts as an instance; null is
        // never an instance.
        if ((access = accessType) == null) return value != null;
        return value != null && access.isAssignableFrom(value.getClass());
    }

    public V allocateInstance()
    {
        initAccess();
        if (accessType == null) bistType.fail("ObjectAccess is not supported. Cannot allocate instance of " + symbol);
        // An InstantiationException from UnsafeUtils is handed to failWithThrow and its result is
        // thrown.
        try
        {
            return (V)UnsafeUtils.allocateInstanceThrowsException(accessType);
        }
        catch (InstantiationException failed){throw bistType.failWithThrow(failed);}
    }

    /**
     * Array.newInstance rejects a negative length with NegativeArraySizeException; the varargs
     * overload builds a multi-dimensional array, so dimensions 2, 3 give a 2 by 3 array of the
     * access type.
     */
    public V[] allocateArray(int length)
    {
        if (!isSupported()) fail(null);
        return (V[])Array.newInstance(accessType, length);
    }

    public V[] allocateArray(int... dimensions)
    {
        if (!isSupported()) fail(null);
        return (V[])Array.newInstance(accessType, dimensions);
    }

    public boolean ensureClassInitialized()
    {
        if(isSupported())
        {
            UnsafeUtils.ensureClassInitialized(accessType);
            return true;
        }
        return false;
    }

    /**
     * Always throws; a null value yields null for both type and loader in the message.
     */
    private void fail(Object value)
    {
        final Class valueClass = value != null ? value.getClass() : null;
        final ClassLoader valueLoader = valueClass != null ? valueClass.getClassLoader() : null;
        final String message = failedMessage(valueClass, valueLoader, accessType);
        if (bistType.isEnabled()) bistType.fail(message);
        throw new UnsupportedOperationException(message);
    }

    static String failedMessage(Class<?> valueClass, ClassLoader loader, Class<?> accessType)
    {
        return
            "ObjectAccess failed for object of type '"+valueClass+"' loaded by '"+loader+"', " +
            "expected type '"+accessType+"' loaded by '"+(accessType == null ? "null" : accessType.getClassLoader())+"'";
    }
}
