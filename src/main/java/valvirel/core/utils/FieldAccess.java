package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Provides a set of methods to get and set field value of an
 * underlying field, which is lazily resolved and then cached.
 *
 */
public class FieldAccess<V> extends TypeAccess {

    /**
     * Initialization of the FieldAccess instance.
     */
    protected boolean initialized;

    /**
     * This contains information that is located
     * under {@link java.lang.reflect.Field}.
     */
    protected FieldInfo fieldInfo;

    /**
     * Caches the resolved field together with the memory offset, and for static fields the base
     * object, that the direct memory reads and writes below use.
     */
    final static class FieldInfo {
        Field field;
        /**
         * The offset starts at Long.MIN_VALUE and is replaced by a real offset in the constructor.
         */
        long fieldOffset = Long.MIN_VALUE;
        Object staticFieldBase;

        FieldInfo(final Field field) {
            this.field = field;
            FieldAccess.initUnsafeFieldAccess(this);
        }
    }


    /**
     * Constructs a new FieldAccess which is configured
     * with the given ClassLoader and will use it at
     * time of on-demand initialization. The configured
     * symbol defines the field.
     *
     * @param symbol      the symbol of the field that has to
     *                    be compliant with
     *                    {@link DescriptorVerifier#testFieldDescriptor(
     *BuiltInSelfTest, String)
     *BuiltInSelfTest.REFLECTION.testFieldDescriptor(String)}
     */
    FieldAccess(final ClassLoader classLoader, final String symbol) {
        this(BuiltInSelfTest.REFLECTION, classLoader, symbol);
    }

    /**
     * Constructs a new FieldAccess for the given
     * symbol. The configured symbol defines the field.
     *
     * @param symbol      the symbol of the field that has to
     *                    be compliant with
     *                    {@link DescriptorVerifier#testFieldDescriptor(
     *BuiltInSelfTest, String)
     *BuiltInSelfTest.REFLECTION.testFieldDescriptor(String)}
     */
    FieldAccess(final String symbol) {
        super(BuiltInSelfTest.REFLECTION, symbol);
        DescriptorVerifier.testFieldDescriptor(BuiltInSelfTest.REFLECTION, symbol);
    }

    /**
     * Constructs a new FieldAccess which is configured
     * with the given ClassLoader and will use it at
     * time of on-demand initialization. The configured
     * symbol defines the field.
     *
     * @param type        the BuiltInSelfTest instance to use
     * @param classLoader the class loader used to resolve
     *                    the field
     * @param symbol      the symbol of the field that has to
     *                    be compliant with
     *                    {@link DescriptorVerifier#testFieldDescriptor(
     *BuiltInSelfTest, String)}
     */
    public FieldAccess(final BuiltInSelfTest type,
                       final ClassLoader classLoader,
                       final String symbol) {
        super(type, classLoader, symbol);
        DescriptorVerifier.testFieldDescriptor(type, symbol);
    }

    /**
     * Constructs a new FieldAccess for the given
     * symbol. The configured symbol defines the field.
     *
     * @param type   the BuiltInSelfTest instance to use
     * @param symbol the symbol of the field that has to
     *               be compliant with
     *               {@link DescriptorVerifier#testFieldDescriptor(BuiltInSelfTest,
     *String)
     *BuiltInSelfTest.REFLECTION.testFieldDescriptor(String)}
     */
    public FieldAccess(final BuiltInSelfTest type, final String symbol) {
        super(type, symbol);
        DescriptorVerifier.testFieldDescriptor(type, symbol);
    }

    /**
     * Resolution runs once; after that a null fieldInfo is remembered, so a missing class or field
     * is not looked up again on every call.
     */
    private void initAccess() {
        if (initialized) {
            return;
        }
        fieldInfo = getFieldInfo(classLoader);
        // Access is forced on in getFieldInfo, so reaching this failure means that step did not
        // take effect.
        if (fieldInfo != null &&
            !fieldInfo.field.isAccessible()) {
            bistType.failIfEnabled("Field must be accessible");
        }
        // The flag is set only after fieldInfo is assigned, so a caller that sees it set also sees
        // the resolved result.
        initialized = true;
    }

