package valvirel.core.tainting;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

public abstract class TaintStore {

    /**
     * Sentinel index for an object with no taint entry; it is protected so subclasses share it.
     */
    protected static int NOT_TAINTED_INDEX = -1;


    private static TaintStore impl;

    //
    // Factory
    //

    /**
     * Select and create the implementation of the taint store.
     */
    public static void initialize(TaintingOptions options) {
        // The selector decides which store is built; the test wrapper is applied afterwards, so it
        // always wraps whichever store the selector chose.
        TaintStoreSelector select = TaintStoreSelector.select(options);
        impl = select.makeTaintStore();

        // TaintDebugger must be initialized before TEST_TAINTING is read, or the flag would
        // reflect its state before these options were applied.
        TaintDebugger.initialize(options);
        if (TaintDebugger.TEST_TAINTING) {
            impl = new TestTaintStore(impl);
        }
    }


    public static TaintStore getImpl() {
        // Holds null until initialize has run, and then callers of the static helpers here fail.
        return impl;
    }

    public static boolean isUsingObjectHeaderTracing() {
        // Delegates to the current impl, so with test tainting on the answer comes from the
        // TestTaintStore wrapper.
        return impl.isStoreUsingObjectHeaderTracing();
    }

    protected TaintStore() {
        // Runs from every subclass constructor, so a TestTaintStore wrapping another store logs
        // twice, once per class.
        VMLog.info(LogCategory.TAINTING, "TaintStore initialized with " + getClass().getName());
    }


    abstract boolean isStoreUsingObjectHeaderTracing();


    //
    // Queries and updates
    //


    abstract boolean isStringHashcodeTainted();

    abstract boolean isUsingCapacityExpansion();

    abstract boolean isTainted(String s);
    abstract boolean isTainted(StringBuilder sb);
    abstract boolean isTainted(StringBuffer sb);

    abstract void setTaintData(String s, TaintData[] data, boolean bydefault);

    abstract void setTaintData(StringBuilder sb, TaintData[] data);

    /**
     * Stores the new taint data only if it is a different array than the old one.
     */
    void updateTaintData(StringBuilder sb, TaintData[] oldData, TaintData[] newData) {
        // Compares by identity: an equal but distinct array is still stored, and the same array is
        // never stored again.
        if (newData != oldData) {
            setTaintData(sb, newData);
        }
    }

    abstract void setTaintData(StringBuffer sb, TaintData[] data);

    /**
     * @see TaintStore#updateTaintData(StringBuilder, TaintData[], TaintData[])
     */
    void updateTaintData(StringBuffer sb, TaintData[] oldData, TaintData[] newData) {
        if (newData != oldData) {
            setTaintData(sb, newData);
        }
    }

    abstract TaintData[] getTaintData(String s);
    abstract TaintData[] getTaintData(StringBuilder sb);
    abstract TaintData[] getTaintData(StringBuffer sb);

    abstract int hashCode(String s, int hash);


    //
    //  Byte array and char array methods
    //


    abstract boolean isTainted(byte[] bytes);
    abstract TaintData[] getTaintData(byte[] bytes);
    abstract void setTaintData(byte[] bytes, TaintData[] data);
    /**
     * Updates the in-memory taint data for the given byte array with any new taint data in the given array of taint
     * data.
     */
    abstract void updateTaintData(byte[] bytes, int bytesOffset, TaintData[] taintData, int taintDataOffset, int length);

    abstract boolean isTainted(char[] chars);
    abstract TaintData[] getTaintData(char[] chars);
    abstract void setTaintData(char[] chars, TaintData[] data);
    /**
     * Updates the in-memory taint data for the given char array with any new taint data in the given array of taint
     * data.
     */
    abstract void updateTaintData(char[] chars, int charsOffset, TaintData[] taintData, int taintDataOffset, int length);

}
