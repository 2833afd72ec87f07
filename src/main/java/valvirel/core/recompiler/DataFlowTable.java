/*
 * Computes, for each bytecode offset of one method that the walk reaches, the distinct
 * local-variable and operand-stack frames that can arrive there, so callers can ask which type a
 * slot holds at an instruction. readMethod seeds a frame from the method descriptor.
 * readFromInstruction then walks the code depth-first: readInstruction applies each opcode to the
 * shared currentFrame and recurses into branch, switch and subroutine targets. Meanwhile
 * mergeCurrentInstruction records frames in InstructionInfo and ends a path once an equal frame is
 * already stored. Exception handlers are walked afterwards from the frames seen at each protected
 * range start, and the query methods fold the stored frames per slot into a common type or a list
 * of competing types.
 */
package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.Arrays;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.asm.AdditionalOpcodes;
import valvirel.core.utils.ObjectsUtils;

/**
 * Holds the analysis of one method at a time; readMethod overwrites the state fields, so the
 * queries answer for the most recently read method.
 */
public final class DataFlowTable implements AdditionalOpcodes {
    /**
     * The visitor supplies the class reader, whose indexes are absolute positions in the class
     * file bytes; the injector is consulted only by InstructionInfo.getLocalsCount.
     */
    private RecompilerMethodVisitor methodVisitor;
    private ClassReaderVerifier reader;
    private MethodInjector injector;
    private String methodName;
    private String methodDesc;
    /**
     * Internal name of the declaring class for instance methods, null for static ones; it also
     * replaces UNINITIALIZED_THIS once a constructor calls another constructor on its receiver.
     */
    private String thisRef;
    /**
     * Indexed by bytecode offset from the code start; only offsets the walk reached as instruction
     * starts get an entry, while operand bytes and unreached code stay null.
     */
    private InstructionInfo[] instructionInfo;
    /**
     * Mutable frame that readInstruction updates in place; readFromInstruction saves and restores
     * it around each path so a branch target does not leak its state into the fall-through.
     */
    private FrameInfo currentFrame;
    /**
     * Absolute index of the first code byte; startOpcodeIndex + offset gives the byte of any
     * instruction.
     */
    private int startOpcodeIndex;
    /**
     * Code length in bytes, so valid offsets run from 0 to endOpcodeOffset - 1 and the exception
     * table starts right after the code.
     */
    private int endOpcodeOffset;
    /**
     * Scratch characters shared by every constant-pool string read in this class.
     */
    private char[] buffer;