    /**
     * Tries to resolve the field from the
     * class loader provided.
     *
     * @param classLoader the class loader used to resolve the field
     * @return the new FieldInfo instance, or null if the
     * class or field could not be found
     */
    FieldInfo getFieldInfo(final ClassLoader classLoader) {
        // Returns null, not an exception, when the class cannot be loaded, so callers can fall
        // back to the OrDefault and OrReturn variants.
        final Class<?> type = getClass(classLoader,
                                       getClassNameFromSymbol(symbol));
        if (type == null) {
            return null;
        }
        try {
            // resolve the Field
            final Field method = type.getDeclaredField(getFieldNameFromSymbol(symbol));
            method.setAccessible(true);
            // ensure that the class gets initialized because the JVM
            // does not automatically initialize a class by accessing
            // a static field
            UnsafeUtils.ensureClassInitialized(method.getDeclaringClass());
            // create a new FieldInfo
            return new FieldInfo(method);
        } catch (NoSuchFieldException e) {
            // A missing field is reported as unsupported rather than as an error; any other
            // failure becomes a self-test failure.
            return null;
        } catch (Exception e) {
            throw BuiltInSelfTest.REFLECTION.failWithThrow(e);
        }
    }


    private static Object getUnsafeTarget(final FieldInfo fi, final Object target) {
        // Static access always uses the cached static base object; instance access uses the
        // target.
        return fi.staticFieldBase != null ? fi.staticFieldBase : target;
    }

    /**
     * Static and instance fields need different offset lookups, and only static fields need a base
     * object.
     */
    private static void initUnsafeFieldAccess(final FieldInfo fi) {
        Field field = fi.field;
        if (Modifier.isStatic(field.getModifiers())) {
            fi.fieldOffset = UnsafeUtils.staticFieldOffset(field);
            fi.staticFieldBase = UnsafeUtils.staticFieldBase(field);
        }
        else {
            fi.fieldOffset = UnsafeUtils.objectFieldOffset(field);
        }
    }

    // ********************************
    // *** Setters and Getters Init *** ////////////////////////////////////////
    // ********************************

    /**
     * Returns true if the underlying field contains the
     * reflective reference of a field, false otherwise.
     *
     * @return true if the underlying field contains the
     * reflective reference of a field, false otherwise.
     */
    @Override
    public boolean isSupported() {
        if (!initialized) {
            initAccess();
        }
        return fieldInfo != null;
    }

    /**
     * Returns the declaring class for the resolved
     * Field instance to determine if the target has
     * to be subtype of the declaring class.
     *
     * @return the declaring class for the resolved
     * Field instance, or null if the field is not resolved.
     */
    public final Class<?> getDeclaringClass() {
        if (!initialized) {
            initAccess();
        }
        if (fieldInfo != null) {
            return fieldInfo.field.getDeclaringClass();
        }
        return null;
    }

    // *** InstanceOf *** //////////////////////

    /**
     * Return true of the has enclosed field instance is
     * defined for the input instance, false otherwise.
     *
     * @param target a non-null instance
     * @return true of the has enclosed field instance is
     * defined for the input instance, false otherwise.
     */
    public final boolean isInstanceOf(final Object target) {
        if (!initialized) {
            initAccess();
        }
        // Yields false when the field could not be resolved, because fieldInfo is then null.
        return isInstanceOfExact(fieldInfo, target);
    }

    /**
     * {@link #isInstanceOf(Object) isInstanceOf} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return true if the field is defined for the target, false otherwise
     */
    boolean isInstanceOfExact(final FieldInfo fieldInfo,
                              final Object target) {
        if (target == null ||
            fieldInfo == null) {
            return false;
        }

        // get the types
        final Field field = fieldInfo.field;
        final Class<?> type = field.getDeclaringClass();
        final Class<?> targetType = target.getClass();

        // static fields require the exact declaring class
        if (Modifier.isStatic(field.getModifiers())) {
            // For a static field only the exact declaring class matches; a subclass instance is
            // rejected.
            return type == targetType;
        }

        // check if the target is a sub type of the declaring class
        return type.isAssignableFrom(targetType);
    }

    // *** Getters *** /////////////////////////

    /**
     * Returns boolean value of the enclosed field if
     * the field was defined for the input instance.
     *
     * @param target the input instance
     * @return boolean value of the enclosed field if
     * the field was defined for the input instance.
     */
    public final boolean getBoolean(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getBooleanExact(fieldInfo, target);
    }

