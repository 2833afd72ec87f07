package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.lang.reflect.Constructor;

import valvirel.core.events.cef.CefSeverity;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ReflectionUtils;

/**
 * Dispatches patched code to compiled {@link CodeImpl} instances through a versioned jump table.
 * <p>
 * A patch key combines the timestamp of the jump table it was issued for with the slot index in that table,
 * so keys issued for an older table are ignored once the timestamp has been updated.
 */
public final class CodeBlockTrampoline
{    
    private static CodeBlockLogger codeBlockLogger;

    public static void inject(CodeBlockLogger codeBlockLogger)
    {
        CodeBlockTrampoline.codeBlockLogger = codeBlockLogger; 
    }

    private static final ThreadLocal<CodeImpl> CURRENT_CODE_IMPL = new ThreadLocal<CodeImpl>();


    /**
     * Starts at timestamp 0 with no slots, so the first nextPatchKey call grows it to at least
     * DEFAULT_CAPACITY slots.
     */
    private static volatile JumpTable currentJumpTable = new JumpTable(0, 0);

    private static int nextPatchID;

    public static long getCurrentTimeStamp()
    {
        return currentJumpTable.timestamp;
    }

    private static final class JumpTable
    {
        static final int DEFAULT_CAPACITY = 30;

        final int timestamp;
        
        final CodeImpl[] patches;

        JumpTable(int tableSize)
        {
            // Stamps the new table one past the current timestamp, so keys issued for the old
            // table stop matching; a null current table gives timestamp 1.
            this(1 + (currentJumpTable != null ? currentJumpTable.timestamp : 0), tableSize);
        }

        JumpTable(int timestamp, int tableSize)
        {
            this.timestamp = timestamp;
            this.patches = new CodeImpl[tableSize];
        }

        int size()
        {
            return patches.length;
        }

        JumpTable increaseSizeTo(int minSize)
        {
            // Growth is the larger of 1.5 times the old size and minSize, and never less than
            // DEFAULT_CAPACITY; from 30 slots a request for 31 gives 45.
            minSize = Math.max(minSize, DEFAULT_CAPACITY);
                            
            int oldSize = patches.length;
            int newSize = oldSize + (oldSize >> 1);
            if(newSize < minSize)
                newSize = minSize;

            // Keeps the same timestamp, so keys already issued for the smaller table stay valid
            // after growth.
            JumpTable newJumpTable = new JumpTable(timestamp, newSize);
            
            System.arraycopy(patches, 0, newJumpTable.patches, 0, patches.length);
                        
            return newJumpTable;
        }
    };

    /**
     * Runs the patch registered under the given key if the key belongs to the current jump table.
     */
    public static FrameImpl patch(
        FrameImpl frame,
        // the patchKey that is a combination of two number:
        // - the timeStamp
        // - the indexInTheJumpTable
        long patchKey
    ) throws Throwable 
    {
        // Reads the volatile table once so the timestamp check and the slot lookup see the same
        // table even if updateTimestamp swaps it meanwhile.
        JumpTable jumpTable = currentJumpTable;
        
        if(jumpTable.timestamp == extractTimestamp(patchKey))
        {
            CodeImpl [] patches = jumpTable.patches;
            
            CodeImpl patch = null;
            
            int patchID = extractPatchID(patchKey);
            // Out-of-range IDs and empty slots do nothing, and the frame is returned unchanged.
            if(patchID >= 0 && patchID < patches.length && (patch = patches[patchID]) != null)
                runPatch(patch, frame, patchID);
        }
        
        return frame;
    }        

    /**
     * Runs the patch, reports a failing patch to the rule event service and the logger, and rethrows any
     * exception raised on the frame.
     */
    private static void runPatch(CodeImpl patchImpl, FrameImpl frame, int patchID) throws Throwable 
    {
        // Saves the previous value so nested patch runs on this thread restore the outer CodeImpl
        // when they finish.
        CodeImpl prevPatch = CURRENT_CODE_IMPL.get();
        
        CURRENT_CODE_IMPL.set(patchImpl);
        
        try
        {
            try
            {
                codeBlockLogger.showCodeExecution(patchImpl);
                
                patchImpl.patch(frame);
            }
            catch(OutOfMemoryError oomError)
            {
                // An out-of-memory error is handed to the frame rather than disabling the patch,
                // and is rethrown below as the raised exception.
                frame.raiseException(oomError);
            }
            catch(Throwable patchError)
            {
                // Any other failure clears the slot in the current table, so this key does nothing
                // on later calls; the error itself is reported, not rethrown.
                currentJumpTable.patches[patchID] = null;
                
                codeBlockLogger.showPatchError(patchError);
                patchImpl.ruleEventService.processRuleExecutionError(
                        patchImpl.patchRule,
                        patchError.toString(),
                        CefSeverity.VERY_HIGH);
            }

            // Exceptions the patch raised on the frame are rethrown only after the catch blocks,
            // so a patch failure and a raised exception are handled separately.
            Throwable raised = FrameImpl.raisedException(frame);
            
            if(raised != null)
                throw raised;
        }
        finally
        {
            CURRENT_CODE_IMPL.set(prevPatch);
        }
    }
    
