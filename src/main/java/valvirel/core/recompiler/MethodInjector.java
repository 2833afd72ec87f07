/*
 * Passes a method's instructions through to an ASM method writer while, for class files that carry
 * stack map frames, keeping its own model of the verifier's locals and operand stack. visitMethod
 * must be called first for each method: it resets the per-method counters and seeds the locals
 * from 'this' and the argument descriptor. After that, each visited frame reloads the model and
 * each instruction updates it before being forwarded. Injected code reserves extra locals (fixed
 * ones before the first instruction, reusable temp ones at any time) and extra stack, which are
 * folded into emitted frames and into visitMaxs. saveFrame snapshots the model and visitSavedFrame
 * re-emits it at a label, and any failure while modelling turns frame computation off for the rest
 * of the method.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.recompiler.asm.AdditionalOpcodes;

/**
 * Method visitor that tracks the stack map frame types of a method while new
 * code is injected into it, and accounts for the extra local variables and
 * stack slots allocated by the injected code.
 */
public final
class MethodInjector extends MethodVisitor implements AdditionalOpcodes
{
	void visitClassEnd() {}

	/**
	 * Sentinel frame type; visitSavedFrame rejects a saved frame that carries it.
	 */
	private static final short UNDEFINED= Short.MIN_VALUE;
	private static final Object[] EMPTY_ARRAY= new Object[0];
	/**
	 * Extra slots added whenever nextLocals or nextStack must grow, so a series of small
	 * allocations does not copy the array every time.
	 */
	private static final int SLOT_GROWTH_INCREMENT= 8;
	
	private final RecompilerClassVisitor classVisitor;
	private final boolean preferRetransform;
	private final String className;
	private final boolean stripStackMapFramesFromJava6;

	/**
	 * Set per method by visitMethod and cleared by computeStackMapFramesError, so it can turn
	 * false partway through a method and stay false until the next visitMethod.
	 */
	private boolean computeStackMapFrames;

	/**
	 * Limits declared by the original bytecode, held as char to match the unsigned 16-bit class
	 * file fields; injected extra slots are tracked separately and added in getMaxStack and
	 * getMaxLocals.
	 */
	private char maxStack, maxLocals;

	/**
	 * Integer.MIN_VALUE until nextInstruction reports the first offset; allocFixedVariables is
	 * allowed only while it is still negative.
	 */
	private int currentOpcodeOffset;

	private short lastType;

	/**
	 * Expanded model of the locals: a long or double takes two entries with TOP in the second, and
	 * null marks a slot with no known type. nextFreeLocal is one past the highest slot in use.
	 */
	private char nextFreeLocal;
	private Object[] nextLocals;
	/**
	 * Operand stack model in the same expanded layout; nextFreeStack is the current depth counted
	 * in slots.
	 */
	private char nextFreeStack;
	private Object[] nextStack;

	private char nextTempVariable;
	/**
	 * Zero while no fixed variables exist, otherwise one past the last fixed slot, so fixed
	 * variables pile up from maxLocals and temp variables start after them.
	 */
	private char nextFixedVariable;
	private char tempVariableRange;	// range of temp vars from nextTempVariable
	private char tempStackRange;	// range of temp stack from maxStack

	/**
	 * Created lazily by saveFrame() and reused by each later call.
	 */
	private Frame defaultSavedFrame;

	private String methodName, methodDesc;

	/**
	 * Pre-sizes the models from the class reader's peak stack and locals so most methods need no
	 * new arrays; visitMethod grows them when a method needs more.
	 */
	MethodInjector(RecompilerClassVisitor recompilerClassVisitor, boolean preferRetransform,
				   boolean stripStackMapFramesFromJava6)
	{
		super(Opcodes.ASM9);
		this.classVisitor= recompilerClassVisitor;
		this.preferRetransform= preferRetransform;
		this.className= recompilerClassVisitor.getClassName();
		this.stripStackMapFramesFromJava6= stripStackMapFramesFromJava6;
		int stackSize= recompilerClassVisitor.getClassReader().getPeakMaxStack();
		this.nextStack= (stackSize > 0) ? new Object[stackSize] : EMPTY_ARRAY;
		int localsSize= recompilerClassVisitor.getClassReader().getPeakMaxLocals();
		this.nextLocals= (localsSize > 0) ? new Object[localsSize] : EMPTY_ARRAY;
	}

	/**
	 * @return number of local variable slots in use, including args
	 */
	public
	int getNextFreeLocal()
	{
		return nextFreeLocal;
	}

	/**
	 * The injector is reused across methods, so every per-method counter is reset here. Example: a
	 * non-constructor instance method "(IJ)V" stores the class name at 0, INTEGER at 1, LONG and
	 * TOP at 2 and 3, giving nextFreeLocal 4.
	 */
	void visitMethod(MethodVisitor delegateVisitor, int methodAccess, String methodName, String methodDesc,
					 int nBytecodeMaxStack, int nBytecodeMaxLocals)
	{
		this.mv= delegateVisitor;
		this.methodName= methodName;
		this.methodDesc= methodDesc;
		nextTempVariable= nextFixedVariable= 0;
		tempVariableRange= tempStackRange= 0;
		this.maxStack= (char)nBytecodeMaxStack;
		this.maxLocals= (char)nBytecodeMaxLocals;
		currentOpcodeOffset= Integer.MIN_VALUE;
		computeStackMapFrames= computeStackMapFrames(methodName, methodDesc);

		if(computeStackMapFrames) {
			this.lastType= UNDEFINED;
			this.nextFreeStack= 0;
			if(this.nextStack.length < nBytecodeMaxStack) {
				this.nextStack= new Object[nBytecodeMaxStack];
			}
			if(this.nextLocals.length < nBytecodeMaxLocals) {
				this.nextLocals= new Object[nBytecodeMaxLocals];
			}
			int localVariableIdx= 0;
			
			// add 'this' Object to local variables
			if((methodAccess & Opcodes.ACC_STATIC) == 0) {
				++localVariableIdx;
				// In a constructor 'this' stays UNINITIALIZED_THIS until the invokespecial of an
				// <init>, where computeMethodInsn replaces it with the constructed type.
				store(0, methodName.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : this.className);
			}
	
			// add argument types to local variables
			this.nextFreeLocal= (char)storeDescriptor(localVariableIdx, methodDesc, 1);
			// Clears types left from a previous method in the slots between the arguments and
			// maxLocals.
			Arrays.fill(this.nextLocals, this.nextFreeLocal, nBytecodeMaxLocals, null);
		}
	}