    /**
     * {@link #getBoolean(Object) getBoolean} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return boolean value of the enclosed field if
     * the field was defined for the input instance.
     */
    boolean getBooleanExact(final FieldInfo fieldInfo,
                            final Object target) {
        // The direct memory path is taken only when the requested primitive type equals the
        // field's declared type and the target fits the static or instance kind; every other case
        // goes through reflection with a type check.
        if (checkForPrimitiveAccess(fieldInfo, target, boolean.class)) {
            return UnsafeUtils.getBoolean(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset);
        }
        else {
            return getBooleanBoxed(fieldInfo, target);
        }
    }

    final private boolean getBooleanBoxed(final FieldInfo fieldInfo,
                                          final Object target) {
        // Reflection boxes primitive values, so a field of a different type, such as int read as
        // boolean, ends up in failForType.
        Object userResult = getExact(fieldInfo, target);
        if (!(userResult instanceof Boolean)) {
            failForType(userResult, boolean.class);
        }
        return (Boolean) userResult;
    }

    /**
     * Returns boolean value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return boolean value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final boolean getBooleanOrDefault(final boolean defaultValue,
                                             final Object target) {
        // When the field cannot be resolved, the default is returned without any failure, while a
        // resolved field with the wrong type still throws.
        if (isSupported()) {
            return getBoolean(target);
        }
        return defaultValue;
    }

    /**
     * Returns byte value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @return byte value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     */
    public final byte getByte(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getByteExact(fieldInfo, target);
    }

    /**
     * {@link #getByte(Object) getByte} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return byte value of the enclosed field if
     * the field was defined for the input instance.
     */
    byte getByteExact(final FieldInfo fieldInfo,
                      final Object target) {
        if (checkForPrimitiveAccess(fieldInfo, target, byte.class)) {
            return UnsafeUtils.getByte(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset);
        }
        else {
            return getByteBoxed(fieldInfo, target);
        }
    }

    final private byte getByteBoxed(final FieldInfo fieldInfo,
                                    final Object target) {
        Object userResult = getExact(fieldInfo, target);
        if (!(userResult instanceof Byte)) {
            failForType(userResult, byte.class);
        }
        return (Byte) userResult;
    }

    /**
     * Returns byte value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return byte value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final byte getByteOrDefault(final byte defaultValue,
                                       final Object target) {
        if (isSupported()) {
            return getByte(target);
        }
        return defaultValue;
    }

    /**
     * Returns short value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @return short value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     */
    public final short getShort(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getShortExact(fieldInfo, target);
    }

    /**
     * {@link #getShort(Object) getShort} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return short value of the enclosed field if
     * the field was defined for the input instance.
     */
    short getShortExact(final FieldInfo fieldInfo,
                        final Object target) {
        if (checkForPrimitiveAccess(fieldInfo, target, short.class)) {
            return UnsafeUtils.getShort(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset);
        }
        else {
            return getShortBoxed(fieldInfo, target);
        }
    }

    final private short getShortBoxed(final FieldInfo fieldInfo,
                                      final Object target) {
        Object userResult = getExact(fieldInfo, target);
        if (!(userResult instanceof Short)) {
            failForType(userResult, short.class);
        }
        return (Short) userResult;
    }

    /**
     * Returns short value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return short value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final short getShortOrDefault(final short defaultValue,
                                         final Object target) {
        if (isSupported()) {
            return getShort(target);
        }
        return defaultValue;
    }

    /**
     * Returns char value of the enclosed field
     * if the enclosed field was defined for the
     * input instance.
     *
     * @param target the input instance
     * @return char value of the enclosed field
     * if the enclosed field was defined for
     * the input instance.
     */
    public final char getChar(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getCharExact(fieldInfo, target);
    }

    /**
     * {@link #getChar(Object) getChar} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return char value of the enclosed field if
     * the field was defined for the input instance.
     */
    char getCharExact(final FieldInfo fieldInfo,
                      final Object target) {
        if (checkForPrimitiveAccess(fieldInfo, target, char.class)) {
            return UnsafeUtils.getChar(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset);
        }
        else {
            return getCharBoxed(fieldInfo, target);
        }
    }

