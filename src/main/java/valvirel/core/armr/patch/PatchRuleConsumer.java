/*
 * Rewrites the bytecode of each method that has registered patches, wrapping chosen points with
 * calls into PatchTrampoline. Those calls copy the live locals and operands into a runtime frame
 * object, run a compiled patch by its key, and copy values back. Every instruction callback first
 * checks for a deferred constructor error prologue, then runs patchInstruction. That step flushes
 * return patches queued by the previous field or call instruction and applies LINE and INSTRUCTION
 * patches, and field and method instructions add site, replacing and return patches. consumeCode
 * emits entry and error-prologue code, consumeMaxs closes the error handler, and frame layouts
 * come from getDataFlowTable at the current offset, tied together by allocdSlots.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatchType;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.asm.AdditionalOpcodes;
import valvirel.core.trampolines.PatchTrampoline;

/**
 * The field and method instruction handlers return whether a READ, WRITE or CALL patch took the
 * instruction's place; every other override returns false.
 */
final class PatchRuleConsumer extends MethodConsumer implements AdditionalOpcodes {
  private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;

  /**
   * Internal, slash-separated name of the class that every injected INVOKESTATIC targets.
   */
  private static final String trampolineClass = PatchTrampoline.SLASH_NAME;
  private static final String invokePatchMethodName = "invokePatch";

  /**
   * OBJECT_TYPE stands in for locals and operands whose common type is null; it and STRING_TYPE
   * also select the cast-free restore paths in restoreValueToStack.
   */
  private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
  private static final Type STRING_TYPE = Type.getObjectType("java/lang/String");

  private final boolean isDebug;
  private final ClassPatchAccessor classPatches;
  private final ClassLoader recompiledClassClassLoader;
  /**
   * Raw bytes of the class being recompiled, passed to every Patch.compile call together with the
   * class loader above.
   */
  private final byte[] currentClassBytes;
  /**
   * Patches registered for the method being consumed; null when it has none, which keeps
   * isInstructionPatchable false for that whole method.
   */
  private List<Patch> functionPatches;
  private boolean isCurrentMethodStatic;

  /**
   * Source line announced by consumeLineNumber and not yet matched; -1 means none is pending.
   */
  private int lineNumber = -1;
  /**
   * Sum of variable and operand slots of the frame most recently allocated, or -1 once it has been
   * popped; negative frame indexes are resolved against it.
   */
  private int allocdSlots = -1; //per frame

  /**
   * Return patches compiled at a field or call instruction and injected at the start of the next
   * patchable instruction, when the value that instruction produced is on the stack.
   */
  private ArrayList<PendingReturnPatch> pendingReturnPatches;

  /**
   * Non-null from the error prologue until consumeMaxs emits the handler.
   */
  private PendingErrorPatch pendingErrorPatch;

  private final PatchController patchController;

  /**
   * Either a PatchOccurrencesController shared with patchController, or NO_COUNTER when the table
   * declares no occurrences.
   */
  private final OccurrenceCounter occurrencesCounter;

  /**
   * Labels of the method-wide try block and its Throwable handler, plus the stack map frame
   * captured where the try block starts; the handler later reuses that frame with a Throwable
   * pushed.
   */
  private static final class PendingErrorPatch {
    final Label startTryBlock = new Label();
    final Label endTryBlock = new Label();
    final Label startCatchBlock = new Label();
    MethodInjector.Frame startFrame;

    /**
     * One start frame is expected per method; a second call trips the self-test when it is enabled
     * and then overwrites the first.
     */
    void saveStartFrame(MethodInjector.Frame saved) {
      if (startFrame != null) {
        BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");
      }

      startFrame = saved;
    }
  }

  /**
   * A compiled return patch waiting for the instruction after its field or call; descriptor is the
   * field or method descriptor, which fixes the type of the value to save.
   */
  private static final class PendingReturnPatch {
    final Patch patch;
    final String descriptor;
    final CompileResult result;

    PendingReturnPatch(Patch patch, String descriptor, CompileResult result) {
      this.patch = patch;
      this.descriptor = descriptor;
      this.result = result;
    }
  }

  PatchRuleConsumer(boolean isDebug, RecompilerClassVisitor visitor, ClassPatchAccessor patchTable) {
    super(visitor);

    this.isDebug = isDebug;
    this.recompiledClassClassLoader = getClassVisitor().getRecompiledClass().getRecompiledClassClassLoader();
    this.currentClassBytes = getClassReader().b;

    this.classPatches = patchTable;
    // With occurrences, one PatchOccurrencesController both counts matching sites and backs
    // patchController; without them a no-op counter is used and the controller receives null.
    if (patchTable.hasOccurrences()) {
      PatchOccurrencesController patchOccurenceCounter = new PatchOccurrencesController(patchTable);
      this.occurrencesCounter = patchOccurenceCounter;
      this.patchController = new PatchController(patchOccurenceCounter);
    }
    else {
      this.occurrencesCounter = OccurrenceCounter.NO_COUNTER;
      this.patchController = new PatchController(null);
    }
  }

  @Override
  public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
    super.consumeMethod(access, name, desc, signature, exceptions);

    MemberInfo thisMethod = toMemberInfo(name, desc);
    // Lookup is by name and descriptor; a null result returns before any other per-method field is
    // reset.
    functionPatches = classPatches.getPatchesForMember(thisMethod);
    if (functionPatches == null) {
      return false;
    }

