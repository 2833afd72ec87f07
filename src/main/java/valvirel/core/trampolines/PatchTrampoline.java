/*
 * Static entry points that injected code calls by the internal class name and the method names;
 * each one forwards its arguments unchanged to the matching abstract method on the most recently
 * constructed subclass. allocFrame builds a frame object from two int descriptors. The save
 * methods store a typed value into a frame manager at an index, and the restore methods read typed
 * values back by index. The return methods and isReturned read a frame manager's result. Separate
 * overloads for each primitive type let values pass without boxing.
 */
package valvirel.core.trampolines;

public abstract class PatchTrampoline extends BootstrapTrampoline {
    /**
     * Internal (slash-separated) class name, e.g. valvirel/core/trampolines/PatchTrampoline, for
     * emitting calls to these methods.
     */
    public static final String SLASH_NAME = PatchTrampoline.class.getName().replace('.', '/');
    /**
     * Matches the name of invokePatch declared below; keep the two equal when renaming either.
     */
    public static final String INVOKE_PATCH_METHOD_NAME = "invokePatch";

    /**
     * Holds the last subclass constructed; while it is null every forwarding call throws
     * NullPointerException.
     */
    private static PatchTrampoline impl;

    /**
     * Overwrites any earlier instance each time, unlike the first-wins rule used by
     * NetworkTrampoline and ReflectTrampoline.
     */
    protected PatchTrampoline() {
        impl = this;
    }

    protected abstract Object invokePatchImpl(Object frame, long key) throws Throwable;

    /**
     * Declared to throw Throwable, so any exception from the implementation, checked or not,
     * reaches the injected caller unwrapped.
     */
    public static Object invokePatch(Object frame, long key) throws Throwable {
        return impl.invokePatchImpl(frame, key);
    }

    protected abstract Object allocFrameImpl(int variableInfo, int operandInfo);

    /**
     * Both ints are passed through untouched; their meaning is defined by the implementation.
     */
    public static Object allocFrame(int variableInfo, int operandInfo) {
        return impl.allocFrameImpl(variableInfo, operandInfo);
    }

    /**
     * Each save method takes the value, the frame manager and a slot index, and returns whatever
     * Object the implementation produces.
     */
    protected abstract Object saveBooleanImpl(boolean val, Object frameMgr, int index);

    public static Object saveBoolean(boolean val, Object frameMgr, int index) {
        return impl.saveBooleanImpl(val, frameMgr, index);
    }

    protected abstract Object saveByteImpl(byte val, Object frameMgr, int index);

    public static Object saveByte(byte val, Object frameMgr, int index) {
        return impl.saveByteImpl(val, frameMgr, index);
    }

    protected abstract Object saveShortImpl(short val, Object frameMgr, int index);

    public static Object saveShort(short val, Object frameMgr, int index) {
        return impl.saveShortImpl(val, frameMgr, index);
    }

    protected abstract Object saveCharImpl(char val, Object frameMgr, int index);

    public static Object saveChar(char val, Object frameMgr, int index) {
        return impl.saveCharImpl(val, frameMgr, index);
    }

    protected abstract Object saveIntImpl(int val, Object frameMgr, int index);

    public static Object saveInt(int val, Object frameMgr, int index) {
        return impl.saveIntImpl(val, frameMgr, index);
    }

    protected abstract Object saveFloatImpl(float val, Object frameMgr, int index);

    public static Object saveFloat(float val, Object frameMgr, int index) {
        return impl.saveFloatImpl(val, frameMgr, index);
    }

    protected abstract Object saveLongImpl(long val, Object frameMgr, int index);

    public static Object saveLong(long val, Object frameMgr, int index) {
        return impl.saveLongImpl(val, frameMgr, index);
    }

    protected abstract Object saveDoubleImpl(double val, Object frameMgr, int index);

    public static Object saveDouble(double val, Object frameMgr, int index) {
        return impl.saveDoubleImpl(val, frameMgr, index);
    }

    protected abstract Object saveReferenceImpl(Object val, Object frameMgr, int index);

    /**
     * References go through as Object; no per-class overloads exist, so implementations must
     * handle any type.
     */
    public static Object saveReference(Object val, Object frameMgr, int index) {
        return impl.saveReferenceImpl(val, frameMgr, index);
    }

    /**
     * Each restore method reads the slot at index from the frame manager and returns it as the
     * primitive type named in the method.
     */
    protected abstract boolean restoreBooleanImpl(Object frameMgr, int index);

    public static boolean restoreBoolean(Object frameMgr, int index) {
        return impl.restoreBooleanImpl(frameMgr, index);
    }

    protected abstract byte restoreByteImpl(Object frameMgr, int index);

    public static byte restoreByte(Object frameMgr, int index) {
        return impl.restoreByteImpl(frameMgr, index);
    }