    final private char getCharBoxed(final FieldInfo fieldInfo,
                                    final Object target) {
        Object userResult = getExact(fieldInfo, target);
        if (!(userResult instanceof Character)) {
            failForType(userResult, char.class);
        }
        return (Character) userResult;
    }

    /**
     * Returns char value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return char value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final char getCharOrDefault(final char defaultValue,
                                       final Object target) {
        if (isSupported()) {
            return getChar(target);
        }
        return defaultValue;
    }

    /**
     * Returns float value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @return float value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     */
    public final float getFloat(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getFloatExact(fieldInfo, target);
    }

    /**
     * {@link #getFloat(Object) getFloat} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return float value of the enclosed field if
     * the field was defined for the input instance.
     */
    float getFloatExact(final FieldInfo fieldInfo,
                        final Object target) {
        if (checkForPrimitiveAccess(fieldInfo, target, float.class)) {
            return UnsafeUtils.getFloat(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset);
        }
        else {
            return getFloatBoxed(fieldInfo, target);
        }
    }

    final private float getFloatBoxed(final FieldInfo fieldInfo,
                                      final Object target) {
        Object userResult = getExact(fieldInfo, target);
        if (!(userResult instanceof Float)) {
            failForType(userResult, float.class);
        }
        return (Float) userResult;
    }

    /**
     * Returns float value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return float value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final float getFloatOrDefault(final float defaultValue,
                                         final Object target) {
        if (isSupported()) {
            return getFloat(target);
        }
        return defaultValue;
    }

    /**
     * Returns int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @return int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     */
    public final int getInt(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getIntExact(fieldInfo, target);
    }

    /**
     * {@link #getInt(Object) getInt} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return int value of the enclosed field if
     * the field was defined for the input instance.
     */
    int getIntExact(final FieldInfo fieldInfo,
                    final Object target) {
        if (checkForPrimitiveAccess(fieldInfo, target, int.class)) {
            return UnsafeUtils.getInt(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset);
        }
        else {
            return getIntBoxed(fieldInfo, target);
        }
    }

    final private int getIntBoxed(final FieldInfo fieldInfo,
                                  final Object target) {
        Object userResult = getExact(fieldInfo, target);
        if (!(userResult instanceof Integer)) {
            failForType(userResult, int.class);
        }
        return (Integer) userResult;
    }

    /**
     * Returns int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final int getIntOrDefault(final int defaultValue,
                                     final Object target) {
        if (isSupported()) {
            return getInt(target);
        }
        return defaultValue;
    }

    /**
     * Returns double value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @return double value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     */
    public final double getDouble(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getDoubleExact(fieldInfo, target);
    }

    /**
     * {@link #getDouble(Object) getDouble} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return double value of the enclosed field if
     * the field was defined for the input instance.
     */
    double getDoubleExact(final FieldInfo fieldInfo,
                          final Object target) {
        if (checkForPrimitiveAccess(fieldInfo, target, double.class)) {
            return UnsafeUtils.getDouble(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset);
        }
        else {
            return getDoubleBoxed(fieldInfo, target);
        }
    }

    final private double getDoubleBoxed(final FieldInfo fieldInfo,
                                        final Object target) {
        Object userResult = getExact(fieldInfo, target);
        if (!(userResult instanceof Double)) {
            failForType(userResult, double.class);
        }
        return (Double) userResult;
    }

    /**
     * Returns double value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return double value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final double getDoubleOrDefault(final double defaultValue,
                                           final Object target) {
        if (isSupported()) {
            return getDouble(target);
        }
        return defaultValue;
    }

    /**
     * Returns long value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @return long value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     */
    public final long getLong(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getLongExact(fieldInfo, target);
    }

    /**
     * {@link #getLong(Object) getLong} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return long value of the enclosed field if
     * the field was defined for the input instance.
     */
    long getLongExact(final FieldInfo fieldInfo,
                      final Object target) {
        if (checkForPrimitiveAccess(fieldInfo, target, long.class)) {
            return UnsafeUtils.getLong(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset);
        }
        else {
            return getLongBoxed(fieldInfo, target);
        }
    }

    final private long getLongBoxed(final FieldInfo fieldInfo,
                                    final Object target) {
        Object userResult = getExact(fieldInfo, target);
        if (!(userResult instanceof Long)) {
            failForType(userResult, long.class);
        }
        return (Long) userResult;
    }