    /**
     * Analyses one method: builds the entry frame, walks the code from offset 0, then walks each
     * exception handler whose protected start was reached. It must run before any query, since the
     * queries index the array built here.
     */
    void readMethod(
            RecompilerMethodVisitor method,
            MethodInjector injector,
            int accessFlags,
            String methodName,
            String descriptor) {
        this.methodVisitor = method;
        this.reader = method.getClassReader();
        this.injector = injector;
        this.methodName = methodName;
        this.methodDesc = descriptor;

        thisRef = ( accessFlags & Opcodes.ACC_STATIC ) == 0 ? new String(reader.getClassName()) : null;

        // All later reads add byte offsets to this index of the method's offset 0.
        startOpcodeIndex = reader.getInstructionIndex(methodVisitor.getCurrentMethod(), 0);
        // The four bytes before the first opcode hold the Code attribute's code_length.
        endOpcodeOffset = reader.readInt(startOpcodeIndex - 4);

        // One slot per code byte, e.g. a method with 12 code bytes gets 12 slots, most of them
        // left null for operand bytes.
        instructionInfo = new InstructionInfo[ endOpcodeOffset ];

        currentFrame = new FrameInfo(reader.getPeakMaxStack(), reader.getPeakMaxLocals());
        buffer = new char[ reader.getMaxStringLength() ];

        int firstParam = 0;

        // Instance methods keep the receiver in local 0, so parameters start at local 1; in a
        // constructor the receiver stays UNINITIALIZED_THIS until an <init> call replaces it.
        if((accessFlags & Opcodes.ACC_STATIC) == 0) {
            ++firstParam;
            currentFrame.store(
                    0,
                    methodName.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : thisRef);
        }

        // Starts reading the descriptor at index 1, just past '(', storing each parameter type
        // from local firstParam on.
        currentFrame.storeDescriptor(firstParam, descriptor, 1);

        // The normal control flow is walked first, so the exception loop below can use the frames
        // recorded at each handler's range start.
        readFromInstruction(0);

        // The exception table follows the code bytes: a u2 count, then 8-byte entries of start_pc,
        // end_pc, handler_pc and catch_type.
        int exceptionIndex = startOpcodeIndex + endOpcodeOffset;
        int catchCount = reader.readUnsignedShort(exceptionIndex);

        exceptionIndex += 2;

        for(int i = 0; i < catchCount; ++i) {
            int startOffset = reader.readUnsignedShort(exceptionIndex);
            // Only the frames recorded at start_pc seed the handler; if the walk never reached
            // start_pc, the whole 8-byte entry is skipped.
            InstructionInfo info = instructionInfo[ startOffset ];

            if(info != null) {
                // Skips start_pc and end_pc to land on handler_pc.
                exceptionIndex += 4;

                int catchOffset = reader.readUnsignedShort(exceptionIndex);
                exceptionIndex += 2;

                String catchType;
                // A catch_type of 0 marks a handler for any exception, which is modelled as
                // Throwable.
                if(reader.readUnsignedShort(exceptionIndex) != 0)
                    catchType = reader.readClass(exceptionIndex, buffer);
                else
                    catchType = "java/lang/Throwable";

                FrameInfo[] frames = info.frames;

                // Frames fill the array front to back, so the first null ends the used part. Each
                // stored frame is walked from the handler with its locals kept and its stack
                // replaced by the single caught exception.
                for(FrameInfo frame : frames) {
                    if(frame == null)
                        break;
                    currentFrame = frame.copy();
                    currentFrame.stackCount = 0;
                    currentFrame.push(catchType);
                    readFromInstruction(catchOffset);
                }
                // Steps past catch_type, completing the 8-byte entry.
                exceptionIndex += 2;
            } else
                exceptionIndex += 8;
        }
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    public String getThisRef() {
        return thisRef;
    }

    /**
     * Debug dump that prints a description for each offset holding recorded frames, in offset
     * order.
     */
    void printAllInstructionInfo() {
        for(int i = 0; i < instructionInfo.length; i++) {
            InstructionInfo info = instructionInfo[ i ];

            if(info != null) {
                String line = getInstructionInfoDescription(i);
                System.out.println(line);
            }
        }
    }

    private String getInstructionInfoDescription(int opcodeOffset) {
        StringBuilder sb = new StringBuilder();
        sb.append(opcodeOffset).append("@").append(reader.getClassName());
        sb.append(".").append(methodName).append(methodDesc);

        InstructionInfo info = instructionInfo[ opcodeOffset ];
        if(info != null) {
            FrameInfo[] frames = info.frames;

            for(int i = 0; i < frames.length; ++i) {
                FrameInfo frame = frames[ i ];
                sb.append("\n  ");
                sb.append(i + 1).append("/").append(frames.length);
                sb.append(frame != null ? (Object) frame : "{null}");
            }
        } else
            sb.append("\n  0/0{invalid instruction}");

        return sb.toString();
    }

    String toString(int opcodeOffset) {
        return getInstructionInfoDescription(opcodeOffset);
    }

    /**
     * True only for offsets the walk reached as instruction starts.
     */
    public boolean hasInstructionInfo(int opcodeOffset) {
        return instructionInfo[ opcodeOffset ] != null;
    }

    /**
     * The lookups below share one pattern: with no info at the offset they report through the
     * built-in self test when it is enabled and return a neutral value (0, VOID_TYPE or null)
     * instead of throwing.
     */
    public int getLocalsCount(int opcodeOffset) {
        InstructionInfo info = instructionInfo[ opcodeOffset ];

        if(info != null)
            return info.getLocalsCount();
        else {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return 0;
        }
    }

    public int getStackCount(int opcodeOffset) {
        InstructionInfo info = instructionInfo[ opcodeOffset ];

        if(info != null)
            return info.getStackCount();
        else {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return 0;
        }
    }

    /**
     * A null result from InstructionInfo means the frames hold conflicting reference types, while
     * VOID_TYPE means no usable type.
     */
    public Type getCommonLocalsType(int opcodeOffset, int localsIndex) {
        InstructionInfo info = instructionInfo[ opcodeOffset ];

        if(info != null)
            return info.getCommonLocalsType(localsIndex);
        else {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return Type.VOID_TYPE;
        }
    }

    public Type getCommonStackType(int opcodeOffset, int stackIndex) {
        InstructionInfo info = instructionInfo[ opcodeOffset ];

        if(info != null)
            return info.getCommonStackType(stackIndex);
        else {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return Type.VOID_TYPE;
        }
    }

    /**
     * Returns null both for a missing offset and when InstructionInfo finds an unusable entry in
     * the slot.
     */
    public Type[] getCompetingLocalsTypes(int opcodeOffset, int localsIndex) {
        InstructionInfo info = instructionInfo[ opcodeOffset ];

        if(info != null)
            return info.getCompetingLocalsTypes(localsIndex);
        else {
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return null;
        }
    }

    /**
     * Walks straight-line code from opcodeOffset, letting readInstruction recurse into other
     * targets. It stops when the instruction already holds an equal frame or ends the path (length
     * 0). The entry frame is restored at the end, so the caller continues with the state it had
     * before the call.
     */
    private void readFromInstruction(int opcodeOffset) {
        FrameInfo prevFrame = currentFrame.copy();

        // readInstruction returns the step to the next instruction to walk, which for goto and the
        // switches is a jump offset; a negative step moves backwards, and a loop ends once the
        // merge finds a repeated frame.
        while(opcodeOffset < endOpcodeOffset) {
            if(mergeCurrentInstruction(opcodeOffset))
                break;
            else {
                int length = readInstruction(opcodeOffset);
                // Length 0 marks return, athrow and ret, and also a goto whose offset is 0.
                if(length == 0)
                    break;
                opcodeOffset += length;
            }
        }

        currentFrame = prevFrame;
    }

    /**
     * Returns true when the walk can stop here. The first arrival creates the InstructionInfo and
     * returns false; later arrivals return mergeFrame's result. A copy is stored so that later
     * changes to currentFrame leave recorded frames intact.
     */
    private boolean mergeCurrentInstruction(int opcodeOffset) {
        FrameInfo newFrame = currentFrame.copy();
        InstructionInfo info = instructionInfo[ opcodeOffset ];

        if(info == null) {
            instructionInfo[ opcodeOffset ] = new InstructionInfo(opcodeOffset, newFrame);
            return false;
        } else
            return info.mergeFrame(newFrame);
    }

    //
    // OPCODE HANDLERS
    //
    private int readInstruction(int opcodeOffset) {
        // Applies one opcode's effect on stack and locals to currentFrame and returns the step to
        // the next instruction. Pop counts are in slots, with a long or double taking two; that is
        // why lcmp pops 4 and lastore pops array, index and two value slots.
        int opcodeIndex = startOpcodeIndex + opcodeOffset;
        int argIndex = opcodeIndex + 1;
        int length;

        int opcode = reader.readByte(opcodeIndex);

        // read the bytecode instruction
        switch(opcode) {
            case 0: // nop
                length = 1;
                break;

            case 1: // aconst_null
                currentFrame.push(NULL);
                length = 1;
                break;

            case 2: // iconst_m1 .. iconst_5
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                currentFrame.push(INTEGER);
                length = 1;
                break;

            case 9: // lconst_0, lconst_1
            case 10:
                currentFrame.push(LONG);
                length = 1;
                break;

            case 11: // fconst_0 .. fconst_2
            case 12:
            case 13:
                currentFrame.push(FLOAT);
                length = 1;
                break;

            case 14: // dconst_0, dconst_1
            case 15:
                currentFrame.push(DOUBLE);
                length = 1;
                break;

            case 16: // bipush
                currentFrame.push(INTEGER);
                length = 2;
                break;

            case 17: // sipush
                currentFrame.push(INTEGER);
                length = 3;
                break;

            case 18: { // ldc
                // The one-byte constant index form; ldc_w and ldc2_w below read a two-byte index.
                currentFrame.pushConstant(reader.readConst(reader.readByte(argIndex), buffer));
                length = 2;
                break;
            }

            case 19: // ldc_w
            case 20: { // ldc2_w
                currentFrame.pushConstant(reader.readConst(reader.readUnsignedShort(argIndex), buffer));
                length = 3;
                break;
            }

            case 21: // iload, lload, fload, dload, aload
            case 22:
            case 23:
            case 24:
            case 25: {
                // All five typed loads share one call, so the pushed type comes from what the
                // frame holds in the local, not from the opcode.
                currentFrame.load(reader.readByte(argIndex));
                length = 2;
                break;
            }

            // Short forms: each group lists the i, l, f, d and a variants that share one local
            // index.
            case 26: // xload_0
            case 30:
            case 34:
            case 38:
            case 42:
                currentFrame.load(0);
                length = 1;
                break;

            case 27: // xload_1
            case 31:
            case 35:
            case 39:
            case 43:
                currentFrame.load(1);
                length = 1;
                break;

            case 28: // xload_2
            case 32:
            case 36:
            case 40:
            case 44:
                currentFrame.load(2);
                length = 1;
                break;

            case 29: // xload_3
            case 33:
            case 37:
            case 41:
            case 45:
                currentFrame.load(3);
                length = 1;
                break;

            case 46: { // iaload
                currentFrame.pop(2);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 47: { // laload
                currentFrame.pop(2);
                currentFrame.push(LONG);
                length = 1;
                break;
            }

            case 48: { // faload
                currentFrame.pop(2);
                currentFrame.push(FLOAT);
                length = 1;
                break;
            }

            case 49: { // daload
                currentFrame.pop(2);
                currentFrame.push(DOUBLE);
                length = 1;
                break;
            }

            case 50: { // aaload
                // Removes index and array, and the popped register is taken as the array type. A
                // String such as [Ljava/lang/String; is pushed from index 1, giving
                // Ljava/lang/String;, while a non-String value such as NULL is pushed unchanged.
                Object register = currentFrame.pop(2);

                // Push the element type of a known array type
                if(register.getClass() == String.class)
                    currentFrame.pushDescriptor((String) register, 1);
                else
                    currentFrame.push(register);

                length = 1;
                break;
            }

            case 51: // baload, caload, saload
            case 52:
            case 53: {
                currentFrame.pop(2);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 54: // istore, lstore, fstore, dstore, astore
            case 55:
            case 56:
            case 57:
            case 58:
                // As with loads, the stored type is taken from the stack top rather than from the
                // opcode.
                currentFrame.store(reader.readByte(argIndex));
                length = 2;
                break;

            case 59: // xstore_0
            case 63:
            case 67:
            case 71:
            case 75:
                currentFrame.store(0);
                length = 1;
                break;

            case 60: // xstore_1
            case 64:
            case 68:
            case 72:
            case 76:
                currentFrame.store(1);
                length = 1;
                break;

            case 61: // xstore_2
            case 65:
            case 69:
            case 73:
            case 77:
                currentFrame.store(2);
                length = 1;
                break;

            case 62: // xstore_3
            case 66:
            case 70:
            case 74:
            case 78:
                currentFrame.store(3);
                length = 1;
                break;

            // Stores of a one-slot element pop array, index and value: 3 slots.
            case 79: // iastore, fastore, aastore, bastore, castore, sastore
            case 81:
            case 83:
            case 84:
            case 85:
            case 86: {
                currentFrame.pop(3);
                length = 1;
                break;
            }

            // Long and double stores pop array, index and the two slots of the value.
            case 80: // lastore, dastore
            case 82: {
                currentFrame.pop(4);
                length = 1;
                break;
            }

            case 87: { // pop
                currentFrame.pop(1);
                length = 1;
                break;
            }

            case 88: { // pop2
                currentFrame.pop(2);
                length = 1;
                break;
            }

            case 89: { // dup
                currentFrame.push(currentFrame.peek(0));
                length = 1;
                break;
            }

            case 90: { // dup_x1
                // Inserts a copy of the top below the second slot: [a, b] becomes [b, a, b].
                Object top = currentFrame.pop(1);
                Object other1 = currentFrame.pop(1);
                currentFrame.push(top);
                currentFrame.push(other1);
                currentFrame.push(top);
                length = 1;
                break;
            }

            case 91: { // dup_x2
                // When other1 is TOP, other2 and other1 are one long or double, and pushing other2
                // brings back its second slot, so other1 is not pushed again. E.g. [L, TOP, v]
                // becomes [v, L, TOP, v], and [a, b, c] becomes [c, a, b, c].
                Object top = currentFrame.pop(1);
                Object other1 = currentFrame.pop(1);
                Object other2 = currentFrame.pop(1);

                currentFrame.push(top);
                currentFrame.push(other2);
                if(other1 != TOP)
                    currentFrame.push(other1);
                currentFrame.push(top);
                length = 1;
                break;
            }

            case 92: { // dup2
                // peek(1) is the slot below the top. For two single values [a, b] it pushes a,
                // then peek(1) is b, giving [a, b, a, b]; for a long [L, TOP] pushing L alone
                // copies both slots.
                Object top = currentFrame.peek(1);

                currentFrame.push(top);
                if(top != LONG && top != DOUBLE)
                    currentFrame.push(currentFrame.peek(1));
                length = 1;
                break;
            }

            case 93: { // dup2_x1
                // [x, a, b] becomes [a, b, x, a, b]. A TOP on top means a and b form one two-slot
                // value that pushing a already restores, so [x, L, TOP] becomes [L, TOP, x, L,
                // TOP].
                Object top = currentFrame.pop(1);
                Object other1 = currentFrame.pop(1);
                Object other2 = currentFrame.pop(1);

                currentFrame.push(other1);
                if(top != TOP)
                    currentFrame.push(top);
                currentFrame.push(other2);
                currentFrame.push(other1);
                if(top != TOP)
                    currentFrame.push(top);
                length = 1;
                break;
            }

            case 94: { // dup2_x2
                // Same scheme with four slots: [p, q, r, s] becomes [r, s, p, q, r, s]. A TOP in
                // the top or third slot marks the second half of a two-slot value that the
                // preceding push already restored.
                Object top = currentFrame.pop(1);
                Object other1 = currentFrame.pop(1);
                Object other2 = currentFrame.pop(1);
                Object other3 = currentFrame.pop(1);

                currentFrame.push(other1);
                if(top != TOP)
                    currentFrame.push(top);
                currentFrame.push(other3);
                if(other2 != TOP)
                    currentFrame.push(other2);
                currentFrame.push(other1);
                if(top != TOP)
                    currentFrame.push(top);
                length = 1;
                break;
            }

            case 95: { // swap
                Object top = currentFrame.pop(1);
                Object other1 = currentFrame.pop(1);
                currentFrame.push(top);
                currentFrame.push(other1);
                length = 1;
                break;
            }

            case 96: // int/float add, sub, mul, div, rem
            case 98:
            case 100:
            case 102:
            case 104:
            case 106:
            case 108:
            case 110:
            case 112:
            case 114:
            case 120: // shifts
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126: // iand
            case 128: // ior
            case 130: { // ixor
                // Both operands have the result type, so popping one slot leaves the other as the
                // result. The long shifts are here too; they pop only the int shift count and keep
                // the long.
                currentFrame.pop(1);
                length = 1;
                break;
            }

            case 97: // long/double add, sub, mul, div, rem
            case 99:
            case 101:
            case 103:
            case 105:
            case 107:
            case 109:
            case 111:
            case 113:
            case 115:
            case 127: // land
            case 129: // lor
            case 131: { // lxor
                // Long and double operations drop the second two-slot operand and keep the first
                // as the result.
                currentFrame.pop(2);
                length = 1;
                break;
            }

            case 116: // ineg, lneg, fneg, dneg
            case 117:
            case 118:
            case 119:
                // Negation keeps the operand and its type, so the frame is unchanged.
                length = 1;
                break;

            case 132: // iinc
                // iinc changes an int local in place; the frame needs no change.
                length = 3;
                break;

            case 133: { // i2l
                currentFrame.pop(1);
                currentFrame.push(LONG);
                length = 1;
                break;
            }

            case 134: { // i2f
                currentFrame.pop(1);
                currentFrame.push(FLOAT);
                length = 1;
                break;
            }

            case 135: { // i2d
                currentFrame.pop(1);
                currentFrame.push(DOUBLE);
                length = 1;
                break;
            }

            case 136: { // l2i
                currentFrame.pop(2);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 137: { // l2f
                currentFrame.pop(2);
                currentFrame.push(FLOAT);
                length = 1;
                break;
            }

            case 138: { // l2d
                currentFrame.pop(2);
                currentFrame.push(DOUBLE);
                length = 1;
                break;
            }

            case 139: { // f2i
                currentFrame.pop(1);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 140: { // f2l
                currentFrame.pop(1);
                currentFrame.push(LONG);
                length = 1;
                break;
            }

            case 141: { // f2d
                currentFrame.pop(1);
                currentFrame.push(DOUBLE);
                length = 1;
                break;
            }

            case 142: { // d2i
                currentFrame.pop(2);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 143: { // d2l
                currentFrame.pop(2);
                currentFrame.push(LONG);
                length = 1;
                break;
            }

            case 144: { // d2f
                currentFrame.pop(2);
                currentFrame.push(FLOAT);
                length = 1;
                break;
            }

            case 145: // i2b, i2c, i2s
            case 146:
            case 147:
                // Narrowing to byte, char or short still yields an int slot.
                length = 1;
                break;

            case 148: { // lcmp
                currentFrame.pop(4);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 149: // fcmpl, fcmpg
            case 150: {
                currentFrame.pop(2);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 151: // dcmpl, dcmpg
            case 152: {
                currentFrame.pop(4);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 153: // ifeq .. ifle
            case 154:
            case 155:
            case 156:
            case 157:
            case 158: {
                currentFrame.pop(1);
                // The branch target is walked first, with the condition already popped; on return
                // currentFrame is restored and the walk falls through. The signed 16-bit offset is
                // relative to the opcode.
                readFromInstruction(opcodeOffset + reader.readShort(argIndex));
                length = 3;
                break;
            }

            case 159: // if_icmpeq .. if_acmpne
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166: {
                currentFrame.pop(2);
                readFromInstruction(opcodeOffset + reader.readShort(argIndex));
                length = 3;
                break;
            }

            case 167: // goto
                // The jump offset becomes the step, so the loop in readFromInstruction continues
                // at the target and nothing falls through.
                length = reader.readShort(argIndex);
                break;

            case 168: { // jsr
                // The subroutine is walked with the return address on the stack; afterwards the
                // address is popped and the walk continues after the jsr.
                currentFrame.push(RETURN_ADDRESS);
                readFromInstruction(opcodeOffset + reader.readShort(argIndex));
                currentFrame.pop(1);
                length = 3;
                break;
            }

            case 169: // ret
                // ret ends the path; the code after each jsr is reached from the jsr case itself.
                length = 0;
                break;

            case 170: // tableswitch
                // Walks every table target and returns the default target as the step.
                length = readTableSwitch(opcodeOffset);
                break;

            case 171: // lookupswitch
                length = readLookupSwitch(opcodeOffset);
                break;

            case 172: // ireturn .. return
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                length = 0;
                break;

            case 178: // getstatic
            case 180: { // getfield
                // getstatic pushes the field type; getfield first pops the object reference.
                pushField(opcode == Opcodes.GETSTATIC, readMemberDescriptor(opcodeOffset));
                length = 3;
                break;
            }

            case 179: // putstatic
            case 181: { // putfield
                popField(opcode == Opcodes.PUTSTATIC, readMemberDescriptor(opcodeOffset));
                length = 3;
                break;
            }

            case 182: // invokevirtual, invokespecial, invokestatic, invokeinterface
            case 183:
            case 184:
            case 185: {
                readMethod(opcode, opcodeOffset);
                // Invoke instructions take 3 bytes, except invokeinterface, which adds a count
                // byte and a zero byte.
                length = opcode != Opcodes.INVOKEINTERFACE ? 3 : 5;
                break;
            }

            case 186: { // invokedynamic
                readInvokeDynamic(opcodeOffset);
                length = 5;
                break;
            }

            case 187: { // new
                // A NewLabel marks the uninitialized object; dup pushes the same label instance,
                // so the <init> call can find and replace every copy by identity.
                currentFrame.push(new FrameInfo.NewLabel(reader.readClass(argIndex, buffer)));
                length = 3;
                break;
            }

            case 188: { // newarray
                currentFrame.pop(1);
                // The operand is an element type code, used directly as an index into
                // NEWARRAY_TYPES.
                currentFrame.push(FrameInfo.NEWARRAY_TYPES[ reader.readByte(argIndex) ]);
                length = 2;
                break;
            }

            case 189: { // anewarray
                pushNewArray(argIndex);
                length = 3;
                break;
            }

            case 190: { // arraylength
                currentFrame.pop(1);
                currentFrame.push(INTEGER);
                length = 1;
                break;
            }

            case 191: // athrow
                length = 0;
                break;

            case 192: { // checkcast
                currentFrame.pop(1);
                // checkcast replaces the top value with the named class or array type.
                currentFrame.push(reader.readClass(argIndex, buffer));
                length = 3;
                break;
            }

            case 193: { // instanceof
                currentFrame.pop(1);
                currentFrame.push(INTEGER);
                length = 3;
                break;
            }

            case 194: // monitorenter, monitorexit
            case 195: {
                currentFrame.pop(1);
                length = 1;
                break;
            }

            case 196: // wide
                // wide modifies the next instruction; readWide returns the full length including
                // the prefix.
                length = readWide(opcodeOffset);
                break;

            case 197: { // multianewarray
                pushMultiNewArray(argIndex);
                length = 4;
                break;
            }

            case 198: // ifnull, ifnonnull
            case 199: {
                currentFrame.pop(1);
                readFromInstruction(opcodeOffset + reader.readShort(argIndex));
                length = 3;
                break;
            }

            case 200: // goto_w
                // Same as goto, but with a 32-bit offset.
                length = reader.readInt(argIndex);
                break;

            case 201: { // jsr_w
                currentFrame.push(RETURN_ADDRESS);
                readFromInstruction(opcodeOffset + reader.readInt(argIndex));
                currentFrame.pop(1);
                length = 5;
                break;
            }

            default:
                // Any other byte here is not an instruction start the walk understands, so the
                // analysis fails.
                throw RecompilerError.invalidState("opcode:" + opcode);
        }
        return length;
    }

    /**
     * The constant is an InvokeDynamic entry whose bytes at +2 hold the name-and-type index, with
     * the descriptor 2 bytes into that entry. getArgumentsAndReturnSizes counts one implicit
     * receiver slot, which is subtracted. E.g. (IJ)V gives argument size 1+1+2 = 4, encoded 4<<2|0
     * = 16; 16>>2 = 4, minus 1 pops 3 slots, and the return type is pushed from just after ')'.
     */
    private void readInvokeDynamic(int opcodeOffset) {
        int argIndex = startOpcodeIndex + opcodeOffset + 1;
        int cpIndex = reader.getItem(reader.readUnsignedShort(argIndex));
        int nameAndTypeIndex = reader.getItem(reader.readUnsignedShort(cpIndex + 2));
        String desc = reader.readUTF8(nameAndTypeIndex + 2, buffer);

        int popSize = ( Type.getArgumentsAndReturnSizes(desc) >> 2 ) - 1;

        currentFrame.pop(popSize);
        currentFrame.pushDescriptor(desc, desc.lastIndexOf(')') + 1);
    }

    /**
     * Only loads, stores, iinc and ret may follow wide, each with a two-byte local index instead
     * of one. Lengths include the prefix: 4 for loads and stores, and 6 for iinc with its two-byte
     * constant.
     */
    private int readWide(int opcodeOffset) {
        int opcodeIndex = startOpcodeIndex + opcodeOffset;
        // the modified opcode follows the wide prefix, its index follows the opcode
        int argIndex = opcodeIndex + 2;

        int opcode = reader.readByte(opcodeIndex + 1);

        int length;

        switch(opcode) {
            case 21: // iload, lload, fload, dload, aload
            case 22:
            case 23:
            case 24:
            case 25: {
                currentFrame.load(reader.readUnsignedShort(argIndex));
                length = 4;
                break;
            }

            case 54: // istore, lstore, fstore, dstore, astore
            case 55:
            case 56:
            case 57:
            case 58: {
                currentFrame.store(reader.readUnsignedShort(argIndex));
                length = 4;
                break;
            }

            case 132: // iinc
                length = 6;
                break;

            case 169: // ret
                // A wide ret ends the path, like a plain ret.
                length = 0;
                break;

            default:
                throw RecompilerError.invalidState("opcode:" + opcode);
        }
        return length;
    }

    /**
     * Operands start at the next offset that is a multiple of 4 from the code start, which is why
     * padding uses opcodeOffset and not the file index; e.g. an opcode at offset 5 gives 5+4-1 =
     * 8. Then come default, low and high, followed by high-low+1 jump offsets, so low 1 and high 3
     * give 3 targets.
     */
    private int readTableSwitch(int opcodeOffset) {
        int opcodeIndex = startOpcodeIndex + opcodeOffset;

        // The int key is popped before any target is walked, so each target sees the same frame.
        currentFrame.pop(1);

        int argOffset = opcodeOffset + 4 - ( opcodeOffset & 0x3 );
        int argIndex = opcodeIndex + ( argOffset - opcodeOffset );
        int defaultOffset = reader.readInt(argIndex);
        int minVal = reader.readInt(argIndex + 4);
        int maxVal = reader.readInt(argIndex + 8);
        int jumpCount = maxVal - minVal + 1;

        argIndex += 12;

        // The default is returned rather than walked here, so readFromInstruction continues there.
        for(int i = 0; i < jumpCount; ++i) {
            int offset = reader.readInt(argIndex);

            readFromInstruction(opcodeOffset + offset);
            argIndex += 4;
        }

        return defaultOffset;
    }

    /**
     * Same padding as tableswitch; after default and npairs come npairs pairs of match and offset,
     * 8 bytes each, and only the offset at +4 is used.
     */
    private int readLookupSwitch(int opcodeOffset) {
        int opcodeIndex = startOpcodeIndex + opcodeOffset;

        currentFrame.pop(1);

        int argOffset = opcodeOffset + 4 - ( opcodeOffset & 0x3 );
        int argIndex = opcodeIndex + ( argOffset - opcodeOffset );
        int defaultOffset = reader.readInt(argIndex);
        int npairs = reader.readInt(argIndex + 4);

        argIndex += 8;

        for(int i = 0; i < npairs; ++i) {
            int offset = reader.readInt(argIndex + 4);

            readFromInstruction(opcodeOffset + offset);
            argIndex += 8;
        }

        return defaultOffset;
    }

    /**
     * The operands are a two-byte class index and then a dimensions byte; that many int counts are
     * popped, and the named array type, already a descriptor, is pushed.
     */
    private void pushMultiNewArray(int argIndex) {
        int stackItems = reader.readByte(argIndex + 2);

        currentFrame.pop(stackItems);

        String type = reader.readClass(argIndex, buffer);
        currentFrame.push(type);
    }

    private void pushNewArray(int argIndex) {
        currentFrame.pop(1);

        String type = reader.readClass(argIndex, buffer);
        type = type.charAt(0) != '[' ? "[L" + type + ";" : "[" + type;

        currentFrame.push(type);
    }

    /**
     * Pops the call's arguments and receiver, pushes the return type, and for a constructor call
     * marks the receiver as initialized. The argument size includes one receiver slot, which is
     * removed for invokestatic; e.g. (JI)V on invokevirtual pops 1+2+1 = 4 slots.
     */
    private void readMethod(int opcode, int opcodeOffset) {
        String name = readMemberName(opcodeOffset);
        String desc = readMemberDescriptor(opcodeOffset);

        int popSize = Type.getArgumentsAndReturnSizes(desc) >> 2;

        if(opcode == Opcodes.INVOKESTATIC)
            --popSize;
        else if(opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
            // The receiver sits just below the arguments, popSize - 1 slots from the top. E.g. new
            // Foo; dup; invokespecial <init>()V leaves [N, N] with popSize 1, so peek(0) is N;
            // both copies become Foo, one is popped, and [Foo] remains.
            Object thisLabel = currentFrame.peek(popSize - 1);
            String newType;

            if(thisLabel == Opcodes.UNINITIALIZED_THIS)
                newType = thisRef;
            else if(thisLabel instanceof FrameInfo.NewLabel)
                newType = ( (FrameInfo.NewLabel) thisLabel ).type;
            else
                newType = readMemberClass(opcodeOffset);

            // Identity comparison finds every copy of this exact label across the whole stack and
            // locals arrays, not only up to the current counts.
            for(int i = 0; i < currentFrame.stack.length; ++i)
                if(thisLabel == currentFrame.stack[ i ])
                    currentFrame.stack[ i ] = newType;

            for(int i = 0; i < currentFrame.locals.length; ++i)
                if(thisLabel == currentFrame.locals[ i ])
                    currentFrame.locals[ i ] = newType;
        }

        currentFrame.pop(popSize);
        currentFrame.pushDescriptor(desc, desc.lastIndexOf(')') + 1);
    }

    private void pushField(boolean isStatic, String desc) {
        if(!isStatic)
            currentFrame.pop(1);
        currentFrame.pushDescriptor(desc, 0);
    }

    /**
     * Pops the value first (two slots for long or double), then the object reference for putfield,
     * matching the order of value above reference.
     */
    private void popField(boolean isStatic, String desc) {
        char firstChar = desc.charAt(0);

        currentFrame.pop(firstChar == 'J' || firstChar == 'D' ? 2 : 1);

        if(!isStatic)
            currentFrame.pop(1);
    }

    /**
     * The member reference entry starts with its class index, which readClass resolves.
     */
    public String readMemberClass(int opcodeOffset) {
        int argIndex = startOpcodeIndex + opcodeOffset + 1;
        int memberRefIndex = reader.getItem(reader.readUnsignedShort(argIndex));

        return reader.readClass(memberRefIndex, buffer);
    }

    /**
     * The name is the first u2 of the name-and-type entry; readMemberDescriptor reads the second.
     */
    public String readMemberName(int opcodeOffset) {
        int argIndex = startOpcodeIndex + opcodeOffset + 1;
        int memberRefIndex = reader.getItem(reader.readUnsignedShort(argIndex));
        int nameAndTypeIndex = reader.getItem(reader.readUnsignedShort(memberRefIndex + 2));

        return reader.readUTF8(nameAndTypeIndex, buffer);
    }

    public String readMemberDescriptor(int opcodeOffset) {
        int argIndex = startOpcodeIndex + opcodeOffset + 1;
        int memberRefIndex = reader.getItem(reader.readUnsignedShort(argIndex));
        int nameAndTypeIndex = reader.getItem(reader.readUnsignedShort(memberRefIndex + 2));

        return reader.readUTF8(nameAndTypeIndex + 2, buffer);
    }

    /**
     * Result of comparing one slot of a stored frame with an arriving one: KEEP for equivalent,
     * REPLACE when a stored NULL should take the arriving reference type, DIFFERENT when the slot
     * separates the two frames.
     */
    enum MergeInfo {
        KEEP, REPLACE, DIFFERENT
    }

    /**
     * Collects the distinct frames that reach one instruction. Stored frames sit at the front of
     * frames with nulls after them, and the array grows by FRAME_INFO_INCREMENT when it is full.
     */
    private final class InstructionInfo {
        private static final int FRAME_INFO_INCREMENT = 8;

        final int opcodeOffset;

        FrameInfo[] frames;
        int minLocalsCount;        // The possibly minimum number of locals (tail of locals may be erased / undefined)
        final int minStackCount;    // The expected and actual stack size. It has to be fixed

        /**
         * Counts every arrival, including those that matched a stored frame.
         */
        int mergedFrames; // Number of frames merged into this instruction

        private InstructionInfo(int opcodeOffset, FrameInfo seedFrame) {
            this.opcodeOffset = opcodeOffset;
            this.frames = new FrameInfo[ FRAME_INFO_INCREMENT ];
            this.frames[ 0 ] = seedFrame;
            this.minLocalsCount = seedFrame.localsCount;
            this.minStackCount = seedFrame.stackCount;
            this.mergedFrames = 1;
        }

        /**
         * Returns a copy without trailing nulls, or the array itself when every slot is used.
         */
        public FrameInfo[] getFrameInfo() {
            FrameInfo[] infos = frames;
            int keep = 0;

            for(; keep < infos.length; ++keep)
                if(infos[ keep ] == null)
                    break;

            return keep < infos.length ? Arrays.copyOf(infos, keep) : infos;
        }

        /**
         * Returns true when newFrame matches a stored frame on every compared local and stack
         * slot, meaning the walk has already seen this state. Otherwise newFrame is appended and
         * false returned so the walk goes on. A differing stack height throws.
         */
        public boolean mergeFrame(FrameInfo newFrame) {
            ++mergedFrames;

            if(newFrame.localsCount < minLocalsCount)
                minLocalsCount = newFrame.localsCount;
            if(newFrame.stackCount != minStackCount)
                throw RecompilerError.invalidState();

            FrameInfo[] infos = frames;

            for(int i = 0; i < infos.length; ++i) {
                FrameInfo prevFrame = infos[ i ];

                // Add as new item
                if(prevFrame == null) {
                    infos[ i ] = newFrame;
                    return false;
                }

                // mergeStack runs only if mergeLocals matched. A REPLACE writes the arriving
                // reference into the stored frame but counts as a mismatch, so unless another
                // stored frame matches, newFrame is still appended and walked.
                if(mergeLocals(prevFrame, newFrame) && mergeStack(prevFrame, newFrame))
                    return true;
            }

            // Increase frame buffer
            frames = Arrays.copyOf(infos, infos.length + FRAME_INFO_INCREMENT);
            // After growing, the first new slot takes newFrame; a full 8-slot array becomes 16
            // with newFrame at index 8.
            frames[ infos.length ] = newFrame;
            return false;
        }

        private boolean mergeStack(FrameInfo prevFrame, FrameInfo newFrame) {
            boolean equals = true;

            // Only the fixed stack height is compared; slots above it are ignored.
            for(int s = 0; s < minStackCount; ++s) {
                Object prevValue = prevFrame.stack[ s ];
                Object newValue = newFrame.stack[ s ];
                MergeInfo merge = mergeValues(prevValue, newValue);

                if(merge == MergeInfo.DIFFERENT)
                    equals = false;
                else if(merge == MergeInfo.REPLACE) {
                    prevFrame.stack[ s ] = newValue;
                    equals = false;
                }
            }
            return equals;
        }

        private boolean mergeLocals(FrameInfo prevFrame, FrameInfo newFrame) {
            boolean equals = true;

            // Locals beyond the smallest count seen are ignored, since arrivals with fewer locals
            // do not define them.
            for(int l = 0; l < minLocalsCount; ++l) {
                Object prevValue = prevFrame.locals[ l ];
                Object newValue = newFrame.locals[ l ];
                MergeInfo merge = mergeValues(prevValue, newValue);

                if(merge == MergeInfo.DIFFERENT)
                    equals = false;
                else if(merge == MergeInfo.REPLACE) {
                    prevFrame.locals[ l ] = newValue;
                    equals = false;
                }
            }
            return equals;
        }

        /**
         * Values are compared through toSaveableType, so values that map to VOID_TYPE, such as
         * TOP, UNINITIALIZED_THIS or a NewLabel, count as equal. A stored NULL yields to an
         * arriving reference, and an arriving NULL keeps the stored type. Two different reference
         * types, or any primitive mismatch, are DIFFERENT.
         */
        private MergeInfo mergeValues(Object prevValue, Object newValue) {
            if(ObjectsUtils.equals(prevValue, newValue))
                return MergeInfo.KEEP;

            Type prevType = toSaveableType(prevValue);
            Type newType = toSaveableType(newValue);

            if(ObjectsUtils.equals(prevType, newType))
                return MergeInfo.KEEP;

            if(isReferenceType(prevType) && isReferenceType(newType)) {
                // A null reference gives way to the other reference type
                if(prevType == null)
                    return MergeInfo.REPLACE;
                else if(newType == null || prevType.equals(newType))
                    return MergeInfo.KEEP;
            }

            return MergeInfo.DIFFERENT;
        }

        /**
         * Treats null, which is how NULL is mapped, and any sort from ARRAY upward as a reference.
         */
        private boolean isReferenceType(Type type) {
            if(type == null || type.getSort() >= Type.ARRAY)
                return true;
            else
                return false;
        }

        /**
         * While the injector is positioned at this instruction and the method has a StackMapTable,
         * the count is capped at the injector's next free local; otherwise it is the smallest
         * locals count among arriving frames.
         */
        public int getLocalsCount() {
            int count = minLocalsCount;

            if(injector.getCurrentInstruction() == opcodeOffset && injector.hasStackMapTableAttribute())
                count = Math.min(count, injector.getNextFreeLocal());

            return count;
        }

        /**
         * Every stored frame has the same stack height, so the first frame's count stands for all.
         */
        public int getStackCount() {
            if(frames != null) {
                FrameInfo frame = frames[ 0 ];

                if(frame != null)
                    return frame.stackCount;
            }

            return 0;
        }

        /**
         * Folds the slot across stored frames: an unusable entry gives VOID_TYPE, NULL gives way
         * to a reference type, equal types stay, two different reference types give null and other
         * mismatches give VOID_TYPE. E.g. java/lang/String and NULL give String, String and
         * java/lang/Integer give null, and all NULL gives VOID_TYPE.
         */
        public Type getCommonLocalsType(int localsIndex) {
            if(localsIndex >= 0 && localsIndex < getLocalsCount()) {
                Type nextType;
                Type lastType = null;

                for(FrameInfo frame : frames) {
                    if(frame == null) // end of used array components
                        break;

                    nextType = toSaveableType(frame.locals[ localsIndex ]);
                    if(nextType == Type.VOID_TYPE)
                        return Type.VOID_TYPE;
                    if(lastType != null) {
                        nextType = toCommonType(lastType, nextType);
                        if(nextType == null || nextType == Type.VOID_TYPE)
                            return nextType;
                    }

                    lastType = nextType;
                }

                return lastType != null ? lastType : Type.VOID_TYPE;
            } else {
                BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
                return Type.VOID_TYPE;
            }
        }

        /**
         * Maps a frame entry to an ASM Type: class and array names go through getObjectType, the
         * primitive markers become their types, NULL becomes null and unusable entries VOID_TYPE;
         * anything else fails the self test when enabled.
         */
        private Type toSaveableType(Object frameType) {
            if(isInaccessibleType(frameType))
                return Type.VOID_TYPE;
            if(frameType instanceof String)
                return Type.getObjectType((String) frameType);
            if(frameType == Opcodes.INTEGER)
                return Type.INT_TYPE;
            if(frameType == Opcodes.FLOAT)
                return Type.FLOAT_TYPE;
            if(frameType == Opcodes.DOUBLE)
                return Type.DOUBLE_TYPE;
            if(frameType == Opcodes.LONG)
                return Type.LONG_TYPE;
            if(frameType == Opcodes.NULL)
                return null;
            BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");
            return Type.VOID_TYPE;
        }

        /**
         * Entries with no storable type: empty slots, TOP, uninitialized objects and subroutine
         * return addresses.
         */
        private boolean isInaccessibleType(Object type) {
            return type == null || type == Opcodes.TOP || type == Opcodes.UNINITIALIZED_THIS || type == RETURN_ADDRESS ||
                    type instanceof FrameInfo.NewLabel;
        }

        /**
         * Stack counterpart of getCommonLocalsType, with the same folding and results.
         */
        public Type getCommonStackType(int stackIndex) {
            if(stackIndex >= 0 && stackIndex < getStackCount()) {
                Type nextType;
                Type lastType = null;

                for(FrameInfo frame : frames) {
                    if(frame == null) // end of used array components
                        break;

                    nextType = toSaveableType(frame.stack[ stackIndex ]);
                    if(nextType == Type.VOID_TYPE)
                        return Type.VOID_TYPE;

                    if(lastType != null) {
                        nextType = toCommonType(lastType, nextType);
                        if(nextType == null || nextType == Type.VOID_TYPE)
                            return nextType;
                    }

                    lastType = nextType;
                }

                return lastType != null ? lastType : Type.VOID_TYPE;
            } else {
                BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
                return Type.VOID_TYPE;
            }
        }

        /**
         * Callers only call this once a non-null type is stored, so a null lastType means the fold
         * broke its own order.
         */
        private Type toCommonType(Type lastType, Type nextType) {
            if(lastType == null)
                throw RecompilerError.invalidState("lastType cannot be null");
            else if(nextType == null)
                return lastType;
            else if(lastType.equals(nextType))
                return nextType;
            else {
                boolean lastIsReference = lastType.getSort() >= Type.ARRAY;
                boolean nextIsReference = nextType.getSort() >= Type.ARRAY;

                if(lastIsReference && nextIsReference)
                    return null;
                else
                    return Type.VOID_TYPE;
            }
        }

        /**
         * Distinct types in the slot across stored frames, in first-seen order; null for NULL and
         * VOID_TYPE for unusable entries are kept as entries.
         */
        public Type[] getCompetingStackTypes(int stackIndex) {
            if(stackIndex >= 0 && stackIndex < getStackCount()) {
                ArrayList<Type> types = new ArrayList<Type>();

                for(FrameInfo frame : frames) {
                    if(frame == null) // end of used array components
                        break;

                    Type nextType = toSaveableType(frame.stack[ stackIndex ]);
                    if(!types.contains(nextType))
                        types.add(nextType);
                }

                return types.toArray(new Type[ 0 ]);
            } else {
                BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
                return null;
            }
        }

        /**
         * Unlike the stack variant, NULL entries are left out and any unusable entry makes the
         * whole result null.
         */
        public Type[] getCompetingLocalsTypes(int localsIndex) {
            if(localsIndex >= 0 && localsIndex < getLocalsCount()) {
                ArrayList<Type> types = new ArrayList<Type>();

                for(FrameInfo frame : frames) {
                    if(frame == null) // end of used array components
                        break;

                    Type nextType = toSaveableType(frame.locals[ localsIndex ]);
                    if(nextType == Type.VOID_TYPE)
                        return null;
                    else if(nextType != null && !types.contains(nextType))
                        types.add(nextType);
                }

                return types.toArray(new Type[ 0 ]);
            } else {
                BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
                return null;
            }
        }
    }
}
