/*
 * Rewrites call instructions in loaded bytecode so that deserialization calls pass through
 * DeserialTrampoline. For each call, consumeMethodInsn matches the callee's name and descriptor
 * against three tables. The ObjectInputStream stream constructor gets a static call that passes
 * its InputStream argument through the trampoline. Pre-hook calls have their receiver and
 * arguments duplicated and handed to the trampoline first. Post-hook calls are wrapped in a
 * try/catch that gives the trampoline the result or the thrown exception, plus the receiver and
 * arguments, and the trampoline's return value replaces the original result. Operand shapes come
 * from the data-flow table, and stack values are spilled to temporary locals so they can be
 * replayed.
 */
package valvirel.core.deserial;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.DeserialTrampoline;
import valvirel.core.utils.UnsafeUtils;

final class DeserialConsumer extends MethodConsumer implements Opcodes
{
    /**
     * Each entry is a method name followed directly by its JVM descriptor; the owning class is not
     * checked here, so a matching method on any owner is hooked.
     */
    private final static String[] PRE_HOOKS =
    {
        "readObject()Ljava/lang/Object;",
        "readUnshared()Ljava/lang/Object;" ,
        "resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;"
    };

    /**
     * readObject, readUnshared and resolveClass are in both tables, so they get both a pre-hook
     * and a post-hook.
     */
    private final static String[] POST_HOOKS =
    {
        "readObject()Ljava/lang/Object;",
        "readUnshared()Ljava/lang/Object;",
        "readLongUTF()Ljava/lang/String;" ,
        "readLine()Ljava/lang/String;" ,
        "readString(Z)Ljava/lang/String;" ,
        "readTypeString()Ljava/lang/String;" ,
        "readUTF()Ljava/lang/String;" ,
        "resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;"
    };

    private final static String[] CONSTRUCTOR_HOOKS =
    {
        "<init>(Ljava/io/InputStream;)V"
    };


    DeserialConsumer(RecompilerClassVisitor visitor)
    {
        super(visitor);
    }

    static boolean isTargetMethod(String className, String methodName, String descriptor)
    {
        if (className.equals("java/io/ObjectInputStream") && isTargetMethod(CONSTRUCTOR_HOOKS, methodName, descriptor))
        {
            return true;
        }
        else if (!isTargetMethod(PRE_HOOKS, methodName, descriptor) && !isTargetMethod(POST_HOOKS, methodName, descriptor))
        {
            return false;
        }
        return true;
    }