    /**
     * Returns long value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return long value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final long getLongOrDefault(final long defaultValue,
                                       final Object target) {
        if (isSupported()) {
            return getLong(target);
        }
        return defaultValue;
    }

    /**
     * Returns a String value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @return a String value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     */
    public final String getString(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return getStringExact(fieldInfo, target);
    }

    /**
     * {@link #getString(Object) getString} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return String value of the enclosed field if
     * the field was defined for the input instance.
     */
    String getStringExact(final FieldInfo fieldInfo,
                          final Object target) {
        // Unlike the primitive getters, a null value is allowed and returned as is.
        Object userResult = getExact(fieldInfo, target);
        if (userResult != null &&
            !(userResult instanceof String)) {
            failForType(userResult, String.class);
        }
        return (String) userResult;
    }

    /**
     * Returns a String value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return String value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final String getStringOrDefault(final String defaultValue,
                                           final Object target) {
        if (isSupported()) {
            return getString(target);
        }
        return defaultValue;
    }

    /**
     * Returns a generic value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     *
     * @param defaultValue default value to return
     *                     if there is no field defined
     *                     for the input instance
     * @param target       the input instance
     * @return a generic value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, parameter default return value
     * otherwise.
     */
    public final V getObjectOrDefault(final V defaultValue,
                                      final Object target) {
        if (isSupported()) {
            return getObject(target);
        }
        return defaultValue;
    }

    /**
     * Returns a generic value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, null return value otherwise.
     *
     * @param target the input instance
     * @return a generic value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, null return value otherwise.
     */
    public final Object getObjectOrNull(final Object target) {
        if (isSupported()) {
            return getObject(target);
        }
        return null;
    }

    /**
     * Returns an int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, the int value zero return value
     * otherwise.
     *
     * @param target the input instance
     * @return an int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, the int value zero return value
     * otherwise.
     */
    public final int getIntOrZero(final Object target) {
        if (isSupported()) {
            // Accepts any Number field and narrows it with intValue, so a long field silently
            // loses its high bits; a null value fails the type check.
            final Object userResult = getObject(target);
            if (!(userResult instanceof Number)) {
                failForType(userResult, Number.class);
            }
            return ((Number) userResult).intValue();
        }
        return 0;
    }

    /**
     * Returns an int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, the int value minus one return value
     * otherwise.
     *
     * @param target the input instance
     * @return an int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, the int value minus one return value
     * otherwise.
     */
    public final int getIntOrMinusOne(final Object target) {
        if (isSupported()) {
            // Same narrowing as getIntOrZero; the value -1 is returned only when the field cannot
            // be resolved.
            final Object userResult = getObject(target);
            if (!(userResult instanceof Number)) {
                failForType(userResult, Number.class);
            }
            return ((Number) userResult).intValue();
        }
        return -1;
    }

    /**
     * Returns a boolean value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, the boolean value true return value
     * otherwise.
     *
     * @param target the input instance
     * @return a boolean value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, the boolean value true return value
     * otherwise.
     */
    public final boolean getBooleanOrTrue(final Object target) {
        if (isSupported()) {
            return getBoolean(target);
        }
        return true;
    }

    /**
     * Returns a boolean value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, the boolean value false return value
     * otherwise.
     *
     * @param target the input instance
     * @return a boolean value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, the boolean value false return value
     * otherwise.
     */
    public final boolean getBooleanOrFalse(final Object target) {
        if (isSupported()) {
            return getBoolean(target);
        }
        return false;
    }

    // *** Setters *** /////////////////////////