    // Per-method state is reset only for methods that have a body; abstract and native methods
    // only notify each of their patches.
    if ((access & ACC_ABSTRACT) == 0 && (access & ACC_NATIVE) == 0) {
      isCurrentMethodStatic = (access & ACC_STATIC) != 0;
      lineNumber = -1;
      pendingReturnPatches = null;
      pendingErrorPatch = null;
    }
    else {
      //abstract or native method, no code to patch
      for (Patch patch : functionPatches) {
        patch.onAbstractOrNativeMethod();
      }
    }
    return false;
  }

  /**
   * Expects the frame object on top of the stack. invokePatch takes it and the patch key, a long
   * per the descriptor, and returns an object that stays on top in the frame's place. The restores
   * that follow and injectFrameDealloc's POP act on that result.
   */
  private void injectPatchInvoke(CompileResult result) {
    getInjector().allocTempStack(4);
    getInjector().visitLdcInsn(result.getPatchKey());
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, invokePatchMethodName, "(Ljava/lang/Object;J)Ljava/lang/Object;", false);

    int insn = getCurrentInstruction();
    // Before the superclass constructor runs, local 0 reads VOID in the data flow table, and the
    // verifier rejects a return while the object is uninitialized, so no early-return branch is
    // emitted.
    if (methodName.equals("<init>") && getDataFlowTable().getCommonLocalsType(insn, 0) == Type.VOID_TYPE) {
      return; // "this" is not initialized yet, no early return possible
    }

    // The frame saved here, with the result object on the stack, becomes the stack map frame at
    // afterReturn, which the IFEQ jump reaches.
    getInjector().saveFrame();

    // DUP keeps the result for the restores: isReturned consumes one copy, and when it answers
    // true the other copy is turned into the method's return value.
    getInjector().visitInsn(DUP);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "isReturned", "(Ljava/lang/Object;)Z", false);

    Label afterReturn = new Label();
    getInjector().visitJumpInsn(IFEQ, afterReturn);

    Type returnType = Type.getReturnType(methodDesc);
    injectLoadReturnValue(returnType);
    // For a void method getOpcode yields RETURN, and the result object still on the stack is
    // abandoned by the return.
    getInjector().visitInsn(returnType.getOpcode(IRETURN));

    getInjector().visitSavedFrame(afterReturn);
  }

  /**
   * Converts the invokePatch result on the stack into the method's return type through the
   * matching trampoline getter. For example, an int method calls returnInt, and a String[] method
   * calls returnReference followed by CHECKCAST to [Ljava/lang/String;. Void consumes and emits
   * nothing, and a METHOD sort is rejected.
   */
  private void injectLoadReturnValue(Type returnType) {
    String getName;
    String getDesc;
    switch (returnType.getSort()) {
      case Type.VOID: {
        getName = null;
        getDesc = null;
        break;
      }

      case Type.BOOLEAN: {
        getName = "returnBoolean";
        getDesc = "(Ljava/lang/Object;)Z";
        break;
      }

      case Type.CHAR: {
        getName = "returnChar";
        getDesc = "(Ljava/lang/Object;)C";
        break;
      }

      case Type.BYTE: {
        getName = "returnByte";
        getDesc = "(Ljava/lang/Object;)B";
        break;
      }

      case Type.SHORT: {
        getName = "returnShort";
        getDesc = "(Ljava/lang/Object;)S";
        break;
      }

      case Type.INT: {
        getName = "returnInt";
        getDesc = "(Ljava/lang/Object;)I";
        break;
      }

      case Type.FLOAT: {
        getName = "returnFloat";
        getDesc = "(Ljava/lang/Object;)F";
        break;
      }

      case Type.LONG: {
        getName = "returnLong";
        getDesc = "(Ljava/lang/Object;)J";
        break;
      }

      case Type.DOUBLE: {
        getName = "returnDouble";
        getDesc = "(Ljava/lang/Object;)D";
        break;
      }

      case Type.ARRAY:
      case Type.OBJECT: {
        getName = "returnReference";
        getDesc = "(Ljava/lang/Object;)Ljava/lang/Object;";
        break;
      }

      default: {
        throw RecompilerError.invalidState();
      }
    }

    if (returnType.getSort() != Type.VOID) {
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, getName, getDesc, false);
      if (returnType.getSort() == Type.ARRAY || returnType.getSort() == Type.OBJECT) {
        getInjector().visitTypeInsn(CHECKCAST, returnType.getInternalName());
      }
    }
  }

  /**
   * Pushes a new frame object from allocFrame. allocdSlots records the full sum before both counts
   * are cut to their low eight bits. Bit 0x100 of the first argument marks an instance method, and
   * bit 0x200 marks a field or call patch whose instruction carries a receiver. Example: an
   * instance method with 3 locals and a READ patch on GETFIELD with 2 operand slots gives
   * allocFrame(0x303, 2) and allocdSlots 5.
   */
  private void injectFrameAlloc(Patch patch, int variableSlots, int operandSlots) {
    allocdSlots = variableSlots + operandSlots;

    variableSlots &= 0xFF;
    operandSlots &= 0xFF;

    if (!isCurrentMethodStatic) {
      variableSlots |= 0x100;
    }

    ArmrPatchType type = patch.getType();
    if (type == ArmrPatchType.CALLSITE  ||
        type == ArmrPatchType.CALL      ||
        type == ArmrPatchType.READSITE  ||
        type == ArmrPatchType.READ      ||
        type == ArmrPatchType.WRITESITE ||
        type == ArmrPatchType.WRITE) {
      // getCurrentOpcode is the instruction being patched, so a READ on GETSTATIC or a CALL on
      // INVOKESTATIC leaves bit 0x200 clear.
      int thisOpcode = getCurrentOpcode();
      if (thisOpcode == GETFIELD  ||
          thisOpcode == PUTFIELD  ||
          thisOpcode == INVOKEINTERFACE  ||
          thisOpcode == INVOKEVIRTUAL  ||
          thisOpcode == INVOKESPECIAL) {
        variableSlots |= 0x200;
      }
    }

    getInjector().allocTempStack(5);
    getInjector().visitIntInsn(SIPUSH, variableSlots);
    getInjector().visitIntInsn(SIPUSH, operandSlots);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "allocFrame", "(II)Ljava/lang/Object;", false);
  }

  /**
   * The frame, or the object invokePatch left in its place, is on top of the stack here; popping
   * it ends its use, and allocdSlots returns to -1.
   */
  private void injectFrameDealloc() {
    getInjector().visitInsn(POP);
    allocdSlots = -1;
  }

  /**
   * Moves one value into the frame. The stack must hold the value directly below the frame object.
   * Each save call takes both plus the slot index and pushes the frame back, so the value
   * disappears from under the frame. Boolean, char, byte and short have their own savers rather
   * than sharing saveInt.
   */
  private void saveValueFromStack(int frameIndex, Type valueType) {
    String saveName;
    String saveDesc;
    switch (valueType.getSort()) {
      case Type.BOOLEAN: {
        saveName = "saveBoolean";
        saveDesc = "(ZLjava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      case Type.CHAR: {
        saveName = "saveChar";
        saveDesc = "(CLjava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      case Type.BYTE: {
        saveName = "saveByte";
        saveDesc = "(BLjava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      case Type.SHORT: {
        saveName = "saveShort";
        saveDesc = "(SLjava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      case Type.INT: {
        saveName = "saveInt";
        saveDesc = "(ILjava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      case Type.FLOAT: {
        saveName = "saveFloat";
        saveDesc = "(FLjava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      case Type.LONG: {
        saveName = "saveLong";
        saveDesc = "(JLjava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      case Type.DOUBLE: {
        saveName = "saveDouble";
        saveDesc = "(DLjava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      case Type.ARRAY:
      case Type.OBJECT: {
        saveName = "saveReference";
        saveDesc = "(Ljava/lang/Object;Ljava/lang/Object;I)Ljava/lang/Object;";
        break;
      }

      default: {
        throw RecompilerError.invalidState(valueType.toString());
      }
    }

    // Example: with allocdSlots 6, index -2 becomes slot 4.
    if (frameIndex < 0) {
      frameIndex = allocdSlots + frameIndex; // negative index counts back from the end of the frame
    }

    getInjector().visitIntInsn(SIPUSH, frameIndex);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, saveName, saveDesc, false);
  }

  /**
   * Pushes a value read from the frame above the frame, which DUP keeps in place beneath it. The
   * result tells whether the value has a usable static type. String and Object come back without a
   * cast, other reference types get a CHECKCAST, and primitives use their typed restorer. Only a
   * null commonType returns false, leaving a plain Object that needs the inference table.
   */
  private boolean restoreValueToStack(int frameIndex, Type commonType) {
    String restoreName;
    String restoreDesc;

    boolean omitTypeConversion = true;
    // A null commonType means the data flow table found no single type; the value is then read as
    // a reference through restoreReference.
    int sort = (commonType != null) ? commonType.getSort() : Type.OBJECT;
    switch (sort) {
      case Type.BOOLEAN: {
        restoreName = "restoreBoolean";
        restoreDesc = "(Ljava/lang/Object;I)Z";
        break;
      }

      case Type.CHAR: {
        restoreName = "restoreChar";
        restoreDesc = "(Ljava/lang/Object;I)C";
        break;
      }

      case Type.BYTE: {
        restoreName = "restoreByte";
        restoreDesc = "(Ljava/lang/Object;I)B";
        break;
      }

      case Type.SHORT: {
        restoreName = "restoreShort";
        restoreDesc = "(Ljava/lang/Object;I)S";
        break;
      }

      case Type.INT: {
        restoreName = "restoreInt";
        restoreDesc = "(Ljava/lang/Object;I)I";
        break;
      }

      case Type.FLOAT: {
        restoreName = "restoreFloat";
        restoreDesc = "(Ljava/lang/Object;I)F";
        break;
      }

      case Type.LONG: {
        restoreName = "restoreLong";
        restoreDesc = "(Ljava/lang/Object;I)J";
        break;
      }

      case Type.DOUBLE: {
        restoreName = "restoreDouble";
        restoreDesc = "(Ljava/lang/Object;I)D";
        break;
      }

      case Type.ARRAY:
      case Type.OBJECT: {
        if (STRING_TYPE.equals(commonType)) {
          restoreName = "restoreString";
          restoreDesc = "(Ljava/lang/Object;I)Ljava/lang/String;";
          break;
        }

        restoreName = "restoreReference";
        restoreDesc = "(Ljava/lang/Object;I)Ljava/lang/Object;";
        // Only exact Object skips the cast; for a null commonType equals is also false, which
        // leads to the false return below.
        omitTypeConversion = OBJECT_TYPE.equals(commonType);
        break;
      }

      default: {
        throw RecompilerError.invalidState();
      }
    }

    getInjector().visitInsn(DUP);
    if (frameIndex < 0) {
      frameIndex = allocdSlots + frameIndex; // negative index counts back from the end of the frame
    }
    getInjector().visitIntInsn(SIPUSH, frameIndex);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, restoreName, restoreDesc, false);

    if (omitTypeConversion) {
      return true;
    }

    if (commonType != null) {
      getInjector().visitTypeInsn(CHECKCAST, commonType.getInternalName());
      return true;
    }

    return false;
  }

  /**
   * Stores an untyped restored value into a local whose type varies between paths. On entry the
   * stack holds frame then value, and SWAP puts the value underneath. inferVariable and one
   * inferType call per candidate class produce an object the rest of the code uses as the frame.
   * DUP_X1 copies it below the value, and inference yields a 0-based index. Case i casts and
   * stores with that candidate's store opcode, while the default pops the value and leaves the
   * local untouched.
   */
  private void injectTypeInferenceStoreTable(int opcodeOffset, int frameIndex) {
    if (frameIndex < 0) {
      throw RecompilerError.invalidState();
    }

    // Candidates are those the data flow table lists for this local at this offset; a missing or
    // empty list is rejected because the switch needs at least one case.
    Type[] allTypes = getDataFlowTable().getCompetingLocalsTypes(opcodeOffset, frameIndex);
    if (allTypes == null || allTypes.length == 0) {
      throw RecompilerError.invalidState();
    }

    getInjector().allocTempStack(6);
    getInjector().visitInsn(SWAP);
    getInjector().visitIntInsn(SIPUSH, frameIndex);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inferVariable", "(Ljava/lang/Object;I)Ljava/lang/Object;", false);

    for (Type type : allTypes) {
      if (type == null) {
        BuiltInSelfTest.RECOMPILER.fail("invalid null value");
      }

      getInjector().visitLdcInsn(type);
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inferType", "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;", false);
    }

    getInjector().visitInsn(DUP_X1);
    getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "inference", "(Ljava/lang/Object;)I", false);

    Label defaultLabel = new Label();
    Label []labels = new Label[allTypes.length];
    for (int i = 0; i < labels.length; ++i) {
      labels[i] = new Label();
    }
    Label endOfTable = new Label();

    // Example: candidates String and Integer give a tableswitch over 0..1; an inference result of
    // 1 casts to Integer and stores it, and any other value outside 0..1 reaches the default.
    getInjector().visitTableSwitchInsn(0, labels.length - 1, defaultLabel, labels);

    // Every case label and the default share the frame recorded here, whose stack holds the frame
    // object and the value. The frame saved after the POP holds only the frame object and serves
    // the join at endOfTable.
    getInjector().saveFrame();

    for (int i = 0; i < labels.length; ++i) {
      getInjector().visitSavedFrame(labels[i]);

      getInjector().visitTypeInsn(CHECKCAST, allTypes[i].getInternalName());
      getInjector().visitVarInsn(allTypes[i].getOpcode(ISTORE), frameIndex);
      getInjector().visitJumpInsn(GOTO, endOfTable);
    }

    getInjector().visitSavedFrame(defaultLabel);
    getInjector().visitInsn(POP);

    getInjector().saveFrame();

    getInjector().visitSavedFrame(endOfTable);
  }

  /**
   * Frame slot and local share the same index; a known type stores directly, and an untyped value
   * goes through the inference table.
   */
  private void restoreValueToLocals(int opcodeOffset, int localIndex, Type commonType) {
    boolean typeKnown = restoreValueToStack(localIndex, commonType);

    if (typeKnown) {
      int storeOpcode = (commonType != null) ? commonType.getOpcode(ISTORE) : ASTORE;
      getInjector().visitVarInsn(storeOpcode, localIndex);
    }
    else {
      injectTypeInferenceStoreTable(opcodeOffset, localIndex);
    }
  }

  /**
   * Returns how many local slots were consumed, so the caller steps over the second half of a long
   * or double. VOID slots are skipped one at a time without emitting code.
   */
  private int restoreValueFromLocalsInfo(int opcodeOffset, int varIndex, Type commonType) {
    if (commonType == Type.VOID_TYPE) {
      return 1;
    }

    restoreValueToLocals(opcodeOffset, varIndex, commonType);

    return commonType != null ? commonType.getSize() : 1;
  }

  /*
   * Operand types implied by the current field or method instruction,
   * used where the data flow table has no common stack type
   */
  private Type[] getOpcodeDescriptorTypes() {
    int opcode = getCurrentOpcode();
    // The range PUTSTATIC..INVOKEINTERFACE covers PUTSTATIC, GETFIELD, PUTFIELD and the four
    // invokes. GETSTATIC lies just below it and, like any opcode outside the range, yields null
    // because it pops nothing.
    if (opcode < PUTSTATIC || opcode > INVOKEINTERFACE) {
      return null;
    }

    ArrayList<Type> list = new ArrayList<Type>();

    int opcodeOffset = getCurrentInstruction();
    String descriptor = getDataFlowTable().readMemberDescriptor(opcodeOffset);

    Type type = null;
    Type []types = null;
    switch (opcode) {
      case PUTSTATIC: {
        // PUTSTATIC takes the field's value, typed by the field descriptor.
        type = Type.getType(descriptor);
        break;
      }

      case GETFIELD: {
        // GETFIELD pops only the object reference, typed by the field's owner class.
        type = Type.getObjectType(getDataFlowTable().readMemberClass(opcodeOffset));
        break;
      }

      case PUTFIELD: {
        type = Type.getObjectType(getDataFlowTable().readMemberClass(opcodeOffset));
        types = new Type[]{Type.getType(descriptor)};
        break;
      }

      case INVOKEVIRTUAL:
      case INVOKESPECIAL:
      case INVOKEINTERFACE:{
        type = Type.getObjectType(getDataFlowTable().readMemberClass(opcodeOffset));

        types = Type.getArgumentTypes(descriptor);
        break;
      }

      case INVOKESTATIC:{
        types = Type.getArgumentTypes(descriptor);
        break;
      }

      default: {
        throw RecompilerError.invalidState();
      }
    }

    // Types are listed bottom to top as they sit on the stack, receiver first, with each wide type
    // followed by a VOID placeholder. Example: INVOKEVIRTUAL Foo.m(JI)V gives [Foo, J, VOID, I],
    // four entries for four stack slots.
    if (type != null) {
      list.add(type);
      if (type.getSize() > 1) {
        list.add(Type.VOID_TYPE); //unknown second half
      }
    }

    if (types != null) {
      for (Type nextType : types) {
        list.add(nextType);
        if (nextType.getSize() > 1) {
          list.add(Type.VOID_TYPE); //unknown second half
        }
      }
    }
    return list.toArray(new Type[0]);
  }

  /**
   * Restores locals from slot 0 for static methods and from slot 1 for instance methods, so the
   * saved this is never written back; each step advances by the size returned for that slot.
   */
  private void injectRestoreVariablesFromFrame(int opcodeOffset) {
    int count = getDataFlowTable().getLocalsCount(opcodeOffset);
    int index = isCurrentMethodStatic ? 0 : 1; //ignore this
    while (index < count) {
      Type commonType = getDataFlowTable().getCommonLocalsType(opcodeOffset, index);
      index += restoreValueFromLocalsInfo(opcodeOffset, index, commonType);
    }
  }

  /**
   * Reverses injectSaveOperandsToFrame. underOperands counts the entries below the current
   * instruction's own operands. Walking down that region stops at the first entry of unknown type,
   * because the save loop stopped there and nothing below ever left the stack. Restores then run
   * upward from that point. Example: 5 entries, INVOKESTATIC with descriptor types [I], entry 1
   * unknown: underOperands is 4, the walk stops at 1, and entries 2 to 4 are restored.
   */
  private void injectRestoreOperandsFromFrame(int opcodeOffset) {
    int count = getDataFlowTable().getStackCount(opcodeOffset);
    if (count == 0) {
      return;
    }

    Type []descTypes = getOpcodeDescriptorTypes();
    int underOperands = count - (descTypes != null ? descTypes.length : 0);

    //skip operands with a known type below the instruction's own operands
    int index = underOperands - 1;
    while (index >= 0) {
      Type commonType = getDataFlowTable().getCommonStackType(opcodeOffset, index);
      if (commonType == null) {
        break;
      }
      index--;
    }
    index++;

    while (index < count) {
      Type commonType = getDataFlowTable().getCommonStackType(opcodeOffset, index);
      if (commonType != null) {
        index += injectRestoreOperandFromFrame(index, commonType);
      }
      else if (descTypes == null || index < underOperands) {
        // Every entry from the starting point up to underOperands was just checked as known, so
        // this path only signals inconsistent table data.
        throw RecompilerError.invalidState();
      }
      else {//opcode specific type
        index += injectRestoreOperandFromFrame(index, descTypes[index - underOperands]);
      }
    }
  }

  /**
   * Pops operands from the top down into the frame; index counts from the top and stackIndex from
   * the bottom. An entry without a common type falls back to the instruction's descriptor type
   * while inside the instruction's own operands. The first unknown entry outside them ends the
   * loop, leaving it and everything below on the stack beneath the frame.
   */
  private void injectSaveOperandsToFrame(int opcodeOffset) {
    Type []descTypes = getOpcodeDescriptorTypes();

    int count = getDataFlowTable().getStackCount(opcodeOffset);
    for (int index = 0; index < count; ++index) {
      //operands are saved in backwards order
      int stackIndex = count - index - 1;

      Type type = getDataFlowTable().getCommonStackType(opcodeOffset, stackIndex);
      if (type != null) {
        injectSaveOperandToFrame(stackIndex, type);
      }
      else if (descTypes != null && index < descTypes.length) {
        //type opcode dependent
        injectSaveOperandToFrame(stackIndex, descTypes[descTypes.length - index - 1]);
      }
      else {
        return; // bottom of the stack reached
      }
    }
  }

  /**
   * Saves every local, including this at slot 0, under its common type; unknown types are loaded
   * as references and VOID slots are skipped.
   */
  private void injectSaveVariablesToFrame(int opcodeOffset) {
    int count = getDataFlowTable().getLocalsCount(opcodeOffset);
    for (int index = 0; index < count; ++index) {
      Type type = getDataFlowTable().getCommonLocalsType(opcodeOffset, index);
      injectSaveVariableToFrame(index, type);
    }
  }

  /**
   * Returns the stack slots the restored value fills, so callers step past wide values; an untyped
   * restore counts as one reference slot. SWAP moves a one-slot value beneath the frame, and
   * DUP2_X1 then POP2 does the same for a long or double, which SWAP cannot move.
   */
  private int injectRestoreOperandFromFrame(int stackIndex, Type commonType) {
    if (stackIndex < 0) {
      throw RecompilerError.invalidState();
    }

    if (commonType == Type.VOID_TYPE) {
      return 1;
    }

    boolean typeKnown = restoreValueToStack(FrameImpl.operandToFrameIndex(stackIndex), commonType);
    int size = typeKnown ? commonType.getSize() : 1;
    if (size == 1) {
      getInjector().visitInsn(SWAP);
    }
    else {
      getInjector().visitInsn(DUP2_X1);
      getInjector().visitInsn(POP2);
    }

    return size;
  }

  /**
   * The local is loaded above the frame and then moved beneath it, where saveValueFromStack needs
   * it. Example: a double local at slot 3 emits DLOAD 3, DUP2_X1, POP2 and saveDouble with index
   * 3.
   */
  private void injectSaveVariableToFrame(int localsIndex, Type type) {
    if (type == Type.VOID_TYPE) {
      return;
    }

    if (type == null) {
      type = OBJECT_TYPE;
    }

    getInjector().visitVarInsn(type.getOpcode(ILOAD), localsIndex);

    if (type.getSize() == 1) {
      getInjector().visitInsn(SWAP);
    }
    else {
      getInjector().visitInsn(DUP2_X1);
      getInjector().visitInsn(POP2);
    }

    saveValueFromStack(localsIndex, type);
  }

  /**
   * An operand already sits beneath the frame, so only the index translation through
   * FrameImpl.operandToFrameIndex and the save call are emitted.
   */
  private void injectSaveOperandToFrame(int stackIndex, Type type) {
    if (stackIndex < 0) {
      throw RecompilerError.invalidState();
    }

    if (type == Type.VOID_TYPE) {
      return;
    }

    if (type == null) {
      type = OBJECT_TYPE;
    }

    saveValueFromStack(FrameImpl.operandToFrameIndex(stackIndex), type);
  }

  /**
   * Return patches from the previous instruction go first, so they run right after it and before
   * any patch for the current one.
   */
  private void patchInstruction() {
    injectPendingReturnPatch();

    int opcodeOffset = getCurrentInstruction();
    boolean hasProcessedLine = false;

    for (Patch patch : functionPatches) {
      if (lineNumber >= 0) {
        tryPatchingInstruction(patch, lineNumber, ArmrPatchType.LINE, opcodeOffset);
        hasProcessedLine = true;
      }

      tryPatchingInstruction(patch, opcodeOffset, ArmrPatchType.INSTRUCTION, opcodeOffset);
    }

    if (hasProcessedLine) {
      lineNumber = -1;
    }
  }

  /**
   * Compiles the patch only after it matches, and marks it applied only when compilation has no
   * errors; a failed compile injects nothing.
   */
  private void tryPatchingInstruction(Patch patch, int matchingOffset,
                                         ArmrPatchType type, int patchingOffset) {
    if (patch.matches(type, matchingOffset)) {
      CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

      if (!result.hasCompilationErrors()) {
        injectInstructionCode(patch, patchingOffset, result);
        patchController.markApplied(patch);
      }
    }
  }

  /**
   * Runs from consumeCode before the first instruction, so ENTRY code uses the layout at the
   * offset current there.
   */
  private void patchEntry() {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.ENTRY)) {
        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          injectInstructionCode(patch, getCurrentInstruction(), result);
          patchController.markApplied(patch);
        }
      }
    }
  }

  /**
   * Called before each return instruction, so an EXIT patch is injected once for every return in
   * the method.
   */
  private void patchExit() {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.EXIT)) {
        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          injectExitCode(patch, getCurrentInstruction(), result);
          patchController.markApplied(patch);
        }
      }
    }
  }

  /**
   * seenPatch runs for every matching call site before matchesOccurrence decides whether this site
   * is selected. Each selected, error-free patch is injected, so several CALLSITE patches can
   * stack on one call.
   */
  private void patchCallSite(int opcode, String owner, String name, String desc) {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.CALLSITE, owner, name, desc)) {
        occurrencesCounter.seenPatch(patch);
        if (!occurrencesCounter.matchesOccurrence(patch)) {
          continue;
        }

        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          injectCallSiteCode(patch, opcode, owner, name, desc, result);
          patchController.markApplied(patch);
        }
      }
    }
  }

  private void patchReadSite(int opcode, String owner, String name) {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.READSITE, owner, name)) {
        occurrencesCounter.seenPatch(patch);
        if (!occurrencesCounter.matchesOccurrence(patch)) {
          continue;
        }

        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          injectReadSiteCode(patch, opcode, owner, result);
          patchController.markApplied(patch);
        }
      }
    }
  }

  private void patchWriteSite(int opcode, String owner, String name, String desc) {
    for (Patch patch : functionPatches) {
      // WRITESITE matching ignores the descriptor; desc only types the value being written.
      if (patch.matches(ArmrPatchType.WRITESITE, owner, name)) {
        occurrencesCounter.seenPatch(patch);
        if (!occurrencesCounter.matchesOccurrence(patch)) {
          continue;
        }

        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          injectWriteSiteCode(patch, opcode, owner, desc, result);
          patchController.markApplied(patch);
        }
      }
    }
  }

  /**
   * The list is created lazily and set back to null once injectPendingReturnPatch flushes it.
   */
  private void savePendingReturnPatch(Patch patch, String desc, CompileResult result) {
    if (pendingReturnPatches == null) {
      pendingReturnPatches = new ArrayList<>();
    }

    pendingReturnPatches.add(new PendingReturnPatch(patch, desc, result));
  }

  /**
   * Return patches are only compiled and queued here; the value they handle appears on the stack
   * only after the instruction itself has run.
   */
  private void patchReadReturn(String owner, String name, String desc) {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.READRETURN, owner, name)) {
        occurrencesCounter.seenPatch(patch);
        if (!occurrencesCounter.matchesOccurrence(patch)) {
          continue;
        }

        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          savePendingReturnPatch(patch, desc, result);
        }
      }
    }
  }

  private void patchWriteReturn(String owner, String name, String desc) {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.WRITERETURN, owner, name)) {
        occurrencesCounter.seenPatch(patch);
        if (!occurrencesCounter.matchesOccurrence(patch)) {
          continue;
        }

        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          savePendingReturnPatch(patch, desc, result);
        }
      }
    }
  }

  private void patchCallReturn(String owner, String name, String desc) {
    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.CALLRETURN, owner, name, desc)) {
        occurrencesCounter.seenPatch(patch);
        if (!occurrencesCounter.matchesOccurrence(patch)) {
          continue;
        }

        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          savePendingReturnPatch(patch, desc, result);
        }
      }
    }
  }

  /**
   * Each queued patch is dispatched on its type and marked applied once its code is emitted; any
   * other type is an internal error.
   */
  private void injectPendingReturnPatch() {
    if (pendingReturnPatches == null) {
      return;
    }

    for (PendingReturnPatch pending : pendingReturnPatches) {
      switch (pending.patch.getType()) {
        case CALLRETURN: {
          injectCallReturnCode(pending.patch, pending.descriptor, pending.result);
          break;
        }

        case READRETURN: {
          injectReadReturnCode(pending.patch, pending.descriptor, pending.result);
          break;
        }

        case WRITERETURN: {
          injectWriteReturnCode(pending.patch, pending.result);
          break;
        }

        default: {
          throw RecompilerError.invalidState(String.valueOf(pending.patch.getType()));
        }
      }

      patchController.markApplied(pending.patch);
    }

    pendingReturnPatches = null;
  }

  /**
   * At most one READ patch replaces the instruction, and earlier patches in the list win. After
   * the first success, consumed blocks further compiles. Every matching patch is still counted and
   * reported to markSuppressedPatch with the current consumed flag.
   */
  private boolean patchRead(int opcode, String owner, String name, String desc) {
    boolean consumed = false;

    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.READ, owner, name)) {
        occurrencesCounter.seenPatch(patch);

        if (!consumed && occurrencesCounter.matchesOccurrence(patch)) {
          CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

          if (!result.hasCompilationErrors()) {
            injectReadCode(patch, opcode, owner, desc, result);
            consumed = true;
            patchController.markApplied(patch);
          }
        }

        patchController.markSuppressedPatch(patch, consumed);
      }
    }

    return consumed;
  }

  private boolean patchWrite(int opcode, String owner, String name, String desc) {
    boolean consumed = false;

    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.WRITE, owner, name)) {
        occurrencesCounter.seenPatch(patch);

        if (!consumed && occurrencesCounter.matchesOccurrence(patch)) {
          CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

          if (!result.hasCompilationErrors()) {
            injectWriteCode(patch, opcode, owner, desc, result);
            consumed = true;
            patchController.markApplied(patch);
          }
        }

        patchController.markSuppressedPatch(patch, consumed);
      }
    }

    return consumed;
  }

  /**
   * Constructor calls are never replaced, so a CALL patch on <init> is neither counted nor
   * applied.
   */
  private boolean patchCall(int opcode, String owner, String name, String desc) {
    if (name.equals("<init>")) {
      return false;
    }

    boolean consumed = false;

    for (Patch patch : functionPatches) {
      if (patch.matches(ArmrPatchType.CALL, owner, name, desc)) {
        occurrencesCounter.seenPatch(patch);

        if (!consumed && occurrencesCounter.matchesOccurrence(patch)) {
          CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

          if (!result.hasCompilationErrors()) {
            injectCallCode(patch, opcode, owner, name, desc, result);
            consumed = true;
            patchController.markApplied(patch);
          }
        }

        patchController.markSuppressedPatch(patch, consumed);
      }
    }

    return consumed;
  }

  /**
   * Only the first ERROR patch that compiles opens the try block; the epilogue later compiles and
   * injects every ERROR patch.
   */
  private void patchErrorPrologue() {
    for (Patch patch : functionPatches) {
      if (patch.getType() != ArmrPatchType.ERROR) {
        continue;
      }

      CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

      if (!result.hasCompilationErrors()) {
        initPendingErrorPatch();
        patchController.markApplied(patch);
        break;
      }
    }
  }

  /**
   * A second call within one method trips the self-test when it is enabled.
   */
  private void initPendingErrorPatch() {
    if (pendingErrorPatch != null) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");
    }

    pendingErrorPatch = new PendingErrorPatch();
    if (isCurrentMethodStatic || !methodName.equals("<init>")) {
      injectErrorPrologueCode();
    }
    //In case of <init> method, the prologue is injected later,
    //at the first instruction where "this" is initialized (see checkPendingErrorPatch)
  }

  /**
   * Runs from consumeMaxs, after the last instruction. It closes the try block and registers a
   * Throwable handler over it, whose frame is the start frame with the Throwable as its stack.
   * Each ERROR patch then runs in turn, and ATHROW rethrows unless a patch returns early through
   * injectPatchInvoke.
   */
  private void patchErrorEpilogue() {
    if (pendingErrorPatch != null) {
      getInjector().visitLabel(pendingErrorPatch.endTryBlock);

      getInjector().visitTryCatchBlock(pendingErrorPatch.startTryBlock, pendingErrorPatch.endTryBlock, pendingErrorPatch.startCatchBlock, "java/lang/Throwable");
      MethodInjector.Frame stackMap = pendingErrorPatch.startFrame;
      getInjector().initializeStackMapStackWithType(stackMap, "java/lang/Throwable");
      getInjector().visitSavedFrame(stackMap, pendingErrorPatch.startCatchBlock);

      for (Patch patch : functionPatches) {
        if (patch.getType() != ArmrPatchType.ERROR) {
          continue;
        }

        CompileResult result = patch.compile(recompiledClassClassLoader, currentClassBytes);

        if (!result.hasCompilationErrors()) {
          injectErrorEpilogueCode(patch, result);
          patchController.markApplied(patch);
        }
      }

      getInjector().visitInsn(ATHROW);

      pendingErrorPatch = null;
    }
  }

  /**
   * The frame captured here serves both as the start of the try block and, later, as the base of
   * the handler's frame.
   */
  private void injectErrorPrologueCode() {
    pendingErrorPatch.saveStartFrame(getInjector().saveFrame(null));

    getInjector().visitSavedFrame(pendingErrorPatch.startFrame, pendingErrorPatch.startTryBlock);
  }

  /**
   * On entry the stack holds the caught Throwable. A non-empty location class name adds a filter:
   * isError compares the Throwable with the dotted name, and IFEQ jumps past this patch. Locals
   * are typed from offset 0 because the handler inherits the start frame. The Throwable is saved
   * as operand 0 and put back afterward for the next patch or the final ATHROW.
   */
  private void injectErrorEpilogueCode(Patch patch, CompileResult result) {
    getInjector().allocTempStack(5);

    Label afterPatch = null;
    String errorType = patch.getClassNameOfLocation();
    if (errorType != null && errorType.length() > 0) {
      getInjector().visitInsn(DUP);
      getInjector().visitLdcInsn(errorType.replace('/', '.'));
      getInjector().visitMethodInsn(INVOKESTATIC, trampolineClass, "isError", "(Ljava/lang/Throwable;Ljava/lang/String;)Z");

      afterPatch = new Label();
      getInjector().visitJumpInsn(IFEQ, afterPatch);
    }

    //operand: Throwable
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(0), 1);

    Type throwType = Type.getObjectType("java/lang/Throwable");
    injectSaveOperandToFrame(0, throwType);
    injectSaveVariablesToFrame(0);

    injectPatchInvoke(result);

    injectRestoreOperandFromFrame(0, throwType);
    //don't restore variables from frame, they will be destroyed

    injectFrameDealloc();

    if (afterPatch != null) {
      // The skip target shares the start frame, which initializeStackMapStackWithType already gave
      // a Throwable stack entry.
      getInjector().visitSavedFrame(pendingErrorPatch.startFrame, afterPatch);
    }
  }

  /**
   * Replaces a GETSTATIC or GETFIELD. The frame holds as many operand slots as the field value
   * needs, and slot 0 first takes the GETFIELD receiver. After the patch, slot 0 is read back as
   * the field's type, so the patch supplies the value the instruction would have read. Example:
   * GETFIELD of a long allocates 2 operand slots; the receiver goes in and a long comes back.
   */
  private void injectReadCode(Patch patch, int opcode, String owner, String desc, CompileResult result) {
    Type type = Type.getType(desc);

    int operands = type.getSize();

    int opcodeOffset = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), operands);

    if (opcode == GETFIELD) {
      injectSaveOperandToFrame(0, Type.getObjectType(owner));
    }
    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    injectRestoreOperandFromFrame(0, type);

    injectFrameDealloc();
  }

  /**
   * Leaves the stack as it was: a GETFIELD receiver is saved and restored around the patch, and
   * GETSTATIC needs no operand slots.
   */
  private void injectReadSiteCode(Patch patch, int opcode, String owner, CompileResult result) {
    int operands = 0;
    if (opcode == GETFIELD) {
      operands++;
    }

    int opcodeOffset = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), operands);

    if (opcode == GETFIELD) {
      injectSaveOperandToFrame(0, Type.getObjectType(owner));
    }
    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    if (opcode == GETFIELD) {
      injectRestoreOperandFromFrame(0, Type.getObjectType(owner));
    }

    injectFrameDealloc();
  }

  /**
   * Runs at the instruction after the read, with the field value on top; whatever operand slot 0
   * holds after the patch is the value execution continues with.
   */
  private void injectReadReturnCode(Patch patch, String desc, CompileResult result) {
    Type type = Type.getType(desc);

    int opcodeOffset = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), type.getSize());

    injectSaveOperandToFrame(0, type);
    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    injectRestoreOperandFromFrame(0, type);

    injectFrameDealloc();
  }

  /**
   * Replaces a PUTSTATIC or PUTFIELD. The value sits on top, so it is saved first, at operand 1
   * for PUTFIELD or 0 for PUTSTATIC, and the PUTFIELD reference follows at 0. Nothing is pushed
   * back, matching the empty result of the store. Example: PUTFIELD of a double uses 3 operand
   * slots, with the reference at 0 and the double at 1 and 2.
   */
  private void injectWriteCode(Patch patch, int opcode, String owner, String desc, CompileResult result) {
    Type type = Type.getType(desc);
    int operands = type.getSize();

    if (opcode == PUTFIELD) {
      operands++; //objectref
    }

    int opcodeOffset = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), operands);

    if (opcode == PUTFIELD) {
      injectSaveOperandToFrame(1, type);
      injectSaveOperandToFrame(0, Type.getObjectType(owner));
    }
    else {
      injectSaveOperandToFrame(0, type);
    }
    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    //don't restore operands, they should be destroyed

    injectFrameDealloc();
  }

  /**
   * Saves exactly as injectWriteCode does, but restores both operands in stack order, reference
   * then value, so the original store still runs with what the frame holds after the patch.
   */
  private void injectWriteSiteCode(Patch patch, int opcode, String owner, String desc, CompileResult result) {
    Type type = Type.getType(desc);
    int operands = type.getSize();

    if (opcode == PUTFIELD) {
      operands++; //objectref
    }

    int opcodeOffset = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), operands);

    if (opcode == PUTFIELD) {
      injectSaveOperandToFrame(1, type);
      injectSaveOperandToFrame(0, Type.getObjectType(owner));
    }
    else {
      injectSaveOperandToFrame(0, type);
    }
    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    if (opcode == PUTFIELD) {
      injectRestoreOperandFromFrame(0, Type.getObjectType(owner));
      injectRestoreOperandFromFrame(1, type);
    }
    else {
      injectRestoreOperandFromFrame(0, type);
    }

    injectFrameDealloc();
  }

  /**
   * A store leaves nothing on the stack, so the patch sees only locals and the frame gets no
   * operand slots.
   */
  private void injectWriteReturnCode(Patch patch, CompileResult result) {
    int opcodeOffset = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), 0);

    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    //don't restore operands, they should be destroyed

    injectFrameDealloc();
  }

  /**
   * Allocates the frame with the caller's operandSlots, then reuses that parameter as a cursor
   * over argument slots. Arguments are popped from the last one down; for instance calls slot 0 is
   * the receiver, so arguments start at 1. Example: instance m(IJ) puts the long at 2 and 3, the
   * int at 1 and the receiver at 0; static m(IJ) puts the long at 1 and 2 and the int at 0.
   */
  private void injectPreCallCode(Patch patch, int operandSlots,
                                    int opcode, String owner, String name, String desc, CompileResult result) {
    int opcodeOffset = getCurrentInstruction();
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), operandSlots);

    //Operands are saved backwards.
    Type []argTypes = Type.getArgumentTypes(desc);

    operandSlots = 0;
    for (Type arg : argTypes) {
      operandSlots += arg.getSize();
    }

    if (opcode == INVOKESTATIC) {
      operandSlots--; //no receiver, the last argument starts one slot lower
    }

    for (int index = argTypes.length - 1; index >= 0; index--) {
      Type type = argTypes[index];

      if (type.getSize() > 1) {
        operandSlots--; //second slot of a wide value
      }
      injectSaveOperandToFrame(operandSlots, type);

      operandSlots--;
    }

    // The object of an <init> call is uninitialized, and the verifier forbids passing it as an
    // argument, so it stays on the stack beneath the frame.
    if (opcode != INVOKESTATIC && !name.equals("<init>")) {
      injectSaveOperandToFrame(0, Type.getObjectType(owner));
    }

    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
  }

  /**
   * getArgumentsAndReturnSizes packs the argument slots, counting the implicit receiver, above two
   * bits of return size. Operand slots must fit the saved arguments and the return value read back
   * from slot 0. Example: instance (JI)J packs 4<<2|2 = 18, giving 4 parameter slots and max(4, 2)
   * = 4; static ()J gives max(0, 2) = 2.
   */
  private void injectCallCode(Patch patch, int opcode, String owner, String name, String desc, CompileResult result) {
    int argumentsAndReturnSizes = Type.getArgumentsAndReturnSizes(desc);

    int paramSlots = (argumentsAndReturnSizes >> 2); // descriptor + this
    if (opcode == INVOKESTATIC) {
      paramSlots--;
    }

    int operandSlots = Math.max(paramSlots, argumentsAndReturnSizes & 3);

    injectPreCallCode(patch, operandSlots, opcode, owner, name, desc, result);

    Type returnType = Type.getReturnType(desc);
    if (returnType != Type.VOID_TYPE) {
      injectRestoreOperandFromFrame(0, returnType);
    }

    //don't restore operands, arguments can be changed and should be discarded

    injectFrameDealloc();
  }

  private void injectCallSiteCode(Patch patch, int opcode, String owner, String name, String desc, CompileResult result) {
    // For <init> the receiver slot is still counted, though injectPreCallCode never fills it.
    int operandSlots = (Type.getArgumentsAndReturnSizes(desc) >> 2); // descriptor + this
    if (opcode == INVOKESTATIC) {
      operandSlots--;
    }

    injectPreCallCode(patch, operandSlots, opcode, owner, name, desc, result);

    // Operands return bottom-up: the receiver at 0, skipped for <init> since its object never left
    // the stack, then each argument, stepping two slots for long and double, so the original call
    // runs on the values now in the frame.
    int operand = 0;
    if (opcode != INVOKESTATIC) {
      if (!name.equals("<init>")) {
        injectRestoreOperandFromFrame(operand, Type.getObjectType(owner));
      }
      //skip uninitialized object though
      operand++;
    }

    Type []argTypes = Type.getArgumentTypes(desc);
    for (int index = 0; index < argTypes.length; ++index) {
      Type type = argTypes[index];
      injectRestoreOperandFromFrame(operand, type);
      operand++;

      if (type.getSize() > 1) {
        operand++;
      }
    }

    injectFrameDealloc();
  }

  /**
   * Runs at the instruction after the call, with any return value on top; a void call gets no
   * operand slots, and the final restore emits nothing for VOID.
   */
  private void injectCallReturnCode(Patch patch, String desc, CompileResult result) {
    int opcodeOffset = getCurrentInstruction();

    Type returnType = Type.getReturnType(desc);
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), (returnType != Type.VOID_TYPE) ? returnType.getSize() : 0);

    if (returnType != Type.VOID_TYPE) {
      injectSaveOperandToFrame(0, returnType);
    }

    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    injectRestoreOperandFromFrame(0, returnType);

    injectFrameDealloc();
  }

  /**
   * Placed before a return instruction with the return value on top; that return then uses
   * whatever slot 0 holds. Void methods get size 0 and no operand save or restore.
   */
  private void injectExitCode(Patch patch, int opcodeOffset, CompileResult result) {
    Type returnType = Type.getReturnType(methodDesc);
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), returnType.getSize());

    if (returnType != Type.VOID_TYPE) {
      injectSaveOperandToFrame(0, returnType);
    }

    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    injectRestoreOperandFromFrame(0, returnType);

    injectFrameDealloc();
  }

  /**
   * Generic patch point: each operand the save loop can type and every local pass through the
   * frame, so LINE, INSTRUCTION and ENTRY patches see the full state at this offset.
   */
  private void injectInstructionCode(Patch patch, int opcodeOffset, CompileResult result) {
    injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(opcodeOffset), getDataFlowTable().getStackCount(opcodeOffset));

    injectSaveOperandsToFrame(opcodeOffset);
    injectSaveVariablesToFrame(opcodeOffset);

    injectPatchInvoke(result);

    injectRestoreVariablesFromFrame(opcodeOffset);
    injectRestoreOperandsFromFrame(opcodeOffset);

    injectFrameDealloc();
  }

  /**
   * A pending patch with a null startFrame marks the deferred constructor case. The try block
   * opens at the first instruction where local 0 no longer reads VOID, and once startFrame is set
   * this check stops firing.
   */
  private void checkPendingErrorPatch() {
    if (pendingErrorPatch != null && pendingErrorPatch.startFrame == null) {
      //deferred prologue: wait until "this" is initialized

      if (getDataFlowTable().getCommonLocalsType(getCurrentInstruction(), 0) != Type.VOID_TYPE) {
        injectErrorPrologueCode();
      }
    }
  }

  /**
   * Instructions without a data flow entry at their offset are skipped, since every injected
   * sequence needs the local and stack layout there.
   */
  private boolean isInstructionPatchable() {
    return functionPatches != null && getDataFlowTable().hasInstructionInfo(getCurrentInstruction());
  }

  //********************
  //consumeCode
  //********************

  @Override
  public boolean consumeCode() {
    // The error prologue comes before entry code, so outside constructors the try block also
    // covers the ENTRY patches.
    if (isInstructionPatchable()) {
      patchErrorPrologue();
      patchEntry();
    }

    return false;
  }

  @Override
  public boolean consumeMaxs(int maxStack, int maxLocals) {
    if (isInstructionPatchable()) {
      patchErrorEpilogue();
    }

    return false;
  }

  @Override
  public boolean consumeInsn(int opcode) {
    checkPendingErrorPatch();

    if (!isInstructionPatchable()) {
      return false;
    }
    patchInstruction();

    // IRETURN through RETURN covers the six return opcodes; ATHROW lies outside this range and
    // gets no EXIT patch.
    if (opcode >= IRETURN && opcode <= RETURN) {
      patchExit();
    }

    return false;
  }

  @Override
  public boolean consumeIntInsn(int opcode, int operand) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeVarInsn(int opcode, int varIndex) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeTypeInsn(int opcode, String type) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeFieldInsn(int opcode, String owner, String name, String desc) {
    checkPendingErrorPatch();

    if (!isInstructionPatchable()) {
      return false;
    }
    patchInstruction();

    boolean consumed = false;

    // For each field instruction, site patches run first, then at most one replacing patch, then
    // return patches queued for the next instruction; the opcode only changes how a receiver is
    // handled.
    switch (opcode) {
      case GETSTATIC: {
        patchReadSite(opcode, owner, name);
        consumed = patchRead(opcode, owner, name, desc);
        patchReadReturn(owner, name, desc);
        break;
      }

      case GETFIELD: {
        patchReadSite(opcode, owner, name);
        consumed = patchRead(opcode, owner, name, desc);
        patchReadReturn(owner, name, desc);
        break;
      }

      case PUTSTATIC: {
        patchWriteSite(opcode, owner, name, desc);
        consumed = patchWrite(opcode, owner, name, desc);
        patchWriteReturn(owner, name, desc);
        break;
      }

      case PUTFIELD: {
        patchWriteSite(opcode, owner, name, desc);
        consumed = patchWrite(opcode, owner, name, desc);
        patchWriteReturn(owner, name, desc);
        break;
      }
    }

    return consumed;
  }

  @Override
  public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    checkPendingErrorPatch();

    if (!isInstructionPatchable()) {
      return false;
    }
    patchInstruction();

    // Same order as for fields: call-site code, then at most one replacing CALL patch, then return
    // patches queued for the following instruction.
    patchCallSite(opcode, owner, name, desc);
    boolean consumed = patchCall(opcode, owner, name, desc);
    patchCallReturn(owner, name, desc);

    return consumed;
  }

  @Override
  public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeJumpInsn(int opcode, Label label) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeLdcInsn(Object cst) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeIincInsn(int var, int increment) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }

  @Override
  public boolean consumeMultiANewArrayInsn(String desc, int dims) {
    checkPendingErrorPatch();

    if (isInstructionPatchable()) {
      patchInstruction();
    }

    return false;
  }


  @Override
  public boolean consumeLineNumber(int line, Label start) {
    // Only the latest line is kept; two line events before a patchable instruction leave just the
    // second.
    lineNumber = line;

    return false;
  }

  @Override
  public void visitClassEnd() {
    // Runs after every method of the class has been consumed, when patchController knows which
    // patches were applied.
    patchController.logNonLinkedPatches();

    if (isDebug) {
      VMLog.debug(LOG_CATEGORY, "Patch stats for target class: " + getClassName());
      VMLog.debug(LOG_CATEGORY, "Active patches:\n" + patchController.getActivePatches());
      VMLog.debug(LOG_CATEGORY, "Suppressed patches:\n" + patchController.getSuppressedPatches());
    }
  }
}
