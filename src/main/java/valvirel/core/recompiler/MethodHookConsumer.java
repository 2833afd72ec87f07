/*
 * Rewrites a class's methods so that registered hooks run around their bodies or in place of them.
 * An enter hook is called at method start and may force an early return. An execute hook replaces
 * the body and returns its own result. An exit hook is called before each return and receives the
 * value being returned. The base consumer drives one method at a time through consumeMethod,
 * consumeCode, the per-instruction callbacks and consumeEnd, and the per-method fields set in
 * consumeMethod carry state between those calls. At class end, each hooked method the class never
 * declared gets a synthetic override, built through the same calls, that can reach the superclass
 * method.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.TagTrampoline;
import valvirel.core.utils.ClassNameMatcher;

class MethodHookConsumer
        extends MethodConsumer
        implements Opcodes
{
    /**
     * Marks that no copy of this and the arguments has been made; visitClassEnd also passes it as
     * the access flags when looking up hooks for undeclared methods.
     */
    private static final int INVALID_LOCAL_VARIABLE = -1;

    /**
     * Protected Object field named tag, added to zombied classes and read by injectTagLoad before
     * each hook call.
     */
    static final FieldInjector TAG_FIELD = new FieldInjector("tag", Object.class, ACC_PROTECTED);

    private static final String TAG_TRAMPOLINE_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";

    private MethodHookInfo hookInfo;
    private final String injectedTagClass;
    private final ClassNameMatcher zombiedClassesMatcher;
    /**
     * Head of a linked list of every method seen so far, built by prepending in consumeMethod;
     * visitClassEnd searches it for hooked methods the class does not declare.
     */
    private MemberInfo listOfMethods;
    private final int majorVersion;
    private int accessFlags;
    private String methodName;
    private String descriptor;
    /**
     * Base local for hook arguments: INVALID_LOCAL_VARIABLE and 0 both mean the original slots,
     * and any other value is the first fixed local of the copies made by injectSaveAllVariables.
     */
    private int savedFirstVariable;
    /**
     * Set once the execute hook and its return have been emitted; from then on consumeInstructions
     * reports every original instruction as consumed.
     */
    private boolean injectedMethodHook;
    /**
     * A constructor's execute hook, held until the superclass constructor call because the hook
     * receives this, which the JVM does not let code pass to a method before that call.
     */
    private ReturnHook constructorMethodHook;

    MethodHookConsumer (RecompilerClassVisitor clvis, MethodHookInfo hookInfo, String tagHookClass,
                        ClassNameMatcher zombiesMatcher)
    {
        super(clvis);
        if (hookInfo == null || tagHookClass == null)
            RecompilerError.invalidState();
        this.hookInfo = hookInfo;
        this.injectedTagClass = tagHookClass;
        this.zombiedClassesMatcher = zombiesMatcher;
        // Checked by injectThisLoad to decide whether a class constant can be pushed with ldc.
        this.majorVersion = clvis.getClassReader().getMajorVersion();
    }

    @Override
    public void visitClassEnd ()
    {
        if (hookInfo == null || Modifier.isInterface(getClassModifiers()))
            return;

        // The factory always passes the class's own name as the tag class, so in practice the
        // matcher decides whether the field is added and the class is registered with TagAccessor.
        if (injectedTagClass.equals(getClassName()) && zombiedClassesMatcher.containsSlashName(getClassName()))
        {
            TAG_FIELD.injectField(getClassVisitor());

            TagAccessor.tagClass(injectedTagClass);
        }

        Iterator<MemberInfo> enterHooksIt = hookInfo.enterHooks();
        Iterator<MemberInfo> executeHooksIt = hookInfo.executeHooks();
        if (!enterHooksIt.hasNext() && !executeHooksIt.hasNext())
            return;

        // Enter and execute hooks are merged into one set, so a method carrying both is visited
        // once under MemberInfo equality; each hook kind is still looked up separately below.
        HashSet<MemberInfo> hookList = new HashSet<MemberInfo>();
        while (enterHooksIt.hasNext())
            hookList.add(enterHooksIt.next());
        while (executeHooksIt.hasNext())
            hookList.add(executeHooksIt.next());

        for (MemberInfo methodInfo : hookList)
        {
            // Only methods the class did not declare get a synthetic override; declared ones were
            // already rewritten through consumeCode.
            if (listOfMethods.getMember(methodInfo) == null)
            {
                ActionHook enterHook = hookInfo.onEnter(methodInfo, INVALID_LOCAL_VARIABLE);
                if (enterHook != null && enterHook.isOverride())
                    injectOverrideMethod(methodInfo, enterHook);
                ReturnHook runHook = hookInfo.onExecute(methodInfo, INVALID_LOCAL_VARIABLE);
                if (runHook != null && runHook.isOverride())
                    injectOverrideMethod(methodInfo, runHook);
            }
        }
    }

    /**
     * Replays the normal per-method sequence against a new class-writer method: consumeMethod sets
     * the state, consumeCode injects the enter and execute hooks, and the super call is appended
     * only when no execute hook replaced the body; throws for classes the matcher does not list.
     */
    private void injectOverrideMethod (MemberInfo methodInfo, Hook hook)
    {
        /* Creates a simplified method trampoline in the class being analyzed, which calls the superclass method
         * directly with an invokespecial. */
        if (!zombiedClassesMatcher.containsSlashName(getClassName()))
            throw RecompilerError.invalidState("hook:"+hook);

        MethodVisitor mv = getClassWriter().visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, methodInfo.getName(),
                                                        methodInfo.getDescriptor(), null, null);

        // Argument slots including the receiver: descriptor (IJ)V packs to (4<<2)|0, so maxVar is
        // 4, covering this, the int and the two-slot long; it seeds both the stack and locals
        // sizes.
        int maxVar = Type.getArgumentsAndReturnSizes(methodInfo.getDescriptor())>>2;

        getInjector().visitMethod(mv, ACC_PUBLIC | ACC_SYNTHETIC, methodInfo.getName(), methodInfo.getDescriptor(),
                                  maxVar, maxVar);

        consumeMethod(ACC_PUBLIC | ACC_SYNTHETIC, methodInfo.getName(), methodInfo.getDescriptor(), null, null);

        // consumeCode returns true only when it emitted an execute hook body ending in its own
        // return.
        boolean hasInstructions = consumeCode();
        if (!hasInstructions)
        {
            // The receiver comes from slot 0, but injectLoadParams reads the arguments from saved
            // copies whenever consumeCode made them.
            getInjector().visitVarInsn(ALOAD, 0 /* this */);
            injectLoadParams(hook);
            getInjector().visitMethodInsn(INVOKESPECIAL, getSuperclassName(), methodInfo.getName(),
                                          methodInfo.getDescriptor(), false);
            injectReturn();
        }
        getInjector().visitMaxs(getInjector().getMaxStack(), getInjector().getMaxLocals());

        consumeEnd();
    }

    @Override
    public boolean consumeMethod (int access, String name, String desc, String signature, String[] exceptions)
    {
        super.consumeMethod(access, name, desc, signature, exceptions);

        // One consumer handles every method of the class in turn, so all per-method state is reset
        // here.
        accessFlags = access;
        methodName = name;
        descriptor = desc;
        savedFirstVariable = INVALID_LOCAL_VARIABLE;
        injectedMethodHook = false;
        constructorMethodHook = null;
        
        MemberInfo methodInfo = new MemberInfo(name, desc);
        // setNextMember's result becomes the new list head.
        listOfMethods = methodInfo.setNextMember(listOfMethods);

        boolean isNative = (access & ACC_NATIVE) != 0;
        if (isNative)
        {
            // A native method has no code for enter or exit hooks to wrap, so those throw; an
            // execute hook is emitted later by consumeEnd, and the result is true only for a
            // native non-constructor with one.
            if (hookInfo.onEnter(methodInfo, access) != null || hookInfo.onExit(methodInfo, access) != null)
                throw RecompilerError.unsupportedOperation();
            ReturnHook hook = hookInfo.onExecute(methodInfo, access);
            if (hook != null && !name.equals("<init>"))
                return true;
            return false;
        }
        return false;
    }

    @Override
    public boolean consumeCode ()
    {
        if (hookInfo == null)
            return false;
        
        MemberInfo methodInfo = toMemberInfo(methodName, descriptor);
        
        ReturnHook executeHook = hookInfo.onExecute(methodInfo, accessFlags);
        
        ReturnHook exitHook = hookInfo.onExit(methodInfo, accessFlags);
        // Exit hooks run after the body may have overwritten parameter slots, so this and the
        // arguments are copied first; a constructor's execute hook also runs after body code,
        // while other execute hooks run first and can read slots 0 onwards directly.
        if (exitHook != null)
            injectSaveAllVariables();
        else if (executeHook != null)
        {
            if (methodName.equals("<init>"))
                injectSaveAllVariables();
            else
                savedFirstVariable = 0;
        }
        
        // Emitted after any save, so the enter hook sees the same argument values the exit hook
        // will later read.
        ActionHook enterHook = hookInfo.onEnter(methodInfo, accessFlags);
        if (enterHook != null)
            injectEnterHook(enterHook);
        
        if (executeHook != null)
        {
            // Constructor code is kept up to the superclass constructor call, where
            // consumeMethodInsn injects the hook.
            if (methodName.equals("<init>"))
            {
                constructorMethodHook = executeHook;
                return false;
            }
            else
            {
                injectZeroInstructionLineNumber();
                injectMethodHook(executeHook);
                injectedMethodHook = true;
                return true;
            }
        }
        
        return false;
    }
    
    private void injectZeroInstructionLineNumber ()
    {   /* Looks up the line number of the lowest instruction offset in the line number table and emits it at the
           start of the injected code. */
        ClassFileInfo classFileInfo = getClassFileInfo();
        int ptr = classFileInfo.getLineNumberAttributeIndex(methodName,descriptor);
        if (ptr < 0)
            return;
        int length = classFileInfo.readShort(ptr+6);
        int firstInsnInLine = Integer.MAX_VALUE;
        int firstLineNo = Integer.MAX_VALUE;
        for (int i = 0; i < length; i++)
        {
            int lineNoPtr = ptr+8+i*4;
            int instructionNo = classFileInfo.readShort(lineNoPtr);
            int lineNo = classFileInfo.readShort(lineNoPtr+2);
            if (instructionNo >= 0 && instructionNo < firstInsnInLine)
            {
                firstInsnInLine = instructionNo;
                firstLineNo = lineNo;
            }
        }
        
        // An empty table leaves MAX_VALUE, and then no label or line number is emitted.
        if (firstLineNo != Integer.MAX_VALUE)
        {
            Label startLabel = new Label();
            
            getInjector().visitLabel(startLabel);
            getInjector().visitLineNumber(firstLineNo, startLabel);
        }
    }
    
    @Override
    public boolean consumeInstructions ()
    {
        return injectedMethodHook;
    }
    
    @Override
    public boolean consumeInsn (int opcode)
    {
        if (consumeInstructions())
            return true;

        // IRETURN through RETURN covers all six return opcodes; the exit hook code goes in front,
        // and returning false keeps the original return, which then returns the hook's value.
        if (opcode >= IRETURN && opcode <= RETURN && hookInfo != null)
        {
            MemberInfo methodInfo = toMemberInfo(methodName, descriptor);
            ReturnHook exitHook = hookInfo.onExit(methodInfo, accessFlags);
            if (exitHook != null)
                injectExitHook(exitHook);

            return false;
        }
        return false;
    }

    @Override
    public boolean consumeMethodInsn (int opcode, String owner, String name, String desc, boolean itf)
    {
        if (consumeInstructions())
            return true;
        
        if (constructorMethodHook == null)
            return false;
        
        // Only a direct superclass constructor call triggers the held hook: the call is emitted
        // first so this is initialized, then the hook code ending in its own return, and true
        // drops the original call.
        if (opcode == INVOKESPECIAL && methodName.equals("<init>") && name.equals("<init>") &&
                        owner.equals(getSuperclassName()))
        {
            getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
            
            injectMethodHook(constructorMethodHook);
            
            injectedMethodHook = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean consumeTryCatchBlock (Label start, Label end, Label handler, String type)
    {
        // Every try/catch block is reported as consumed while a constructor execute hook is
        // pending or the body has been replaced.
        return constructorMethodHook != null || consumeInstructions();
    }

    @Override
    public boolean consumeEnd ()
    {
        if (hookInfo == null)
            return false;
        
        // A native method has no Code attribute, so consumeCode never ran; ACC_NATIVE is cleared
        // and consumeCode emits the hook body from the fields set in consumeMethod.
        if ((accessFlags & ACC_NATIVE) != 0)
        {
            MemberInfo methodInfo = toMemberInfo(methodName, descriptor);
            ReturnHook executeHook = hookInfo.onExecute(methodInfo, accessFlags);
            if (executeHook != null)
            {
                getClassWriter().resetAccessFlagsByAND(getInjector().getMethodWriter(), ~ACC_NATIVE);

                consumeCode();   // consume it with the already set values
                
                getInjector().visitMaxs(getInjector().getMaxStack(), getInjector().getMaxLocals());
            }
        }
        return false;
    }

    private void injectExitHook (ReturnHook exitHook)
    {
        // Argument slots with the receiver, plus 3: for instance method (J)J that is 3+3 = 6.
        int maxStack = (Type.getArgumentsAndReturnSizes(descriptor)>>2) + 3;

        getInjector().allocTempStack(maxStack);

        // The tag is pushed on top of the value about to be returned.
        injectTagLoad();

        Type returnType = Type.getReturnType(descriptor);
        int savedReturnVar = 0;
        if (returnType.getSort() != Type.VOID)
        {
            // For an int result the stack [ret, tag] becomes [tag, ret, tag] after DUP_X1 and
            // [tag, ret] after POP; a long or double needs DUP_X2 to pass under its two slots; the
            // result is then stored so this and the arguments can go before it.
            switch (returnType.getSort())
            {
            case Type.LONG:
            case Type.DOUBLE:
              getInjector().visitInsn(DUP_X2);
              break;
            default:
              getInjector().visitInsn(DUP_X1);
            }

            getInjector().visitInsn(POP);
            
            savedReturnVar = getInjector().allocTempVariables(returnType.getSize());

            int opcode = returnType.getOpcode(ISTORE);
            getInjector().injectVarInsn(opcode, savedReturnVar);
        }

        injectThisLoad();
        // Arguments come from the saved copies, since consumeCode always saves variables when an
        // exit hook exists.
        injectLoadParams(exitHook);

        if (returnType.getSort() != Type.VOID)
        {
            int opcode = returnType.getOpcode(ILOAD);
            getInjector().injectVarInsn(opcode, savedReturnVar);
        }

        injectInvokeHook(exitHook);
        // The hook's value, cast if needed, is left for the original return instruction.
        injectCastForReturn(exitHook.getHookDescriptor());
    }

    private int injectInvokeHook (Hook hook)
    {
        getInjector().visitMethodInsn(INVOKESTATIC, hook.getHookClassName().getSlashName(), hook.getHookMethod(),
                                      hook.getHookDescriptor(), false);
        // The size (0 for void) is ignored by every caller here.
        return Type.getReturnType(hook.getHookDescriptor()).getSize();
    }

    private void injectMethodHook (ReturnHook methodHook)
    {
        // Pushes the tag, this or the class, and the arguments, then casts and returns the hook's
        // value, so the original body is never reached.
        int maxStack = (Type.getArgumentsAndReturnSizes(descriptor)>>2) + 3;

        getInjector().allocTempStack(maxStack);

        injectTagLoad();

        injectThisLoad();
        injectLoadParams(methodHook);
        
        injectInvokeHook(methodHook);
        injectCastForReturn(methodHook.getHookDescriptor());
        
        injectReturn();
    }
    
    private void injectEnterHook (ActionHook enterHook)
    {
        int maxStack = (Type.getArgumentsAndReturnSizes(descriptor)>>2) + 3;

        getInjector().allocTempStack(maxStack);

        // Before the superclass constructor runs, this is uninitialized and cannot be passed or
        // have its fields read, so null is pushed for both the tag and the instance.
        if (methodName.equals("<init>"))
        {
            getInjector().visitInsn(ACONST_NULL);
            getInjector().visitInsn(ACONST_NULL);
        }
        else
        {
            injectTagLoad();
            injectThisLoad();
        }
        injectLoadParams(enterHook);

        injectInvokeHook(enterHook);
        
        injectEnterHookAction(enterHook);
    }
    
    private int injectLoadParams (Hook hook)
    {
        // Both INVALID_LOCAL_VARIABLE and 0 mean the original slots, and a receiver adds one;
        // instance (IJ)V with copies at 5 loads the int from 6 and the long from 7, returning 3.
        int varPointer = savedFirstVariable;
        if (varPointer == INVALID_LOCAL_VARIABLE)
            varPointer = 0;
        if ((accessFlags & ACC_STATIC) == 0)
            varPointer += 1;

        int acumulatedOffset = 0;
        
        Type[] arguments = Type.getArgumentTypes(descriptor);
        for (int i = 0; i < arguments.length; i++)
        {
            Type arg = arguments[i];
            
            int opcode = arg.getOpcode(ILOAD);
            getInjector().injectVarInsn(opcode, acumulatedOffset+varPointer);
            acumulatedOffset += arg.getSize();
        }
        
        return acumulatedOffset;
    }
    
    private void injectCastForReturn (String returnDescriptor)
    {
        Type original = Type.getReturnType(descriptor);
        Type hookReturn = Type.getReturnType(returnDescriptor);
        // Matching types need no cast; otherwise the value is cast to the method's own return
        // type, e.g. returnObject's Object result cast to String.
        if (!original.equals(hookReturn))
        {
            checkCompatibleTypes(original, hookReturn);
            getInjector().visitTypeInsn(CHECKCAST, original.getInternalName());
        }
    }

    private void checkCompatibleTypes (Type dest, Type source)
    {
        /* A hook result that is neither an object nor an array cannot be cast to an object return type. */
        if (dest.getSort() != source.getSort())
        {
            // Sorts that match, such as two different object types, pass without a check.
            if (dest.getSort() == Type.OBJECT && source.getSort() != Type.ARRAY)
                throw RecompilerError.unsupportedOperation();
        }
    }

    private void injectReturn ()
    {
        Type returnType = Type.getReturnType(descriptor);
        int opcode = returnType.getOpcode(IRETURN);
        getInjector().visitInsn(opcode);
    }

    private void injectEnterHookAction (ActionHook enterHook)
    {
        getInjector().saveFrame();

        if (!methodName.equals("<init>"))
        {   /* No early return is injected in constructors. */

            MethodInjector.Frame savedFrame = getInjector().saveFrame(null);

            getInjector().allocTempStack(2);

            // The hook result is duplicated so isReturn can test one copy, while the other stays
            // for the return path or the final POP.
            getInjector().visitInsn(DUP);
            getInjector().visitMethodInsn(INVOKESTATIC, ActionTrampoline.SLASH_NAME , "isReturn",
                                         "(Ljava/lang/Object;)Z", false);
            
            Label afterReturnBlock = new Label();
            getInjector().visitJumpInsn(IFEQ, afterReturnBlock);
            
            // Converts the copy through ActionTrampoline and returns it; if isReturn is false,
            // control resumes at afterReturnBlock with the saved frame.
            injectReturnAction(enterHook);

            getInjector().visitSavedFrame(savedFrame, afterReturnBlock);
        }

        // Discards the value returned by the enter hook.
        getInjector().visitInsn(POP);
    }

    private void injectReturnAction (ActionHook enterHook)
    {
        Type returnType = Type.getReturnType(descriptor);
        if (returnType.getSort()== Type.VOID)
        {
            // For void methods the result is dropped before the plain return.
            getInjector().visitInsn(POP);
            getInjector().visitInsn(RETURN);
        }
        else
        {
            int sort = returnType.getSort();
            
            // Room for the converted value: two slots for long or double, otherwise one.
            getInjector().allocTempStack((sort == Type.LONG || sort == Type.DOUBLE)? 2 : 1);
            
            String name;
            String methodDescriptor;
            switch (sort)
            {
            case Type.BOOLEAN:
                name = "returnBoolean";
                methodDescriptor = "(Ljava/lang/Object;)Z";
                break;
            case Type.CHAR:
                name = "returnChar";
                methodDescriptor = "(Ljava/lang/Object;)C";
                break;
            case Type.BYTE:
                name = "returnByte";
                methodDescriptor = "(Ljava/lang/Object;)B";
                break;
            case Type.SHORT:
                name = "returnShort";
                methodDescriptor = "(Ljava/lang/Object;)S";
                break;
            case Type.INT:
                name = "returnInt";
                methodDescriptor = "(Ljava/lang/Object;)I";
                break;
            case Type.FLOAT:
                name = "returnFloat";
                methodDescriptor = "(Ljava/lang/Object;)F";
                break;
            case Type.LONG:
                name = "returnLong";
                methodDescriptor = "(Ljava/lang/Object;)J";
                break;
            case Type.DOUBLE:
                name = "returnDouble";
                methodDescriptor = "(Ljava/lang/Object;)D";
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                name = "returnObject";
                methodDescriptor = "(Ljava/lang/Object;)Ljava/lang/Object;";
                break;
            default:
                throw RecompilerError.invalidState("sort:"+sort+" hook:"+enterHook);
            }
            getInjector().visitMethodInsn(INVOKESTATIC, ActionTrampoline.SLASH_NAME, name, methodDescriptor, false);
            
            // For an int method returnInt's result already matches, so no cast is added.
            injectCastForReturn(methodDescriptor);
            
            injectReturn();
        }
    }

    private void injectSaveAllVariables ()
    {
        // Copies are made at most once per method; consumeMethod resets the marker.
        if (savedFirstVariable != INVALID_LOCAL_VARIABLE)
            throw RecompilerError.invalidState();
        
        // Copying a long or double needs two stack slots.
        getInjector().allocTempStack(2);
        
        // Instance (IJ)V packs to 4 slots: this goes to savedFirstVariable, the int to +1 and the
        // long to +2 and +3; a static method drops the receiver slot, leaving 3.
        int saveSlots = Type.getArgumentsAndReturnSizes(descriptor)>>2;
        if ((accessFlags & ACC_STATIC) != 0)
            --saveSlots;
        savedFirstVariable = getInjector().allocFixedVariables(saveSlots);
        int loadPointer = 0;
        int savePointer = savedFirstVariable;
        if ((accessFlags & ACC_STATIC) == 0)
        {
            getInjector().injectVarInsn(ALOAD, loadPointer);
            getInjector().injectVarInsn(ASTORE, savePointer);
            ++loadPointer;
            ++savePointer;
        }

        Type[] args = Type.getArgumentTypes(descriptor);
        for (int i = 0; i < args.length; i++)
        {
            Type arg = args[i];

            int loadOpcode = arg.getOpcode(ILOAD);
            getInjector().injectVarInsn(loadOpcode, loadPointer);

            int storeOpcode = arg.getOpcode(ISTORE);
            getInjector().injectVarInsn(storeOpcode, savePointer);
            
            int deltaSize = arg.getSize();
            loadPointer += deltaSize;
            savePointer += deltaSize;
        }
    }

    private void injectThisLoad ()
    {
        if ((accessFlags & ACC_STATIC) == 0)
        {
            // Reads the saved copy when one exists, else slot 0.
            int loadVar = (savedFirstVariable == INVALID_LOCAL_VARIABLE? 0 : savedFirstVariable);
            getInjector().injectVarInsn(ALOAD, loadVar);
        }
        else if (majorVersion >= V1_5)
            getInjector().visitLdcInsn(Type.getObjectType(getClassName()));
        else
            getInjector().visitInsn(ACONST_NULL);
    }

    private void injectTagLoad ()
    {
        // Only instance methods of zombied classes have a tag field to read; all others push null.
        if ((accessFlags & ACC_STATIC) == 0 && zombiedClassesMatcher.containsSlashName(getClassName()))
        {
            injectThisLoad();
            getInjector().visitFieldInsn(GETFIELD, injectedTagClass, TAG_FIELD.getName(),
                                         TAG_FIELD.getDescriptor());

            // The frame saved here, with the tag on the stack, is reused at nonNullTagLabel, so
            // both paths meet with one Object on top.
            getInjector().saveFrame();

            getInjector().visitInsn(DUP);

            Label nonNullTagLabel = new Label();
            getInjector().visitJumpInsn(IFNONNULL, nonNullTagLabel);
            
            getInjector().visitInsn(POP);

            // A null field is replaced by TagTrampoline.getTag(this).
            injectThisLoad();
            getInjector().visitMethodInsn(INVOKESTATIC, TagTrampoline.SLASH_NAME , "getTag",
                                          TAG_TRAMPOLINE_DESCRIPTOR, false);

            getInjector().visitSavedFrame(nonNullTagLabel);
        }
        else
            getInjector().visitInsn(ACONST_NULL);
    }
}