    /**
     * Sets the boolean value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setBoolean(final Object target, final boolean value) {
        if (!initialized) {
            initAccess();
        }
        setBooleanExact(fieldInfo, target, value);
    }

    /**
     * {@link #setBoolean(Object, boolean) setBoolean} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setBooleanExact(final FieldInfo fieldInfo,
                         final Object target,
                         final boolean value) {
        if (checkForPrimitiveAccess(fieldInfo, target, boolean.class)) {
            UnsafeUtils.putBoolean(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            // This fallback writes a boxed value, which setExact accepts only for a reference
            // field of a matching type; a primitive field of a different type is rejected there.
            setExact(fieldInfo, target, (V) Boolean.valueOf(value));
        }
    }

    /**
     * Sets the byte value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setByte(final Object target, final byte value) {
        if (!initialized) {
            initAccess();
        }
        setByteExact(fieldInfo, target, value);
    }

    /**
     * {@link #setByte(Object, byte) setByte} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setByteExact(final FieldInfo fieldInfo,
                      final Object target,
                      final byte value) {
        if (checkForPrimitiveAccess(fieldInfo, target, byte.class)) {
            UnsafeUtils.putByte(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, target, (V) Byte.valueOf(value));
        }
    }

    /**
     * Sets the short value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setShort(final Object target, final short value) {
        if (!initialized) {
            initAccess();
        }
        setShortExact(fieldInfo, target, value);
    }

    /**
     * {@link #setShort(Object, short) setShort} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setShortExact(final FieldInfo fieldInfo,
                       final Object target,
                       final short value) {
        if (checkForPrimitiveAccess(fieldInfo, target, short.class)) {
            UnsafeUtils.putShort(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, target, (V) Short.valueOf(value));
        }
    }

    /**
     * Sets the char value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setChar(final Object target, final char value) {
        if (!initialized) {
            initAccess();
        }
        setCharExact(fieldInfo, target, value);
    }

    /**
     * {@link #setChar(Object, char) setChar} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setCharExact(final FieldInfo fieldInfo,
                      final Object target,
                      final char value) {
        if (checkForPrimitiveAccess(fieldInfo, target, char.class)) {
            UnsafeUtils.putChar(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, target, (V) Character.valueOf(value));
        }
    }

    /**
     * Sets the float value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setFloat(final Object target, final float value) {
        if (!initialized) {
            initAccess();
        }
        setFloatExact(fieldInfo, target, value);
    }

    /**
     * {@link #setFloat(Object, float) setFloat} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setFloatExact(final FieldInfo fieldInfo,
                       final Object target,
                       final float value) {
        if (checkForPrimitiveAccess(fieldInfo, target, float.class)) {
            UnsafeUtils.putFloat(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, target, (V) Float.valueOf(value));
        }
    }

    /**
     * Sets the int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setInt(final Object target, final int value) {
        if (!initialized) {
            initAccess();
        }
        setIntExact(fieldInfo, target, value);
    }

    /**
     * {@link #setInt(Object, int) setInt} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setIntExact(final FieldInfo fieldInfo,
                     final Object target,
                     final int value) {
        if (checkForPrimitiveAccess(fieldInfo, target, int.class)) {
            UnsafeUtils.putInt(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, target, (V) Integer.valueOf(value));
        }
    }

    /**
     * Sets the double value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setDouble(final Object target, final double value) {
        if (!initialized) {
            initAccess();
        }
        setDoubleExact(fieldInfo, target, value);
    }

    /**
     * {@link #setDouble(Object, double) setDouble} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setDoubleExact(final FieldInfo fieldInfo,
                        final Object target,
                        final double value) {
        if (checkForPrimitiveAccess(fieldInfo, target, double.class)) {
            UnsafeUtils.putDouble(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, target, (V) Double.valueOf(value));
        }
    }

    /**
     * Sets the long value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setLong(final Object target, final long value) {
        if (!initialized) {
            initAccess();
        }
        setLongExact(fieldInfo, target, value);
    }

    /**
     * {@link #setLong(Object, long) setLong} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setLongExact(final FieldInfo fieldInfo,
                      final Object target,
                      final long value) {
        if (checkForPrimitiveAccess(fieldInfo, target, long.class)) {
            UnsafeUtils.putLong(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, target, (V) Long.valueOf(value));
        }
    }

    /**
     * Sets the String value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setString(final Object target, final String value) {
        if (!initialized) {
            initAccess();
        }
        setStringExact(fieldInfo, target, value);
    }

    /**
     * {@link #setString(Object, String) setString} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setStringExact(final FieldInfo fieldInfo,
                        final Object target,
                        final String value) {
        // String is not primitive, so this check is always false and the value always goes through
        // the checked setExact path.
        if (checkForPrimitiveAccess(fieldInfo, target, String.class)) {
            UnsafeUtils.putObject(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
        }
        else {
            setExact(fieldInfo, target, (V) value);
        }
    }

    /**
     * Sets the boolean value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, return otherwise.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setBooleanOrReturn(final Object target, final boolean value) {
        if (isSupported()) {
            setBoolean(target, value);
        }
    }

    /**
     * Sets the byte value of the enclosed field if
     * the enclosed field was defined for the
     * input instance, return otherwise.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setByteOrReturn(final Object target, final byte value) {
        if (isSupported()) {
            setByte(target, value);
        }
    }

    /**
     * Sets the short value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, return otherwise.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setShortOrReturn(final Object target, final short value) {
        if (isSupported()) {
            setShort(target, value);
        }
    }

    /**
     * Sets the char value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, return otherwise.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setCharOrReturn(final Object target, final char value) {
        if (isSupported()) {
            setChar(target, value);
        }
    }

    /**
     * Sets the int value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, return otherwise.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setIntOrReturn(final Object target, final int value) {
        if (isSupported()) {
            setInt(target, value);
        }
    }

    /**
     * Sets the float value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, return otherwise.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setFloatOrReturn(final Object target, final float value) {
        if (isSupported()) {
            setFloat(target, value);
        }
    }

    /**
     * Sets the long value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, return otherwise.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setLongOrReturn(final Object target, final long value) {
        if (isSupported()) {
            setLong(target, value);
        }
    }

    /**
     * Sets the double value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, return otherwise.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setDoubleOrReturn(final Object target, final double value) {
        if (isSupported()) {
            setDouble(target, value);
        }
    }

    /**
     * Sets the object value of the enclosed field if
     * the enclosed field was defined for the input
     * instance, return otherwise. The value is the
     * generic container.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setObjectOrReturn(final Object target, final V value) {
        if (isSupported()) {
            setObject(target, value);
        }
    }

    /**
     * Sets the object value of the enclosed field if
     * the enclosed field was defined for the input
     * instance. The value is the generic container.
     *
     * @param target the input instance
     * @param value  the new value
     */
    public final void setObject(final Object target, final V value) {
        if (!initialized) {
            initAccess();
        }
        setExact(fieldInfo, target, value);
    }

