package valvirel.core.armr.patch;

/**
 * Holds the outcome of a patch compilation: whether it failed and, on success, the patch key.
 */
class CompileResult
{
    /**
     * Shared failure result; its key 0 is meaningless, so check hasCompilationErrors before using
     * getPatchKey.
     */
    static final CompileResult FAILED = new CompileResult(true, 0L);

    private final boolean hasCompilationErrors;
    
    private final long patchKey;

    CompileResult(long patchKey)
    {
        this(false, patchKey);
    }

    private CompileResult(boolean hasCompilationErrors, long patchKey)
    {
        this.hasCompilationErrors = hasCompilationErrors;
        this.patchKey = patchKey;
    }

    boolean hasCompilationErrors()
    {
        return hasCompilationErrors;
    }

    public long getPatchKey()
    {
        return patchKey;
    }

    @Override
    public String toString()
    {
        return hasCompilationErrors ? "FAILED" : "SUCCESS with key=" + patchKey;
    }
}
