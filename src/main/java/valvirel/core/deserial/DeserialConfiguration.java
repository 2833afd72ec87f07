/*
 * Holds the limits used by the deserialization checks: fixed sleep and invocation limits, and a
 * byte limit set for each instance. Each predicate compares one value against one limit.
 */
package valvirel.core.deserial;

public final class DeserialConfiguration
{
    private static final int MAX_INVOCATIONS = 100000;

    private static final long MAX_SLEEP_MILLIS = 2500;

    private final long maxBytes;

    public DeserialConfiguration(long deserialMaxRead)
    {
        this.maxBytes = deserialMaxRead;
    }

    boolean isSleepAllowed(long millis)
    {
        // Sleeps shorter than the limit are allowed; longer ones are seen as a violation.
        return millis < MAX_SLEEP_MILLIS;
    }

    boolean isMethodInvocationAllowed(int num_invocations)
    {
        // The limit is inclusive: 100000 invocations pass and 100001 fail.
        return num_invocations <= MAX_INVOCATIONS;
    }

    public int getMaxInvocationsLimit()
    {
        return MAX_INVOCATIONS;
    }

    boolean hasMaximumBytesReadReached(long bytesRead)
    {
        // The limit is strict: reading exactly maxBytes is not over it, while one byte more is.
        return bytesRead > maxBytes;
    }

    public long getMaxBytesLimit()
    {
        return maxBytes;
    }
}