    /**
     * {@link #setObject(Object, Object) setObject} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @param value     the new value
     */
    void setExact(final FieldInfo fieldInfo,
                  final Object target,
                  final V value) {
        // Both checks must pass before the raw write, because putObject performs no type checks of
        // its own; a mismatch here would otherwise corrupt memory.
        if (!isFieldAndTargetCompatible(fieldInfo, target) ||
            !isFieldAndValueCompatible(fieldInfo, value)) {
            // failAccessOnSet always throws, so the write below is never reached after a mismatch.
            failAccessOnSet(null, target, value);
        }
        UnsafeUtils.putObject(getUnsafeTarget(fieldInfo, target), fieldInfo.fieldOffset, value);
    }

    // *** Getter *** //////////////////////////

    /**
     * Returns the object value of the enclosed static
     * field.
     *
     * @return the object value of the enclosed static
     * field.
     */
    public Object getStaticValue() {
        return getObject(null);
    }

    /**
     * Returns the generic object value of the enclosed field if
     * the enclosed field was defined for the input
     * instance.
     *
     * @param target the input instance
     * @return the object value of the enclosed field if
     * the enclosed field was defined for the
     * input instance.
     */
    public final V getObject(final Object target) {
        if (!initialized) {
            initAccess();
        }
        return (V) getExact(fieldInfo, target);
    }

    /**
     * {@link #getObject(Object) getObject} helper method
     * that provides a monomorphic call site for tracing for
     * only classes that is called.
     *
     * @param fieldInfo the resolved field information
     * @param target    the target instance
     * @return the generic object value of the enclosed field if
     * the field was defined for the input instance.
     */
    Object getExact(final FieldInfo fieldInfo,
                    final Object target) {
        try {
            // Reads always go through reflection, so the field's own access rules and class
            // initialization apply on this path.
            return fieldInfo.field.get(target);
        } catch (Throwable e) {
            throw failAccess(e, fieldInfo, target);
        }
    }

    // *** Exception Handling *** ////////////////////////////////////////////

    private RuntimeException failAccess(final Throwable e,
                                        final FieldInfo fieldInfo,
                                        final Object target) {
        // Checked and runtime exceptions become an UnsupportedOperationException; errors are
        // rethrown unchanged, except ExceptionInInitializerError, which is unwrapped to its cause.
        RuntimeException ex = e instanceof Exception ? failAccessOnGet(e, target) :
                e instanceof ExceptionInInitializerError ?
                        UnsafeUtils.throwException(e.getCause()) :
                        UnsafeUtils.throwException(e);
        throw ex;
    }