    private static boolean isTargetMethod(String[] hooks, String name, String desc)
    {
        for (String trapped : hooks)
        {
            // An entry matches when it starts with name and continues with desc. For readObject
            // and ()Ljava/lang/Object;, the first check covers characters 0 to 9 and the second
            // compares from index 10 on.
            if (trapped.regionMatches(0, name, 0, name.length()) && trapped.regionMatches(name.length(), desc, 0, desc.length()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
    {
        try
        {
            // This is checked before the static filter; a constructor call is an INVOKESPECIAL
            // anyway.
            if (owner.equals("java/io/ObjectInputStream") && isTargetMethod(CONSTRUCTOR_HOOKS, name, desc))
            {
                return injectConstructorHook();
            }
            else if (opcode == INVOKESTATIC)
            {
                // Static calls are never pre-hooked or post-hooked.
                return false;
            }
            // The pre-hook is emitted before the post-hook, so for a method in both tables the
            // trampoline sees the operands before the wrapped call runs.
            if (isTargetMethod(PRE_HOOKS, name, desc))
            {
                injectPreHook(opcode, name, desc);
            }

            if (!isTargetMethod(POST_HOOKS, name, desc))
            {
                return false;
            }
            // Only this path emits the original call itself and returns true; every other path in
            // this method returns false.
            return injectPostHook(opcode, owner, name, desc, itf);
        }
        catch (Throwable failed)
        {
            VMLog.debugWithTrace(LogCategory.DESERIAL, failed);
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled(failed);
            // attempt to undo damage by turning the deserial checks off
            DeserialBackend.disabled = true;
            // Because disabled is static, switching it off before passing the failure to
            // UnsafeUtils.throwException stops the backend's checks for all threads.
            UnsafeUtils.throwException(failed);
            return false;
        }
    }

    private boolean injectConstructorHook()
    {
        // Runs with the InputStream argument on top of the stack, so the stream the trampoline
        // returns takes its place and the constructor's operands keep the same shape.
        getInjector().visitMethodInsn(INVOKESTATIC, DeserialTrampoline.SLASH_NAME, "java_io_ObjectInputStream", "(Ljava/io/InputStream;)Ljava/io/InputStream;", false);
        return false;
    }

    private int injectSaveAllOperands()
    {
        // Moves every value on the operand stack at this instruction into consecutive temporaries,
        // top of stack first, and returns the first index. One extra temporary is allocated past
        // the operands, and injectPostHook keeps the caught throwable there.
        int opcodeOffset = getCurrentInstruction();
        int count = getDataFlowTable().getStackCount(opcodeOffset);
        int startVarIndex = getInjector().allocTempVariables(count + 1);
        int varIndex = startVarIndex;
        for (int index = 0; index < count; index++)
        {
            int stackIndex = count - index - 1;
            Type type = getDataFlowTable().getCommonStackType(opcodeOffset, stackIndex);
            if (type == null)
            {
                type = Type.getObjectType("java/lang/Object");
            }
            else if (type == Type.VOID_TYPE)
            {
                // The data-flow table marks the upper half of a long or double as VOID, so the
                // slot below holds the real type and one wide store saves both slots. For a stack
                // of [ref, long], count is 3: index 0 sees VOID above LONG and issues LSTORE
                // start, index jumps to 2, and ASTORE start+2 saves the ref.
                int nextStackIndex = count - (index + 1) - 1;
                if (nextStackIndex >= 0)
                {
                    type = getDataFlowTable().getCommonStackType(opcodeOffset, nextStackIndex);
                }
                if (type == Type.LONG_TYPE || type == Type.DOUBLE_TYPE)
                {
                    index++;
                }
                else
                {
                    type = Type.getObjectType("java/lang/Object");
                }
            }
            // 54 is ISTORE, and getOpcode turns it into the typed store for this value, such as
            // ASTORE or LSTORE.
            getInjector().injectVarInsn(type.getOpcode(54), varIndex);
            varIndex += type.getSize();
        }
        // The sizes must add up to the slot count; otherwise the stack shape was misread.
        if (varIndex != startVarIndex + count)
        {
            BuiltInSelfTest.RECOMPILER.fail("save of all operands failed, var index is " + varIndex + " when should be " + (startVarIndex + count));
        }
        return startVarIndex;
    }

    private void injectLoadAllOperands(int startVarIndex)
    {
        injectLoadOperandsImpl(startVarIndex, 0, null, true);
    }

    private void injectLoadOperandsTo(int startVarIndex, int opcode, String desc)
    {
        injectLoadOperandsImpl(startVarIndex, opcode, desc, false);
    }

    private void injectLoadOperandsFrom(int startVarIndex, int opcode, String desc)
    {
        injectLoadOperandsImpl(startVarIndex, opcode, desc, true);
    }

    private void injectLoadOperandsImpl(int startVarIndex, int opcode, String desc, boolean includeDesc)
    {
        // Replays saved operands from the bottom of the stack upward, walking the variables down
        // from start+count so each value comes back from the variable it was saved in. In the
        // [ref, long] example, the ref loads from start+2 and the long from start, ending at
        // start.
        int opcodeOffset = getCurrentInstruction();
        int count = getDataFlowTable().getStackCount(opcodeOffset);
        int fromOperand = 0;
        if (desc != null)
        {
            // ASM counts the receiver as one argument slot, so one is taken off for a static call;
            // fromOperand is then the stack index where the call's own operands begin. For
            // readObject() on a three-slot stack, descSlots is 1 and fromOperand is 2.
            int descSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
            if (opcode == INVOKESTATIC)
            {
                descSlots--;
            }
            fromOperand = count - descSlots;
        }

        int varIndex = startVarIndex + count;
        Type type;
        for (int index = 0; index < count; index += type.getSize())
        {
            type = getDataFlowTable().getCommonStackType(opcodeOffset, index);
            if (type == null || type == Type.VOID_TYPE)
            {
                type = Type.getObjectType("java/lang/Object");
            }
            varIndex -= type.getSize();

            // includeDesc selects the operands from fromOperand on, otherwise those before it
            if (includeDesc && index < fromOperand || !includeDesc && index >= fromOperand)
            {
                continue;
            }
            getInjector().injectVarInsn(type.getOpcode(21), varIndex);
        }
        if (varIndex != startVarIndex)
        {
            BuiltInSelfTest.RECOMPILER.fail("load of all operands failed, var index is " + varIndex + " when should be " + startVarIndex);
        }
    }


    private boolean injectPostHook(int opcode, String owner, String name, String desc, boolean itf)
    {
        // Counts the receiver plus argument slots; three more stack slots are reserved for the
        // throwable and a return value of up to two slots.
        int argSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
        if (opcode == INVOKESTATIC)
        {
            argSlots--;
        }
        getInjector().allocTempStack(argSlots + 3);

        // save all operands
        int savedFirstVar = injectSaveAllOperands();

        // This frame is taken with the stack emptied into temporaries; the catch handler reuses it
        // with only the throwable on the stack.
        MethodInjector.Frame frame = getInjector().saveFrame(null);
        Label start = new Label();
        Label end = new Label();
        Label handler = new Label();
        Label afterHook = new Label();

        // The try range runs from start to end, covering the reload, the original call and the
        // first trampoline call up to the jump.
        getInjector().injectTryCatchBlock(start, end, handler, null);
        // TRY
        // load all operands
        getInjector().visitLabel(start);
        // Reloads the whole stack, so operands below the call's own operands end up back under its
        // result.
        injectLoadAllOperands(savedFirstVar);

        // invoke original instruction
        getInjector().visitMethodInsn(opcode, owner, name, desc, itf);

        // push null as the throwable
        getInjector().visitInsn(ACONST_NULL);
        if (desc.endsWith(")J") || desc.endsWith(")D"))
        {
            // move null below the wide return value
            getInjector().visitInsn(DUP_X2);
            getInjector().visitInsn(POP);
        }

        else if (!desc.endsWith(")V"))
        {
            // move null below the return value
            getInjector().visitInsn(SWAP);
        }

        // invoke post hook
        StringBuilder trapDescriptor = new StringBuilder("(Ljava/lang/Throwable;"); // throwable
        // The trampoline descriptor lists the throwable, the return value, the receiver and the
        // arguments, and returns the original type. For readObject()Ljava/lang/Object; it becomes
        // (Ljava/lang/Throwable;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;.
        int lastBracket = desc.lastIndexOf(')');
        if (!desc.endsWith(")V"))
        {
            // retVal
            trapDescriptor.append(desc.substring(lastBracket + 1, desc.length()));
        }

        if (opcode != INVOKESTATIC)
        {
            // instance
            trapDescriptor.append("Ljava/lang/Object;");
        }

        // args
        trapDescriptor.append(desc.substring(1, lastBracket));

        // return type
        trapDescriptor.append(desc.substring(lastBracket, desc.length()));

        // load all operands
        injectLoadOperandsFrom(savedFirstVar, opcode, desc);

        // The trampoline's return value replaces the original result, so the rewritten code sees
        // whatever it returns.
        getInjector().visitMethodInsn(INVOKESTATIC, DeserialTrampoline.SLASH_NAME, name, trapDescriptor.toString(), false);
        // Records the stack with the trampoline's result on top; the catch path must reach
        // afterHook with the same shape.
        MethodInjector.Frame afterHookFrame = getInjector().saveFrame(null);
        // goto afterHook
        getInjector().visitJumpInsn(GOTO, afterHook);

        // CATCH
        frame.stackCount = 1;
        frame.stack = new Object[]
        {
            "java/lang/Throwable"
        };
        // The handler starts right after the GOTO, with only the throwable on the stack.
        getInjector().visitLabel(end);
        getInjector().visitSavedFrame(frame, handler);

        // save throwable
        int count = getDataFlowTable().getStackCount(getCurrentInstruction());
        // The throwable goes into the extra temporary past the saved operands, the one reserved by
        // the count + 1 allocation in injectSaveAllOperands.
        getInjector().injectVarInsn(ASTORE, savedFirstVar + count);

        // load all operands
        injectLoadOperandsTo(savedFirstVar, opcode, desc);

        // load throwable
        getInjector().injectVarInsn(ALOAD, savedFirstVar + count);

        // push dummy value to avoid stack check failure :(
        if (!desc.endsWith(")V"))
        {
            // A zero or null fills the return-value position, so this call matches the same
            // descriptor as the one on the normal path.
            if (desc.endsWith(")Z") || desc.endsWith(")B") || desc.endsWith(")C") || desc.endsWith(")S") || desc.endsWith(")I"))
            {
                // retVal = 0
                getInjector().visitInsn(ICONST_0);
            }
            else if (desc.endsWith(")F"))
            {
                // retVal = 0
                getInjector().visitInsn(FCONST_0);
            }
            else if (desc.endsWith(")J"))
            {
                // retVal = 0 (LONG)
                getInjector().visitInsn(LCONST_0);
                getInjector().visitInsn(DUP_X2);
            }
            else if (desc.endsWith(")D"))
            {
                // retVal = 0 (DOUBLE)
                getInjector().visitInsn(DCONST_0);
                getInjector().visitInsn(DUP_X2);
            }
            else
            {
                // retVal = null
                getInjector().visitInsn(ACONST_NULL);
            }
        }
        // load all operands
        injectLoadOperandsFrom(savedFirstVar, opcode, desc);

        // invoke post hook with throwable
        getInjector().visitMethodInsn(INVOKESTATIC, DeserialTrampoline.SLASH_NAME, name, trapDescriptor.toString(), false);

        // AFTER HOOK
        getInjector().visitSavedFrame(afterHookFrame, afterHook);

        // Both paths meet at afterHook with the operands below the call and the trampoline's
        // result on the stack.
        return true;
    }

    private void injectPreHook(int opcode, String name, String desc)
    {
        // Counts the receiver plus argument slots: one for readObject() and readUnshared(), and
        // two for resolveClass(ObjectStreamClass).
        int totalSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
        if (opcode == INVOKESTATIC)
        {
            totalSlots--;
        }
        getInjector().allocTempStack(totalSlots);

        // Duplicating the operands leaves the originals in place for the real call while the
        // copies feed the trampoline, whose result is then popped.
        if (totalSlots == 1)
        {
            getInjector().visitInsn(DUP);
        }
        else if (totalSlots == 2)
        {
            getInjector().visitInsn(DUP2);
        }
        else if (totalSlots > 2)
        {
            BuiltInSelfTest.RECOMPILER.fail("not done yet, desc=" + desc);
        }

        // add parameter "instance/None" to trapMethod
        String trapDescriptor = "(Ljava/lang/Object;" + desc.substring(1, desc.lastIndexOf(')')) + ")Ljava/lang/Object;";

        // PRE HOOK: invoke trap
        getInjector().visitMethodInsn(INVOKESTATIC, DeserialTrampoline.SLASH_NAME, name, trapDescriptor, false);

        // discard the trap's result
        getInjector().visitInsn(POP);
        getInjector().saveFrame();
    }
}