	/**
	 * The first call moves the offset from Integer.MIN_VALUE to a non-negative value, which closes
	 * the window for allocFixedVariables.
	 */
	void nextInstruction(int nMethodIndex, int nOffset, int lastOffset)
	{
		// offsets must be non-negative and must not go backwards
		if(nOffset < 0 || nOffset < currentOpcodeOffset) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
		}
		currentOpcodeOffset= nOffset;
	}

	/**
	 * @return offset of the current instruction
	 */
	public
	int getCurrentInstruction()
	{
		return currentOpcodeOffset;
	}

	/**
	 * The result also gates visitFrame, so frames from the original method reach the writer only
	 * while this has returned true and no later error has cleared it.
	 */
	private
	boolean computeStackMapFrames(String methodName, String methodDesc)
	{
	    int classMajorVersion= this.classVisitor.getClassReader().getMajorVersion();

	    // no stackMapFrames in Java classfile versions <= 49
	    if(classMajorVersion <= 49) {
	      return false;
	    }
	    // excluding stackMapFrames in redefinitions
		if(this.classVisitor.isAlreadyLoaded() && preferRetransform) {
			return false;
		}
	    // stackMapFrames are optional in Java 6
	    if(classMajorVersion == 50) {
	      return !this.stripStackMapFramesFromJava6 && 
	             this.classVisitor.getClassFileInfo().hasStackMapTableAttribute(methodName, methodDesc);
	    }
	    return true;
	}
	
	/**
	 * Provides access to the ASM generator.
	 */
	public
	MethodVisitor getMethodWriter()
	{
		return this.mv;
	}

	@Override
	public
	void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack)
	{
		// Frames reach the delegate only while frames are modelled; otherwise the visited frame is
		// dropped.
		if(this.computeStackMapFrames) {
			lastType= (short)type;
			this.nextFreeStack= (char)readFrame(stack, this.nextStack, nStack);
			// The frame lists each long or double once and readFrame expands it, so the returned
			// count can exceed nLocal.
			int nVisitedLocalsCount= readFrame(local, this.nextLocals, nLocal);
			if(nVisitedLocalsCount > maxLocals) {
				throw this.classVisitor.getClassReader().verifyError("Arguments can't fit into locals in class file "+this.className);
			}
			// Only slots up to maxLocals are cleared; slots above it keep the types of injected
			// fixed variables across frames.
			Arrays.fill(this.nextLocals, nVisitedLocalsCount, this.maxLocals, null);

			// Fixed variables lie past the original locals, so the frame is rewritten to include
			// them, with untyped gaps written as TOP. Example: maxLocals 3, frame locals [Foo,
			// INTEGER], a fixed String at 3 and nextFixedVariable 4 give [Foo, INTEGER, TOP,
			// "java/lang/String"] with nLocal 4.
			if(this.nextFixedVariable > 0) {
				local= new Object[this.nextLocals.length];
				nLocal= writeFrame(this.nextLocals, local, this.nextFixedVariable);
				nVisitedLocalsCount= this.nextFixedVariable;
			}
			this.nextFreeLocal= (char)nVisitedLocalsCount;
			super.visitFrame(type, nLocal, local, nStack, stack);
		}
	}

	/**
	 * Loads a frame built by this class into both the model and the output, where visitFrame
	 * instead takes frames from the original method.
	 */
	private
	void injectFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack)
	{
		if(this.computeStackMapFrames) {
			lastType= (short)type;
			nextFreeLocal= (char)readFrame(local, this.nextLocals, nLocal);
			this.nextFreeStack= (char)readFrame(stack, this.nextStack, nStack);
			super.visitFrame(type, nLocal, local, nStack, stack);
			// super.visitInsn bypasses computeInsn, so this NOP leaves the model unchanged.
			super.visitInsn(NOP); // simulate the next instruction
		}
	}
	
	/**
	 * Visits the label and injects the default saved frame at it. Appends new
	 * code to the method.
	 * 
	 * @see {@link MethodInjector#saveFrame()}
	 */
	public
	void visitSavedFrame(Label frame)
	{
		// Requires an earlier call to saveFrame().
		if(this.defaultSavedFrame == null) {
			throw RecompilerError.invalidState();
		}
		visitSavedFrame(this.defaultSavedFrame, frame);
	}
	
	/**
	 * Visits the label and injects the given saved frame at it. Appends new
	 * code to the method.
	 * 
	 * @see {@link MethodInjector#saveFrame(Frame)}
	 */
	public
	void visitSavedFrame(Frame saveFrame, Label label)
	{
		// The label is emitted even when frames are not modelled, so jumps to it still resolve.
		super.visitLabel(label);
		if(this.computeStackMapFrames) {
			if(saveFrame == null || saveFrame.type == UNDEFINED) {
				throw RecompilerError.invalidState();
			}
			injectFrame(saveFrame.type,
						saveFrame.localsCount, saveFrame.locals,
						saveFrame.stackCount, saveFrame.stack);
		}
	}
	
	/**
	 * Expands a frame list into the model layout. Example: [INTEGER, LONG, TOP] with count 3 gives
	 * [INTEGER, LONG, TOP, null] and returns 4, since LONG gains a TOP partner and the listed TOP
	 * becomes null.
	 */
	private static
	int readFrame(Object[] frameElements, Object[] target, int nLocal)
	{
		int nOffset= 0;
		for(int i= 0; i < nLocal; ++i) {
			Object elementType= frameElements[i];
			if(elementType == TOP) {
				elementType= null;
			}
			target[nOffset++]= elementType;
			if(elementType == LONG || elementType == DOUBLE) {
				target[nOffset++]= TOP;
			}
		}
		return nOffset;
	}
	
	/**
	 * Compresses the model layout back into a frame list and returns its length. Example:
	 * [INTEGER, LONG, TOP, null] with count 4 gives [INTEGER, LONG, TOP]; in [LONG, INTEGER] the
	 * long has lost its upper half, so the LONG already written is replaced with TOP, giving [TOP,
	 * INTEGER].
	 */
	private static
	int writeFrame(Object[] frameElements, Object[] target, int nCount)
	{
		Object previousElementType= null;
		int nOffset= 0;
		for(int i= 0; i < nCount; ++i) {
			Object elementType= frameElements[i];
			if(previousElementType == LONG || previousElementType == DOUBLE) {
				if(elementType == TOP) {
					previousElementType= elementType;
					continue;
				}
				writeType(target, nOffset-1, TOP);
			}
			writeType(target, nOffset++, (elementType != null) ? elementType : TOP);
			previousElementType= elementType;
		}
		return nOffset;
	}

	// guard against null target arrays
	private static
	void writeType(Object[] target, int nOffset, Object nextFrameElement) {
		if(target != null) {
			target[nOffset]= nextFrameElement;
		}
	}
	
	/**
	 * Creates additional temporary variables to the default maxLocals encoded in the method.
	 * 
	 * @return local variable offset for allocated TempVariable
	 * @see {@link MethodInjector#getMaxLocals()}
	 */
	public
	int allocTempVariables(int numberOfLocals)
	{
		int nextVariableIndex= nextFixedVariable;
		if(nextVariableIndex == 0) {
			nextVariableIndex= maxLocals;
		}
		checkAllocVariableRange(nextVariableIndex, numberOfLocals);
		nextTempVariable= (char)nextVariableIndex;
		tempVariableRange= (char)Math.max(numberOfLocals, tempVariableRange);
		return nextVariableIndex;
	}
	
	/**
	 * Creates additional variables to the default maxLocals encoded in the method.
	 * 
	 * @return local variable offset for allocated FixedVariable
	 * @see {@link MethodInjector#getMaxLocals()}
	 */
	int allocFixedVariables(int numberOfLocals)
	{
		if(currentOpcodeOffset >= 0) {
			throw RecompilerError.invalidState();
		}
		int nextVariableIndex= nextFixedVariable;
		if(nextVariableIndex == 0) {
			nextVariableIndex= maxLocals;
		}
		nextFixedVariable= checkAllocVariableRange(nextVariableIndex, numberOfLocals);
		return nextVariableIndex;
	}

	private
	char checkAllocVariableRange(int variable, int numberOfLocals)
	{
		// 0xffff is the largest count a class file's 16-bit max_locals can hold.
		int totalSize= (variable + numberOfLocals);
		if(totalSize > 0xffff) {
			throw RecompilerError.invalidState();
		}
		// clear the allocated slots and everything after them
		if(this.computeStackMapFrames) {
			if(totalSize > nextLocals.length) {
				// pad a little to avoid excessive copying
				nextLocals= Arrays.copyOf(nextLocals, totalSize + SLOT_GROWTH_INCREMENT);
			}
			// Clears every slot from the new base to the end of the array, so stale types from
			// earlier methods or earlier temp use do not appear in frames.
			Arrays.fill(nextLocals, variable, nextLocals.length, null);
		}
		return (char)totalSize;
	}
	
	/**
	 * Creates addition stack slots to the default maxStack encoded in the method.
	 * 
	 * @see {@link MethodInjector#getMaxStack()}
	 */
	public
	void allocTempStack(int tempStack)
	{
		if(tempStack <= this.tempStackRange) {
			return;
		}
		int stackRange= this.maxStack+tempStack;
		if(stackRange > 0xffff) {
			stackRange= 0xffff;
			tempStack= stackRange-maxStack;
		}
		if(computeStackMapFrames && stackRange > this.nextStack.length) {
			nextStack= Arrays.copyOf(nextStack, stackRange+SLOT_GROWTH_INCREMENT);
		}
		this.tempStackRange= (char)tempStack;
	}
	
	/**
	 * @return number of stack slots in use, including temporary allocations
	 */
	public
	int getMaxStack()
	{
		int totalStack= this.maxStack + this.tempStackRange;
		if(totalStack > 0xffff) {
			totalStack= 0xffff;
		}
		return totalStack;
	}
	
	/**
	 * Returns the max of the original block or the maximum index of the
	 * temp and fixed variables allocated.
	 * 
	 * @return number of local slots in use, including temporary allocations
	 */
	public
	int getMaxLocals()
	{
		// Without injected locals the declared maxLocals is returned unchanged. Example: maxLocals
		// 5, fixed variables up to 7 and a temp range of 3 starting at 7 give max(5, 7, 10) = 10.
		if(tempVariableRange == 0 && nextFixedVariable == 0) {
			return maxLocals;
		}
		int maxLocals= Math.max(this.maxLocals,
								Math.max(nextFixedVariable,
								nextTempVariable + tempVariableRange));
		if(maxLocals > 0xffff) {
			throw RecompilerError.invalidState();
		}
		return maxLocals;
	}

	/**
	 * Reports the current modelling flag, which an error earlier in the method may already have
	 * cleared.
	 */
	boolean hasStackMapTableAttribute() {
		return computeStackMapFrames;
	}

	/**
	 * Saves the current frame into the default saved frame. Frames saved in
	 * this manner must be manually injected - the instrumentation handling the
	 * save is responsible for seeing that the frame is used.
	 * 
	 * @see {@link MethodInjector#visitSavedFrame(Label)}
	 */
	public
	void saveFrame()
	{
		Frame defaultSavedFrame= this.defaultSavedFrame;
		if(defaultSavedFrame == null) {
			this.defaultSavedFrame= defaultSavedFrame= new Frame();
		}
		saveFrame(defaultSavedFrame);
	}
	
	/**
	 * Frames saved in this manner must be manually injected - the
	 * instrumentation handling the save is responsible for seeing that the
	 * frame is used.
	 * 
	 * @see {@link MethodInjector#visitSavedFrame(Frame, Label)}
	 */
	public
	Frame saveFrame(Frame saveFrame)
	{
		if(saveFrame == null) {
			saveFrame= new Frame();
		}
		if(computeStackMapFrames) {
			Object[] saveFrameLocals= saveFrame.locals;
			// Existing arrays are reused when long enough, so a caller keeping one Frame avoids
			// reallocating it.
			if(saveFrameLocals == null || saveFrameLocals.length < nextLocals.length) {
				saveFrame.locals= saveFrameLocals= new Object[nextLocals.length];
			}
			
			Object[] saveFrameStack= saveFrame.stack;
			if(saveFrameStack == null || saveFrameStack.length < nextStack.length) {
				saveFrame.stack= saveFrameStack= new Object[nextStack.length];
			}
			
			// -1 is ASM's F_NEW, marking an expanded frame that lists every local and stack
			// element.
			saveFrame.type= -1;
			// When fixed variables exist the count stops at nextFixedVariable, so the saved locals
			// cover the fixed slots but not the temp slots above them.
			saveFrame.localsCount= writeFrame(nextLocals, saveFrameLocals,
											 (nextFixedVariable == 0) ? nextFreeLocal : nextFixedVariable);
			saveFrame.stackCount= writeFrame(nextStack, saveFrameStack, nextFreeStack);
		}
		return saveFrame;
	}
	
	private
	void push(Object elementType) {
		// The VerifyError is caught by the calling compute method, which then turns frame
		// computation off.
		int stackSize= (elementType == LONG || elementType == DOUBLE) ? 2 : 1;
		int nextFreeStack= this.nextFreeStack + stackSize;
		if(nextFreeStack > this.maxStack + this.tempStackRange) {
			throw new VerifyError("Operand stack overflow");
		}

		if(computeStackMapFrames) {
			this.nextFreeStack= (char)nextFreeStack;
			this.nextStack[nextFreeStack - stackSize]= elementType;
			if(stackSize == 2) {
				this.nextStack[nextFreeStack - 1]= TOP;
			}
		}
	}
	
	private
	Object pop(int n) {
		// Returns the deepest of the n removed slots. Example: for stack [Foo, INTEGER], pop(2)
		// returns Foo and leaves depth 0; pop(0) returns null and removes nothing.
		if(computeStackMapFrames && n > 0) {
			return this.nextStack[this.nextFreeStack -= n];
		} else {
			return null;
		}
	}
	
	private
	Object peek(int offset) {
		if(computeStackMapFrames) {
			// Offset 0 is the top slot.
			return this.nextStack[this.nextFreeStack - (offset + 1)];
		} else {
			return null;
		}
	}
	
	private
	void load(int operand)
	{
		if(computeStackMapFrames) {
			// A wide local's first slot holds LONG or DOUBLE, and push adds the matching TOP.
			push(this.nextLocals[operand]);
		}	
	}
	
	private
	void store(int operand)
	{
		if(computeStackMapFrames) {
			Object type= pop(1);
			// A wide value sits as its type followed by TOP, so a second pop is needed to reach
			// LONG or DOUBLE.
			if(type == TOP) {
				type= pop(1);	
			}
			store(operand, type);
		}
	}

	private
	int store(final int localVariable, Object type) {
		if(computeStackMapFrames) {
			// Raises nextFreeLocal when the store goes past it and returns the slot count so
			// storeDescriptor can advance.
			final int variableSize= (type == LONG || type == DOUBLE) ? 2 : 1;
			int nextLocalVariable= localVariable + variableSize;
			if(nextLocalVariable > this.nextFreeLocal) {
				this.nextFreeLocal= (char)nextLocalVariable;
			}
			if(variableSize == 2) {
				this.nextLocals[nextLocalVariable - 1]= TOP;
			}
			this.nextLocals[nextLocalVariable - variableSize]= type;
			return variableSize;
		}
		return 0;
	}
	
	/**
	 * @param descriptor to add to the stack
	 */
	private
	void pushDescriptor(String descriptor, int i)
	{
		storeDescriptor(-1, descriptor, i);
	}

	/**
	 * Pushes the descriptor types on the stack when localVariable is negative,
	 * otherwise stores them into the locals starting at localVariable.
	 * 
	 * 	@return next free local
	 */
	private
	int storeDescriptor(int localVariable, String descriptor, int i)
	{
		// Returns -1 when frames are not modelled.
		if(!computeStackMapFrames) {
			return -1;
		}
		// PARAM:	( Type1 ... TypeN )
		// CLASS:	L ClassName ;
		// SIMPLE:	B, C, S, Z, I, F, J, D, V
		// ARRAY:	[ TypeN
		do {
			Object type;
			switch(descriptor.charAt(i)) {
				case '(' : ++i; continue;
				// ')' ends the argument list, 'V' ends a void return type, and a field descriptor
				// ends when the loop reaches the end of the string.
				case ')' : return localVariable;
				case '[' : {
					int typeOffset= i;
					do {
						++typeOffset;
					} while(descriptor.charAt(typeOffset) == '[');
					// Array types keep their full descriptor while class types become internal
					// names. Example: "[[Ljava/lang/String;" is taken whole, and "[I" stays "[I".
					int end= (descriptor.charAt(typeOffset) != 'L') ? typeOffset : descriptor.indexOf(';', typeOffset);
					type= descriptor.substring(i, end+1);
					i= end;
					break;
				}
				case 'L' : {
					int usedType= i+1;
					i= descriptor.indexOf(';', usedType);
					type= descriptor.substring(usedType, i);
					break;
				}
				case 'V' : return localVariable;
				// Boolean, char, byte and short values all occupy the stack as INTEGER.
				case 'Z' : type= INTEGER; break;
				case 'C' :
				case 'B' : type= INTEGER; break;
				case 'S' : type= INTEGER; break;
				case 'I' : type= INTEGER; break;
				case 'F' : type= FLOAT; break;
				case 'J' : type= LONG; break;
				case 'D' : type= DOUBLE;  break;
				default : throw RecompilerError.invalidState("bad descriptor '"+descriptor+"' at offset '"+i+"'");
			}
			++i;
			// A negative localVariable selects pushing, as used by pushDescriptor.
			if(localVariable < 0) {
				push(type);
			} else {
				localVariable+= store(localVariable, type);
			}
		} while(i < descriptor.length());
		return localVariable;
	}
	
	private
	void computeStackMapFramesError(Throwable t)
	{
		// Both branches switch modelling off for the rest of the method. With self-test enabled,
		// the problem is logged, and versions other than 50 also report a failure unless the class
		// name starts with "javasoft/".
		if(BuiltInSelfTest.RECOMPILER.isEnabled()) {
			ConsoleLogger.getInstance().warning("error computing stack map frames for classfile '"+this.className+
					  "' at method '"+this.methodName+this.methodDesc+"' at opcodeOffset: "+this.currentOpcodeOffset);
			t.printStackTrace();
		}
		int majorVersion= this.classVisitor.getClassReader().getMajorVersion();

		// stack map frames are optional in Java 6
		if(majorVersion == 50) {
			this.computeStackMapFrames= false;
		} else {
			if(BuiltInSelfTest.RECOMPILER.isEnabled() && (this.classVisitor.getClassName().startsWith("javasoft/") == false)) {
				BuiltInSelfTest.RECOMPILER.fail(t, "MethodInjector error?  Injected vars/stack being visited incorrectly?");
			}
			this.computeStackMapFrames= false;
		}
	}

	@Override
	public
	void visitInsn(int opcode)
	{
		if(this.computeStackMapFrames) {
			// The model is updated before the instruction is forwarded, so any error switches
			// modelling off before the writer sees the instruction.
			computeInsn(opcode);
		}
		super.visitInsn(opcode);
	}
	
	private
	void computeInsn(int opcode)
	{
		try {
			switch(opcode) {
				// Negations and narrowing keep the type already on the stack; returns and ATHROW
				// end the flow, and the next visited frame reloads the model.
				case NOP      : case INEG    : case LNEG    : case FNEG     : case DNEG   :
				case I2B      : case I2C     : case I2S     :
				case IRETURN  : case LRETURN : case FRETURN : case DRETURN  : case ARETURN: case RETURN :
				case ATHROW   : break;
				case ACONST_NULL: push(NULL); break;
				case ICONST_M1: case ICONST_0: case ICONST_1: case ICONST_2: case ICONST_3:
				case ICONST_4 : case ICONST_5: push(INTEGER); break;
				case LCONST_0 : case LCONST_1: push(LONG); break;
				case FCONST_0 : case FCONST_1: case FCONST_2: push(FLOAT); break;
				case DCONST_0 : case DCONST_1: push(DOUBLE); break;

				case IALOAD   : case BALOAD  : case CALOAD  : case SALOAD   :
				// pop(2) removes either two single slots, such as array and index, or one wide
				// value.
				case L2I      : case D2I     : case FCMPL   : case FCMPG    : pop(2); push(INTEGER); break;
				case LALOAD   : case D2L     : pop(2); push(LONG); break;
				case FALOAD   : case L2F     : case D2F     : pop(2); push(FLOAT); break;
				case DALOAD   : case L2D     : pop(2); push(DOUBLE); break;
				
				// array load stack diagram : array index -> element
				case AALOAD   : {
					// pop(2) returns the array reference beneath the index. Example:
					// "[Ljava/lang/String;" read from index 1 pushes "java/lang/String", and "[[I"
					// pushes "[I".
					Object array= pop(2);
					if(array.getClass() == String.class) {
						pushDescriptor((String)array, 1);
					} else {
						push(array);
					}
					break;
				}

				case IASTORE  : case FASTORE : case AASTORE : case BASTORE  : case CASTORE: case SASTORE:
					pop(3); break;
				case LASTORE  : case DASTORE : pop(4); break;

				// Popping one slot of a binary operation leaves the other operand as the result,
				// which already has the right type; long shifts pop only the int shift count, so
				// the long stays.
				case POP      : case IADD    : case FADD    : case ISUB     : case FSUB   : case IMUL   :
				case FMUL     : case IDIV    : case FDIV    : case IREM     : case FREM   : case ISHL   :
				case LSHL     : case ISHR    : case LSHR    : case IUSHR    : case LUSHR  : case IAND   :
				case IOR      : case IXOR    : case MONITORENTER : case MONITOREXIT : pop(1); break;
				case POP2     : case LADD    : case DADD    : case LSUB     : case DSUB   : case LMUL   :
				case DMUL     : case LDIV    : case DDIV    : case LREM     : case DREM   : case LAND   :
				case LOR      : case LXOR    : pop(2); break;

				// For the single-slot value that DUP requires, the top entry is copied.
				case DUP      : push(peek(0)); break;
				case DUP_X1: {
					Object a= pop(1); Object b= pop(1);
					push(a);
					push(b);
					push(a);
					break;
				}
				// When b is TOP, the value under a is wide. Example: [LONG, TOP, INTEGER] gives
				// [INTEGER, LONG, TOP, INTEGER].
				case DUP_X2: {
					Object a= pop(1); Object b= pop(1); Object c= pop(1);
					push(a); push(c);
					if(b != TOP) {
						push(b);
					}
					push(a);
					break;
				}
				// Example: [Foo, INTEGER] becomes [Foo, INTEGER, Foo, INTEGER]; [LONG, TOP] has
				// LONG at peek(1), and one push adds LONG and TOP.
				case DUP2: {
					Object a= peek(1);
					push(a);
					if(a != LONG && a != DOUBLE) {
						push(peek(1));
					}
					break;
				}
				// a equal to TOP means the top is a wide value, whose TOP partner is restored by
				// pushing b.
				case DUP2_X1: {
					Object a= pop(1);
					Object b= pop(1);
					Object c= pop(1);
					push(b);
					if(a != TOP) {
						push(a);
					}
					push(c);
					push(b);
					if(a != TOP) {
						push(a);
					}
					break;
				}
				case DUP2_X2: {
					Object a= pop(1);
					Object b= pop(1);
					Object c= pop(1);
					Object d= pop(1);
					push(b);
					if(a != TOP) {
						push(a);
					}
					push(d);
					if(c != TOP) {
						push(c);
					}
					push(b);
					if(a != TOP) {
						push(a);
					}
					break;
				}
				case SWAP: {
					Object a= pop(1); Object b= pop(1);
					push(a);
					push(b);
					break;
				}

				case I2L      : case F2L     : pop(1); push(LONG); break;
				case I2F      : pop(1); push(FLOAT); break;
				case I2D      : case F2D     : pop(1); push(DOUBLE); break;
				case F2I      : case ARRAYLENGTH : pop(1); push(INTEGER); break;
				// Each long or double operand takes two slots, so two of them pop 4.
				case LCMP     : case DCMPL   : case DCMPG   : pop(4); push(INTEGER); break;
				default:
					throw RecompilerError.invalidState("opcode:"+opcode);
			}
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}
	
	@Override
	public
	void visitIntInsn(int opcode, int operand)
	{
		if(this.computeStackMapFrames) {
			computeIntInsn(opcode, operand);
		}
		// use the smallest push that fits the operand
		if(opcode == BIPUSH || opcode == SIPUSH) {
			// An operand outside the short range keeps the caller's opcode.
			if(operand >= -128 && operand <= 127) {
				opcode= BIPUSH;
			} else if(operand >= Short.MIN_VALUE && operand <= Short.MAX_VALUE) {
				opcode= SIPUSH;
			}
		}
		super.visitIntInsn(opcode, operand);
	}

	private final static String[] NEWARRAY_TYPES;
	static {
		// Indexed by the NEWARRAY type codes, which go up to 11.
		NEWARRAY_TYPES= new String[12];
		NEWARRAY_TYPES[T_BOOLEAN]= "[Z";
		NEWARRAY_TYPES[T_CHAR   ]= "[C";
		NEWARRAY_TYPES[T_FLOAT  ]= "[F";
		NEWARRAY_TYPES[T_DOUBLE ]= "[D";
		NEWARRAY_TYPES[T_BYTE   ]= "[B";
		NEWARRAY_TYPES[T_SHORT  ]= "[S";
		NEWARRAY_TYPES[T_INT    ]= "[I";
		NEWARRAY_TYPES[T_LONG   ]= "[J";
	}
	
	private
	void computeIntInsn(int opcode, int operand)
	{
		try {
			if(opcode == NEWARRAY) {
				pop(1); // size
				push(NEWARRAY_TYPES[operand]);
			} else {
				// BIPUSH and SIPUSH push one int.
				push(INTEGER);
			}
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitVarInsn(int opcode, int var)
	{
		// original code may only use the locals declared by the method
		if(var >= this.maxLocals) {
			throw this.classVisitor.getClassReader().verifyError("Arguments can't fit into locals in class file "+this.className);
		}
		injectVarInsn(opcode, var);
	}

	public
	void injectVarInsn(int opcode, int var)
	{
		// Injected code may also use slots past maxLocals, up to the end of the fixed or temp
		// allocations.
		if(var >= this.maxLocals) {
			final int localSlots= Math.max(nextFixedVariable, nextTempVariable + tempVariableRange);
			if(var >= localSlots) {
				throw RecompilerError.invalidState("var:"+var+" maxLocals:"+this.maxLocals);
			}
		}
		if(this.computeStackMapFrames) {
			computeVarInsn(opcode, var);
		}
		super.visitVarInsn(opcode, var);
	}
	
	private
	void computeVarInsn(int opcode, int var)
	{
		try {
			// ILOAD through ALOAD come before ISTORE through ASTORE in the opcode numbering; other
			// opcodes, such as RET, leave the model unchanged.
			if(opcode <= ALOAD) {
				load(var);
			} else if(opcode <= ASTORE) {
				store(var);
			}
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitTypeInsn(int opcode, String type)
	{
		if(this.computeStackMapFrames) {
			computeTypeInsn(opcode, type);
		}
		super.visitTypeInsn(opcode, type);
	}

	private
	void computeTypeInsn(int opcode, String type)
	{
		try {
			Object label;
			if(opcode == NEW) {
				// ASM represents an uninitialized NEW result in frames by the label at the NEW
				// instruction; NewLabel also carries the type for the later <init> call.
				label= new NewLabel(type);
				super.visitLabel((Label)label);
				
			} else {
				label= type;
				pop(1); // count or object reference
				if(opcode == ANEWARRAY) {
					// Example: "java/lang/String" becomes "[Ljava/lang/String;" and "[I" becomes
					// "[[I".
					label= (type.charAt(0) != '[') ? "[L"+type+';' : "["+type;
					
				} else if(opcode == INSTANCEOF) {
					// INSTANCEOF yields an int, while CHECKCAST pushes the checked type name.
					label= INTEGER;
				}
			}
			push(label);
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitFieldInsn(int opcode, String type, String name, String descriptor)
	{
		if(this.computeStackMapFrames) {
			computeFieldInsn(opcode, type, name, descriptor);
		}
		super.visitFieldInsn(opcode, type, name, descriptor);
	}

	private
	void computeFieldInsn(int opcode, String type, String name, String descriptor)
	{
		try {
			// getstatic push, putstatic pop, getfield pop and push, putfield pop
			// long and double take two slots
			char c0= descriptor.charAt(0);
			if(opcode == PUTSTATIC) {
				pop((c0 == 'J' || c0 == 'D') ? 2 : 1);
			}
			else if(opcode == PUTFIELD) {
				pop((c0 == 'J' || c0 == 'D') ? 3 : 2);
			} else {
				// object -> push, else pop and push
				if(opcode == GETFIELD) {
					pop(1);
				}
				// Starting at index 0 of a field descriptor pushes exactly one type, with LONG and
				// DOUBLE taking two slots.
				pushDescriptor(descriptor, 0);
			}
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitMethodInsn(int opcode, String type, String name, String descriptor, boolean isInterface)
	{
		if(this.computeStackMapFrames) {
			computeMethodInsn(opcode, type, name, descriptor, isInterface);
		}
		super.visitMethodInsn(opcode, type, name, descriptor, isInterface);
	}

	private
	void computeMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface)
	{
		try {
			// pop argument sublist ::or pop object/method args::
			int methodArgSize= Type.getArgumentsAndReturnSizes(descriptor) >> 2;
			if(opcode == INVOKESTATIC) {
				--methodArgSize; // no receiver
			} else if(opcode == INVOKESPECIAL && name.equals("<init>")) {
				// replace the uninitialized instance type in the frame with the constructed type
				Object instance= peek(methodArgSize-1);
				String instanceType;
				if(instance == Opcodes.UNINITIALIZED_THIS) {
					instanceType= this.className;
				} else if(instance instanceof NewLabel) {
					instanceType= ((NewLabel)instance).type;
				} else {
					instanceType= owner;
				}
				// Matching by identity also converts the copies made by DUP after NEW, so the copy
				// left after pop holds the constructed type.
				for(int i= 0; i < nextStack.length; ++i) {
					if(instance == nextStack[i]) {
						nextStack[i]= instanceType;
					}
				}
				for(int i= 0; i < nextLocals.length; ++i) {
					if(instance == nextLocals[i]) {
						nextLocals[i]= instanceType;
					}
				}
			}
			pop(methodArgSize);

			// pushDescriptor return type
			pushDescriptor(descriptor, descriptor.lastIndexOf(')')+1);
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments)
	{
		if(this.computeStackMapFrames) {
			computeInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
		}
		super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
	}

	private
	void computeInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments)
	{
		try {
			// pop argument sublist
			int methodArgSize= Type.getArgumentsAndReturnSizes(descriptor) >> 2;
			--methodArgSize;	// no receiver
			pop(methodArgSize);

			// pushDescriptor return type
			pushDescriptor(descriptor, descriptor.lastIndexOf(')')+1);
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}
	
	@Override
	public
	void visitJumpInsn(int opcode, Label label)
	{
		if(this.computeStackMapFrames) {
			computeJumpInsn(opcode, label);
		}
		super.visitJumpInsn(opcode, label);
	}

	private
	void computeJumpInsn(int opcode, Label label)
	{
		try {
			// IFEQ through IFLE and IFNULL/IFNONNULL test one value, and IF_ICMPEQ through
			// IF_ACMPNE compare two; GOTO leaves the stack unchanged.
			if(opcode == IFNONNULL || opcode == IFNULL || opcode <= IFLE) {
				pop(1); // single operand compare
			} else if(opcode <= IF_ACMPNE) {
				pop(2); // two operand compare
			} else if(opcode == JSR) {
				throw RecompilerError.unsupportedOperation();
			}
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitLdcInsn(Object constant)
	{
		if(this.computeStackMapFrames) {
			computeLdcInsn(constant);
		}
		// Ints in byte or short range are emitted as BIPUSH or SIPUSH. Calling super.visitIntInsn
		// skips this class's visitIntInsn, so INTEGER is not pushed a second time.
		Class<?> c= constant.getClass();
		if(c == Integer.class) {
			int intValue= (Integer)constant;
			if(intValue >= -128 && intValue <= 127) {
				super.visitIntInsn(BIPUSH, intValue);
				return;
			}
			if(intValue >= Short.MIN_VALUE && intValue <= Short.MAX_VALUE) {
				super.visitIntInsn(SIPUSH, intValue);
				return;
			}
		}
		super.visitLdcInsn(constant);
	}

	private
	void computeLdcInsn(Object constant)
	{
		try {
			Object elementType;
			Class<?> javaPrimitiveClass= constant.getClass();

			if(javaPrimitiveClass == String.class) {
				elementType= "java/lang/String";
			} else if(javaPrimitiveClass == Integer.class) {
				elementType= INTEGER;
			} else if(javaPrimitiveClass == Type.class) {
				int sort= ((Type)constant).getSort();
				if(sort == Type.OBJECT || sort == Type.ARRAY) {
					elementType= "java/lang/Class";
				} else if(sort == Type.METHOD) {
					elementType= "java/lang/invoke/MethodType";
				} else {
					throw RecompilerError.invalidState("sort:"+sort);
				}
			} else if(javaPrimitiveClass == Handle.class) {
				elementType= "java/lang/invoke/MethodHandle";
			} else if(javaPrimitiveClass == Float.class) {
				elementType= FLOAT;
			} else if(javaPrimitiveClass == Long.class) {
				elementType= LONG;
			} else if(javaPrimitiveClass == Double.class) {
				elementType= DOUBLE;
			} else {
				throw RecompilerError.invalidState();
			}
			push(elementType);
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels)
	{
		if(this.computeStackMapFrames) {
			computeTableSwitchInsn(min, max, dflt, labels);
		}
		super.visitTableSwitchInsn(min, max, dflt, labels);
	}

	private
	void computeTableSwitchInsn(int min, int max, Label dflt, Label... labels)
	{
		try {
			// Only the int key is consumed.
			pop(1);
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
	{
		if(this.computeStackMapFrames) {
			computeLookupSwitchInsn(dflt, keys, labels);
		}
		super.visitLookupSwitchInsn(dflt, keys, labels);
	}
	
	private
	void computeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
	{
		try {
			pop(1);
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}

	@Override
	public
	void visitMultiANewArrayInsn(String descriptor, int dims)
	{
		if(this.computeStackMapFrames) {
			computeMultiANewArrayInsn(descriptor, dims);
		}
		super.visitMultiANewArrayInsn(descriptor, dims);
	}

	private
	void computeMultiANewArrayInsn(String descriptor, int dims)
	{
		try {
			// Pops one int count per dimension and pushes the array descriptor.
			pop(dims);
			push(descriptor);
		}
		catch(Throwable t) {
			computeStackMapFramesError(t);
		}
	}
	
	public
	void injectTryCatchBlock(Label start, Label end, Label handler, String type)
	{
		MethodVisitor delegate= this.mv;
		// The exact class is required because moveLastHandlerFirst reads and writes that class's
		// private fields.
		if(delegate != null && delegate.getClass() == ClassWriterVisitor.METHOD_WRITER) {
			delegate.visitTryCatchBlock(start, end, handler, type);
			moveLastHandlerFirst(delegate);
		} else {
			throw RecompilerError.invalidState("Unsupported method writer type");
		}
	}

	// ASM's method writer keeps its exception table as a private list of handlers
	private static final Field FIRST_HANDLER= ClassWriterVisitor.asmField(ClassWriterVisitor.METHOD_WRITER, "firstHandler");
	private static final Field LAST_HANDLER= ClassWriterVisitor.asmField(ClassWriterVisitor.METHOD_WRITER, "lastHandler");
	/**
	 * The link field is looked up on the handler type, taken from the declared type of the
	 * firstHandler field.
	 */
	private static final Field NEXT_HANDLER= ClassWriterVisitor.asmField(FIRST_HANDLER.getType(), "nextHandler");

	/**
	 * Moves the handler added last to the front of the writer's exception table, which makes it the
	 * innermost handler of the code it covers.
	 */
	private static
	void moveLastHandlerFirst(MethodVisitor writer)
	{
		try {
			Object first= FIRST_HANDLER.get(writer);
			Object last= LAST_HANDLER.get(writer);
			// With one handler it is already first.
			if(first == last) {
				return;
			}
			// Finds the second-to-last handler. Example: A->B->C becomes C->A->B, with B as the
			// new last.
			Object previous= first;
			while(NEXT_HANDLER.get(previous) != last) {
				previous= NEXT_HANDLER.get(previous);
			}
			NEXT_HANDLER.set(previous, null);
			LAST_HANDLER.set(writer, previous);
			NEXT_HANDLER.set(last, first);
			FIRST_HANDLER.set(writer, last);
		}
		catch(IllegalAccessException e) {
			throw RecompilerError.invalidState("Cannot reorder the exception table of " + writer);
		}
	}

	@Override
	public
	void visitMaxs(int maxStack, int maxLocals)
	{
		// Each declared maximum is raised to cover the injected allocations, never lowered.
		int injectedStack= getMaxStack();
		if(maxStack < injectedStack) {
			maxStack= injectedStack;
		}
		
		int injectedLocals= getMaxLocals();
		if(maxLocals < injectedLocals) {
			maxLocals= injectedLocals;
		}

		super.visitMaxs(maxStack, maxLocals);
	}
	
	/**
	 * Describes the computed maximums and the current frame.
	 */
	@Override
	public String toString()
	{
		// saveFrame(null) fills a fresh Frame, so defaultSavedFrame is left untouched.
		return "{maxLocals="+getMaxLocals()+"/maxStack="+getMaxStack()+"}"+"@"+saveFrame(null).toString();
	}
	
	/**
	 * Label standing for the uninitialized result of a NEW instruction,
	 * carrying the type being created.
	 */
	private final static
	class NewLabel extends Label
	{
		NewLabel(String newType) {
			this.type= newType;
		}
		final String type;
	}
	
	/**
	 * Snapshot of a frame in compressed form, filled by saveFrame; the arrays may be longer than
	 * localsCount and stackCount, and only entries up to those counts are valid.
	 */
	public static final
	class Frame {
		@Override
		public String toString()
		{
			StringBuilder frameString= new StringBuilder("{");
			
			frameString
				.append("locals=");
			if(locals != null) {
				frameString.append(Arrays.toString(Arrays.copyOf(locals, localsCount)));
			} else {
				frameString.append("null");
			}
			frameString.append(", stack=");
			if(stack != null) {
				frameString.append(Arrays.toString(Arrays.copyOf(stack, stackCount)));
			} else {
				frameString.append("null");
			}
			frameString
				.append("}");
			return frameString.toString();
		}
		public int type;
		public int localsCount;
		public Object[] locals;
		public int stackCount;
		public Object[] stack;
	}

	/**
	 * Replaces the saved frame's stack with exactly one element of the given type, keeping its
	 * locals; it does nothing while frames are not modelled.
	 */
	public
	void initializeStackMapStackWithType(Frame stackMap, String type) {
		if(!this.computeStackMapFrames) {
			return;
		}
		if(stackMap.stack.length < 1) {
			stackMap.stack= new Object[1];
		}
		stackMap.stack[0]= type;
		stackMap.stackCount= 1;
	}
}