    private UnsupportedOperationException failAccessOnSet(final Throwable e,
                                                          final Object target,
                                                          final Object value) {
        final String failMessage = failureMessageOnSet(fieldInfo, target, value);
        if (bistType.isEnabled()) {
            // The self-test hook is called first when enabled; the exception is thrown in either
            // case.
            bistType.fail(e, failMessage);
        }
        throw new UnsupportedOperationException(failMessage);
    }

    private UnsupportedOperationException failAccessOnGet(final Throwable e,
                                                          final Object target) {
        final String failMessage = failureMessageOnGet(fieldInfo, target);
        if (bistType.isEnabled()) {
            bistType.fail(e, failMessage);
        }
        throw new UnsupportedOperationException(failMessage);
    }

    // *** Helper Methods *** ////////////////////////////////////////////////

    private static boolean checkForPrimitiveAccess(final FieldInfo fieldInfo,
                                                   final Object target,
                                                   final Class valueType) {
        // An unresolved field falls through to the reflective path, which reports the failure.
        if (fieldInfo == null ||
            fieldInfo.field == null) {
            return false;
        }
        final Field user_field = fieldInfo.field;
        if (!valueType.isPrimitive() ||
            valueType != user_field.getType()) {
            return false;
        }
        // check if is valid for the static modifiers
        boolean is_static = Modifier.isStatic(user_field.getModifiers());
        // A null target is valid only for a static field, and a non-null target only for an
        // instance field whose declaring class it is an instance of.
        return target == null ? is_static :
                !is_static && user_field.getDeclaringClass().isInstance(target);
    }

    private static boolean isFieldAndValueCompatible(final FieldInfo fieldInfo,
                                                     final Object value) {
        if (fieldInfo != null) {
            final Class type = fieldInfo.field.getType();
            // Primitive fields are never compatible here, because boxed values must not be written
            // into them through putObject.
            if (!type.isPrimitive()) {
                // if the value is null it is compatible
                return value == null || type.isAssignableFrom(value.getClass());
            }
        }
        return false;
    }

    private static boolean isFieldAndTargetCompatible(final FieldInfo fieldInfo,
                                                      final Object target) {
        if (fieldInfo != null) {
            final Field user_field = fieldInfo.field;
            // A null target matches only a static field; any other target must be an instance of
            // the declaring class or a subclass.
            return target == null ?
                    Modifier.isStatic(user_field.getModifiers()) :
                    user_field.getDeclaringClass().isAssignableFrom(target.getClass());
        }
        return false;
    }

    // *** TypeFail Methods *** //////////////////////////////////////////////

    private void failForType(final Object userResult,
                             final Class<?> requiredType) {
        final String failMessage = invalidResultMessage(userResult, fieldInfo, requiredType);
        if (bistType.isEnabled()) {
            bistType.fail(failMessage);
        }
        // Thrown even when the self-test is disabled, so a caller never receives a value of the
        // wrong type.
        throw new UnsupportedOperationException(failMessage);
    }

    // *** Static Fail Message Methods *** ////////////////////////////////////

    static String invalidResultMessage(final Object userResult,
                                       final FieldInfo fieldInfo,
                                       final Class<?> requiredType) {
        return
                "FieldAccess invalid result '"
                + userResult
                + "' for field '"
                + (fieldInfo == null ? "null" : fieldInfo.field)
                + "', required type '"
                + requiredType
                + "'";
    }

    static String failureMessageOnSet(final FieldInfo fieldInfo,
                                      final Object target,
                                      final Object value) {
        return
                "FieldAccess failure accessing field '"
                + (fieldInfo == null ? "null" : fieldInfo.field)
                + "' with target type '"
                + (target == null ? "null" : target.getClass())
                + "' and value type '"
                + (value == null ? "null" : value.getClass())
                + "'";
    }

    static String failureMessageOnGet(final FieldInfo fieldInfo,
                                      final Object target) {
        return
                "FieldAccess failure accessing field '"
                + (fieldInfo == null ? "null" : fieldInfo.field)
                + "' with target type '"
                + (target == null ? "null" : target.getClass())
                + "'";
    }
}