    protected abstract char restoreCharImpl(Object frameMgr, int index);

    public static char restoreChar(Object frameMgr, int index) {
        return impl.restoreCharImpl(frameMgr, index);
    }

    protected abstract short restoreShortImpl(Object frameMgr, int index);

    public static short restoreShort(Object frameMgr, int index) {
        return impl.restoreShortImpl(frameMgr, index);
    }

    protected abstract int restoreIntImpl(Object frameMgr, int index);

    public static int restoreInt(Object frameMgr, int index) {
        return impl.restoreIntImpl(frameMgr, index);
    }

    protected abstract float restoreFloatImpl(Object frameMgr, int index);

    public static float restoreFloat(Object frameMgr, int index) {
        return impl.restoreFloatImpl(frameMgr, index);
    }

    protected abstract long restoreLongImpl(Object frameMgr, int index);

    public static long restoreLong(Object frameMgr, int index) {
        return impl.restoreLongImpl(frameMgr, index);
    }

    protected abstract double restoreDoubleImpl(Object frameMgr, int index);

    public static double restoreDouble(Object frameMgr, int index) {
        return impl.restoreDoubleImpl(frameMgr, index);
    }

    protected abstract Object restoreReferenceImpl(Object frameMgr, int index);

    public static Object restoreReference(Object frameMgr, int index) {
        return impl.restoreReferenceImpl(frameMgr, index);
    }

    protected abstract String restoreStringImpl(Object frameMgr, int index);

    /**
     * A separate String variant returns String directly, so the call site needs no cast, unlike
     * restoreReference.
     */
    public static String restoreString(Object frameMgr, int index) {
        return impl.restoreStringImpl(frameMgr, index);
    }

    /**
     * The return methods take no index; they read one result from the frame manager, typed by the
     * method chosen.
     */
    protected abstract boolean returnBooleanImpl(Object frameMgr);

    public static boolean returnBoolean(Object frameMgr) {
        return impl.returnBooleanImpl(frameMgr);
    }

    protected abstract byte returnByteImpl(Object frameMgr);

    public static byte returnByte(Object frameMgr) {
        return impl.returnByteImpl(frameMgr);
    }

    protected abstract short returnShortImpl(Object frameMgr);

    public static short returnShort(Object frameMgr) {
        return impl.returnShortImpl(frameMgr);
    }

    protected abstract char returnCharImpl(Object frameMgr);

    public static char returnChar(Object frameMgr) {
        return impl.returnCharImpl(frameMgr);
    }

    protected abstract int returnIntImpl(Object frameMgr);

    public static int returnInt(Object frameMgr) {
        return impl.returnIntImpl(frameMgr);
    }

    protected abstract float returnFloatImpl(Object frameMgr);

    public static float returnFloat(Object frameMgr) {
        return impl.returnFloatImpl(frameMgr);
    }

    protected abstract long returnLongImpl(Object frameMgr);

    public static long returnLong(Object frameMgr) {
        return impl.returnLongImpl(frameMgr);
    }

    protected abstract double returnDoubleImpl(Object frameMgr);

    public static double returnDouble(Object frameMgr) {
        return impl.returnDoubleImpl(frameMgr);
    }

    protected abstract Object returnReferenceImpl(Object frameMgr);

    public static Object returnReference(Object frameMgr) {
        return impl.returnReferenceImpl(frameMgr);
    }

    protected abstract String returnStringImpl(Object frameMgr);

    public static String returnString(Object frameMgr) {
        return impl.returnStringImpl(frameMgr);
    }

    protected abstract boolean isReturnedImpl(Object frameMgr);

    /**
     * A boolean query on the frame manager, answered entirely by the implementation.
     */
    public static boolean isReturned(Object frameMgr) {
        return impl.isReturnedImpl(frameMgr);
    }

    protected abstract Object inferVariableImpl(Object frameMgr, int index);

    /**
     * Takes a slot index, like restore, but returns an untyped Object.
     */
    public static Object inferVariable(Object frameMgr, int index) {
        return impl.inferVariableImpl(frameMgr, index);
    }

    protected abstract Object inferTypeImpl(Object frameMgr, Class cls);

    /**
     * Passes a raw Class, so no generic type checking happens at this boundary.
     */
    public static Object inferType(Object frameMgr, Class cls) {
        return impl.inferTypeImpl(frameMgr, cls);
    }

    protected abstract int inferenceImpl(Object frameMgr);

    /**
     * The only frame manager query that yields an int without an index.
     */
    public static int inference(Object frameMgr) {
        return impl.inferenceImpl(frameMgr);
    }

    protected abstract boolean isErrorImpl(Throwable th, String name);

    /**
     * Takes a throwable and a name string and returns the implementation's boolean verdict.
     */
    public static boolean isError(Throwable th, String name) {
        return impl.isErrorImpl(th, name);
    }
}
