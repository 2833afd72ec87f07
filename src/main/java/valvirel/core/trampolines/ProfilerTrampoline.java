/*
 * Static profiling hooks keyed by an int method id forward to the most recently constructed
 * subclass. Unlike the other trampolines, every entry point tolerates a missing implementation:
 * the void hooks do nothing, and time returns 0.
 */
package valvirel.core.trampolines;

/**
 * Forwards profiling events to the installed implementation, if any.
 */
public abstract class ProfilerTrampoline extends BootstrapTrampoline {
    /**
     * Replaced by each new subclass instance; null until the first one is built.
     */
    private static ProfilerTrampoline impl;

    protected ProfilerTrampoline() {
        impl = this;
    }

    protected abstract long timeImpl(int mId);

    public static long time(int mId) {
        // Yields 0 when no implementation is installed, so instrumented code keeps running before
        // one is set up.
        return impl != null ? impl.timeImpl(mId) : 0;
    }

    protected abstract void syncImpl(int mId);

    public static void sync(int mId) {
        if (impl != null) impl.syncImpl(mId);
    }

    /**
     * Receives the method id plus a start time in nanoseconds, the same long type that time
     * returns.
     */
    protected abstract void exitImpl(int mId, long startNS);

    public static void exit(int mId, long startNS) {
        if (impl != null) impl.exitImpl(mId, startNS);
    }

    protected abstract void athrowImpl(int mId);

    public static void athrow(int mId) {
        if (impl != null) impl.athrowImpl(mId);
    }

    protected abstract void caughtImpl(int mId);

    public static void caught(int mId) {
        if (impl != null) impl.caughtImpl(mId);
    }

    protected abstract void newedImpl(int mId);

    public static void newed(int mId) {
        if (impl != null) impl.newedImpl(mId);
    }

    protected abstract void errorImpl(int mId, long startNS);

    public static void error(int mId, long startNS) {
        if (impl != null) impl.errorImpl(mId, startNS);
    }

    protected abstract void newRefImpl(Object ref);

    /**
     * The only hook keyed by an object reference rather than a method id.
     */
    public static void newRef(Object ref) {
        if (impl != null) impl.newRefImpl(ref);
    }
}