    private static void runLoad(CodeImpl patchImpl) throws Throwable
    {
        CodeImpl prevPatch = CURRENT_CODE_IMPL.get();
        
        CURRENT_CODE_IMPL.set(patchImpl);
        
        Throwable error = null;
        
        try
        {
            patchImpl.load();
        }
        catch(Throwable failed)
        {
            error = failed;
            // Records the error so the finally block reports it as a link error after restoring
            // the thread-local value; the error still reaches the caller.
            throw failed;
        }
        finally
        {
            CURRENT_CODE_IMPL.set(prevPatch);
            
            if(error != null)
            {
                codeBlockLogger.showPatchError(error);
                
                patchImpl.ruleEventService.processRuleLinkError(patchImpl.patchRule, error.toString());
            }
        }
    }

    private static void runUnload(CodeImpl patchImpl) throws Throwable
    {
        CodeImpl prevPatch = CURRENT_CODE_IMPL.get();
        
        CURRENT_CODE_IMPL.set(patchImpl);
        
        Throwable error = null;
        
        try
        {
            patchImpl.unload();
        }
        catch(Throwable failed)
        {
            error = failed;
            throw failed;
        }
        finally
        {
            CURRENT_CODE_IMPL.set(prevPatch);

            ArmrPatch armrPatch = patchImpl.patchRule;

            // Success and failure are both reported; a failed unload still rethrows after
            // reporting.
            if(error == null)
                patchImpl.ruleEventService.processRuleUnlink(armrPatch);
            else
            {
                codeBlockLogger.showPatchError(error);
                patchImpl.ruleEventService.processRuleUnlinkFailure(armrPatch, error.toString());
            }
        }
    }


    /**
     * Creates an instance of the given code class through its no-argument constructor, even if it is not public.
     */
    static CodeImpl runNewInstance(Class<?> codeImplClass) throws Exception
    {
        Constructor<?> con = codeImplClass.getDeclaredConstructor(ReflectionUtils.NO_ARGUMENT_TYPES);
        con.setAccessible(true);
        return (CodeImpl)con.newInstance();
    }


    static synchronized void updateTimestamp(int initialSize)
    {
        // Every installed patch is unloaded before the table is replaced; unload failures are
        // swallowed so one bad patch cannot stop the reset.
        CodeImpl[] currentPatches = currentJumpTable.patches;
        
        if(currentPatches != null)
            for(CodeImpl impl : currentPatches)
                if(impl != null)
                    try
                    {
                        runUnload(impl);
                    }
                    catch(Throwable exc) {}
        
        currentJumpTable = new JumpTable(initialSize);
        
        // Slot numbering restarts at 0 in the new table, which is safe only because its new
        // timestamp sets its keys apart from the old ones.
        nextPatchID = 0;
    }
    
    /**
     * @return Exception that occurred during {@link CodeImpl#load()}
     */
    static synchronized Throwable installTrampoline(
        long patchKey,
        CodeImpl impl)
    {
        if(impl == null)
            return null;
        
        // load the code before registering it in the jump table
        try
        {
            // Code whose load fails is never placed in the table; the error is returned, not
            // thrown.
            runLoad(impl);
        }
        catch(Throwable failed)
        {
            return failed;
        }
        
        JumpTable jumpTable = currentJumpTable;
        
        CodeImpl [] trampolines = jumpTable.patches;
        
        // enable trampoline (install it)
        int patchID = extractPatchID(patchKey);
        // A key from an older table is not checked here; only its slot index is range-checked
        // against the current table.
        if(patchID >= 0 && patchID < trampolines.length)
            trampolines[patchID] = impl;
        
        else if(BuiltInSelfTest.ARMR.isEnabled())
            BuiltInSelfTest.ARMR.fail("Invalid patch ID '" + patchID + "'");
        
        return null;
    }
    
    static synchronized long nextPatchKey()
    {
        // Patch ID is valid only inside the current jumptable.
        // Consider the following scenario:
        // jumpTable_version#0: patchSlot#0, patchSlot#1
        // jumpTable_version#1: patchSlot#0, patchSlot#1, patchSlot#2
        // patchSlot#2 cannot be called from the first version of JumpTable, that's why
        // we add a timestamp to the patch ID. If the caller method reference this version of the jump table
        // The jump will not work as expected as timestamps don't match.
        
        // this is pending ID
        long pendingPatchID = nextPatchID;
        
        // size of the current jump table
        int currentJumptableSize = currentJumpTable.size();
        
        nextPatchID++;
        
        // Grows the table so the next slot index always fits, keeping every issued ID inside the
        // array.
        if(nextPatchID >= currentJumptableSize)
            // increases the jump table array without increasing the timestamp
            currentJumpTable = currentJumpTable.increaseSizeTo(nextPatchID + 1);
        
        // Upper 32 bits hold the timestamp, lower 32 bits the slot; timestamp 2 and slot 5 give
        // 0x0000000200000005.
        long nextPatchKey = (((long)currentJumpTable.timestamp) << 32) | (pendingPatchID & 0xffffffffL); 
        
        return nextPatchKey;
    }


    private static int extractTimestamp(long patchKey)
    {
        return (int)(patchKey >> 32);
    }

    private static int extractPatchID(long patchKey)
    {
        // Keeps the low 32 bits only, matching the mask used when the key is built.
        return (int)(patchKey);
    }

    public static CodeImpl currentCodeImpl()
    {
        return CURRENT_CODE_IMPL.get();
    }
    
    public static ClassLoader currentCodeImplLoader()
    {
        // Returns the class loader of the first caller class that is a CodeImpl subclass, or null
        // when none is on the stack.
        Class<?> [] callers = ReflectionUtils.getCallerClasses();
        
        for(Class<?> clazz : callers)
            
            if(CodeImpl.class.isAssignableFrom(clazz))
                return clazz.getClassLoader();
            
        return null;
    }
}
