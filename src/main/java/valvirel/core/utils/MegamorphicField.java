/*
 * Lets one field-access object read and write a field across classes from different ClassLoaders,
 * re-resolving the field whenever a target does not fit the cached one. Every typed get and set
 * override routes through checkField before delegating to FieldAccess. checkField keeps the cached
 * info if its declaring class accepts the target, and otherwise calls reloadField to look the
 * field up in the target's loader. reloadField overwrites the shared fieldInfo and records the
 * loader of the last failed lookup, so repeated misses from that loader return null without
 * another search. This instance state is mutable and unsynchronized.
 */
package valvirel.core.utils;

import valvirel.core.logging.BuiltInSelfTest;

/**
 *  A FieldAccess that can be used to access a Field on any object of a type.
 *
 *  On each access with a non-null target the resolved field's declaring class is checked against the target's class;
 *  if the check fails the field is resolved afresh from the target's ClassLoader.  A ClassLoader that failed to
 *  resolve the field is remembered so that it is not tried again.
 */
public final class MegamorphicField<V> extends FieldAccess<V>
{
    /**
     * void.class is a sentinel that differs from every ClassLoader, including null for the
     * bootstrap loader, so a failed bootstrap lookup can be recorded apart from no failure at all.
     */
    private static final Object EMPTY = void.class;
    private Object lastFailedClassLoader = EMPTY;

    /**
     *  Megamorphic field access constructor
     *
     * @param symbol the symbol used to resolve a field.
     */
    public MegamorphicField(String symbol)
    {
        // Setting initialized here, as in the other constructor, marks the access ready at
        // construction; the field itself is found on demand through checkField.
        super(BuiltInSelfTest.REFLECTION, symbol);
        initialized = true;
    }

    /**
     *  Megamorphic field access constructor
     *
     * @param symbol the symbol used to resolve a field.
     */
    public MegamorphicField(ClassLoader loader, String symbol)
    {
        super(loader, symbol);
        initialized = true;
    }

    @Override
    ClassLoader getCallerClassLoader()
    {
        return null;
    }

    @Override
    boolean getBooleanExact(FieldAccess.FieldInfo info, Object target)
    {
        // The check is skipped only for a null target with an already resolved field, as for a
        // static field. A null info always forces a lookup, and a non-null target is always
        // matched against the declaring class. Every override below applies the same guard.
        if(info == null || target != null) info = checkField(target, info);
        return super.getBooleanExact(info, target);
    }

    @Override
    byte getByteExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getByteExact(info, target);
    }

    @Override
    char getCharExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getCharExact(info, target);
    }

    @Override
    short getShortExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getShortExact(info, target);
    }

    @Override
    float getFloatExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getFloatExact(info, target);
    }

    @Override
    int getIntExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getIntExact(info, target);
    }

    @Override
    long getLongExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getLongExact(info, target);
    }

    @Override
    double getDoubleExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getDoubleExact(info, target);
    }

    @Override
    String getStringExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getStringExact(info, target);
    }

    @Override
    Object getExact(FieldAccess.FieldInfo info, Object target)
    {
        if(info == null || target != null) info = checkField(target, info);
        return super.getExact(info, target);
    }

    @Override
    void setBooleanExact(FieldAccess.FieldInfo info, Object target, boolean value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setBooleanExact(info, target, value);
    }

    @Override
    void setByteExact(FieldAccess.FieldInfo info, Object target, byte value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setByteExact(info, target, value);
    }

    @Override
    void setCharExact(FieldAccess.FieldInfo info, Object target, char value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setCharExact(info, target, value);
    }

    @Override
    void setShortExact(FieldAccess.FieldInfo info, Object target, short value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setShortExact(info, target, value);
    }

    @Override
    void setFloatExact(FieldAccess.FieldInfo info, Object target, float value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setFloatExact(info, target, value);
    }

    @Override
    void setIntExact(FieldAccess.FieldInfo info, Object target, int value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setIntExact(info, target, value);
    }

    @Override
    void setLongExact(FieldAccess.FieldInfo info, Object target, long value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setLongExact(info, target, value);
    }

    @Override
    void setDoubleExact(FieldAccess.FieldInfo info, Object target, double value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setDoubleExact(info, target, value);
    }

    @Override
    void setStringExact(FieldAccess.FieldInfo info, Object target, String value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setStringExact(info, target, value);
    }

    @Override
    void setExact(FieldAccess.FieldInfo info, Object target, V value)
    {
        if(info == null || target != null) info = checkField(target, info);
        super.setExact(info, target, value);
    }

    /**
     * Example: info declared by class A with a target of subclass B keeps info, while a target of
     * an unrelated class C triggers a reload. checkField is reached with a null target only when
     * info is null, so target.getClass() is never called on null.
     */
    private FieldAccess.FieldInfo checkField(Object target, FieldAccess.FieldInfo info)
    {
        if(info != null && info.field.getDeclaringClass().isAssignableFrom(target.getClass()))
        {
            return info;
        }

        return reloadField(target);
    }

    private FieldAccess.FieldInfo reloadField(Object target)
    {
        ClassLoader loader = null;
        // With no target the lookup uses null as the loader and bypasses the failed-loader
        // shortcut.
        if(target != null)
        {
            loader = target.getClass().getClassLoader();
            if(loader == lastFailedClassLoader) return null;  // We already tried and can only fail;
        }
        final FieldAccess.FieldInfo info = getFieldInfo(loader);
        // Trace: a lookup in loader L1 fails, so L1 is stored, and the next target from L1 returns
        // null at once. A target from L2 that resolves resets the marker to EMPTY, so L1 would be
        // searched again later.
        lastFailedClassLoader = info == null ? loader : EMPTY;
        // The result, null included, replaces the shared fieldInfo for all later accesses on this
        // object.
        fieldInfo = info;
        return info;
    }
}
