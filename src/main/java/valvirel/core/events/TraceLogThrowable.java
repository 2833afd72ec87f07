package valvirel.core.events;

import java.util.Arrays;

/**
 * A throwable whose stack trace leaves out the frames of valvirel classes, so that
 * only the frames outside the engine remain.
 */
public class TraceLogThrowable extends Throwable {

    /**
     * Returns the stack trace without the frames of valvirel classes.
     *
     * @return A new array holding only the remaining frames.
     */
    @Override public StackTraceElement[] getStackTrace() {
        // Returns a new, shorter array. For example, 5 frames with 2 from valvirel classes give a
        // 3-element array.
        return getStackTraceImpl(false);
    }

    /**
     * Same as {@link #getStackTrace()} but without copying into a shorter array; the frames
     * of valvirel classes are replaced with {@code null}.
     *
     * @return The stack trace with removed frames set to {@code null}.
     */
    public StackTraceElement[] getZeroCopyStackTrace() {
        // Keeps the original array length, so callers must skip null entries.
        return getStackTraceImpl(true);
    }

    /**
     * @param zeroCopy {@code true} to keep the array length and null out removed frames
     * @return A compacted array, or the same-length array with nulls, depending on {@code zeroCopy}
     * @see #getStackTrace()
     */
    private StackTraceElement[] getStackTraceImpl(final boolean zeroCopy) {
        // Frames are compacted into this same array, which the caller then receives.
        StackTraceElement[] ste = super.getStackTrace();
        int kept = 0;
        // sanitize returns either the same frame or null, so "changed" always means "removed".
        for (int i = 0; i < ste.length; i++) {
            final StackTraceElement beforeFrame = ste[i];
            final StackTraceElement afterFrame = sanitize(beforeFrame);
            if (zeroCopy) {
                if (afterFrame != beforeFrame) ste[i] = afterFrame;
            } else {
                // The write index never passes the read index, so compacting in place is possible.
                if (afterFrame != null) ste[kept++] = afterFrame;
            }
        }
        // Shortens the array only when at least one frame was removed.
        if (!zeroCopy && kept < ste.length) ste = Arrays.copyOf(ste, kept);
        return ste;
    }
    private static StackTraceElement sanitize(final StackTraceElement frame) {
        if (null == frame) return null;
        final String className = frame.getClassName();
        // Matches on the package prefix, so every class under valvirel is dropped, including this
        // one and its callers.
        if (className.startsWith("valvirel.")) return null;
        return frame;
    }
}
