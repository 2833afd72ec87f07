/*
 * Routes every ASM method-visitor callback of a class being rewritten through a set of method
 * consumers, and forwards to a MethodInjector delegate whatever no consumer claims. For each
 * class, visitClass builds the consumers from their factories. For each method, visitMethod resets
 * state, passes the method limits to the injector and offers the method to the consumers in array
 * order; the first one to accept owns all later callbacks for that method. If none accepts,
 * visitCode may pick a consumer for the code section, and any callback that is not owned is
 * offered to each consumer until one claims it. Instruction callbacks first advance a bytecode
 * offset that the class reader checks, so instructions must arrive in bytecode order, and any
 * claim marks the class visitor modified.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

import valvirel.core.recompiler.asm.AdditionalOpcodes;

/**
 * Every override follows the same pattern: a claimed callback (true, or a non-null annotation
 * visitor) marks the class modified and is not forwarded, while an unclaimed one goes to super,
 * which is the MethodInjector passed in the constructor.
 */
final class RecompilerMethodVisitor extends MethodVisitor implements AdditionalOpcodes {
	private final        RecompilerClassVisitor classVisitor;
	/**
	 * Factories and consumers are parallel arrays of the same length: slot i of consumers is built
	 * from factory i.
	 */
	private final        MethodConsumerFactory[] consumerFactories;
	private final        MethodConsumer[]        consumers;
	// current consumer; may be null if none matched
	private              MethodConsumer          methodConsumer;
	// current consumer when running between visitCode and visitMaxs; may be null if not set
	private              MethodConsumer          codeConsumer;
	/**
	 * Taken from the class visitor at construction; it supplies the stack and local limits for
	 * each method and checks each opcode and jump.
	 */
	private              ClassReaderVerifier     classReader;

	// index of current method in the class reader
	private int methodIndex = -1;

	// offset and length of the current opcode
	private int currentOpcodeOffset;
	/**
	 * Both fields hold Integer.MIN_VALUE from resetForNextMethod until the first instruction of a
	 * method; verifyOpcode then sets the offset to 0, and each later call adds the previous
	 * length.
	 */
	private int currentOpcodeLength;

	/**
	 * The injector built here becomes mv, the delegate that receives every unclaimed callback; the
	 * two flags are only passed on to it, and the consumer slots stay empty until visitClass runs.
	 */
	RecompilerMethodVisitor(final MethodConsumerFactory[] consumerFactories, final RecompilerClassVisitor recompilerClassVisitor,
	                        final boolean preferRetransform, final boolean stripStackMapFramesFromJava6) {
		super(Opcodes.ASM9, new MethodInjector(recompilerClassVisitor, preferRetransform, stripStackMapFramesFromJava6));
		this.consumerFactories = consumerFactories;
		consumers = new MethodConsumer[consumerFactories.length];
		classVisitor = recompilerClassVisitor;
		classReader = recompilerClassVisitor.getClassReader();
	}

	/**
	 * mv is set to a MethodInjector in the constructor, so this cast holds as long as mv is not
	 * replaced.
	 */
	private MethodInjector getInjector() {
		return (MethodInjector) mv;
	}

	ClassReaderVerifier getClassReader() {
		return classReader;
	}

	/**
	 * Must run before the class's methods are visited: it fills each consumer slot for the current
	 * class visitor and hands every new consumer a back-reference to this visitor. A slot whose
	 * factory is null is left untouched, and a factory that returns null leaves a null slot, which
	 * every dispatch loop skips.
	 */
	void visitClass() {
		for (int i = 0; i < consumerFactories.length; i++) {
			final MethodConsumerFactory mcf = consumerFactories[i];
			if (mcf != null) {
				final MethodConsumer mc = mcf.getMethodConsumerFor(classVisitor);
				consumers[i] = mc;

				if (mc != null) {
					mc.setReentrantMethodVisitor(this);
				}
			}
		}
	}

	/**
	 * Clears both owners, moves to the next method index and rewinds offset tracking, then tells
	 * the injector about the method with the limits chosen below.
	 */
	private void resetForNextMethod(final MethodVisitor visitor, final int access, final String name, final String desc) {
		methodConsumer = null;
		codeConsumer = null;

		// Incremented before the limits are read, so the class reader is asked about this method's
		// own index; the first method of a class gets 0.
		methodIndex++;

		currentOpcodeOffset = Integer.MIN_VALUE;
		currentOpcodeLength = Integer.MIN_VALUE;

		final int maxStack;
		final int maxLocals;

		// && binds tighter than ||, so the limits come from the class reader when the method is
		// neither abstract nor native, or when it is the static initializer, whatever its flags.
		if ((access & Opcodes.ACC_ABSTRACT) == 0 && (access & Opcodes.ACC_NATIVE) == 0 || name.equals("<clinit>")) {
			maxStack = classReader.getMaxStack(methodIndex);
			maxLocals = classReader.getMaxLocals(methodIndex);
		} else {
			maxStack = 0;
			// A method without code needs no stack, and its locals are just the argument slots.
			// getArgumentsAndReturnSizes puts the argument size, with one slot counted for the
			// receiver, above two low bits that hold the return size, so shifting right by 2 keeps
			// only the argument size: for (IJ)V it is (1+1+2)<<2 | 0 = 16, which gives 4.
			maxLocals = Type.getArgumentsAndReturnSizes(desc) >> 2;
		}

		// Runs before any consumer is offered the method, so the injector is already set up for
		// the new method when consumers start using it.
		getInjector().visitMethod(visitor, access, name, desc, maxStack, maxLocals);
	}

	/**
	 * visitor is handed only to the injector. The loop stops at the first consumer that accepts,
	 * so earlier consumers take precedence, and later ones are neither asked nor given the
	 * injector for this method.
	 */
	void visitMethod(final MethodVisitor visitor,
	                 final int access, final String name, final String desc,
	                 final String signature, final String[] exceptions) {
		resetForNextMethod(visitor, access, name, desc);

		boolean consumed = false;

		for (int i = 0; i < consumers.length && !consumed; i++) {
			final MethodConsumer mc = consumers[i];

			if (mc == null) continue;

			// Set before consumeMethod so that a consumer can already use the injector while it
			// decides or accepts.
			mc.setInjector(getInjector());

			consumed = mc.consumeMethod(access, name, desc, signature, exceptions);

			if (consumed) {
				methodConsumer = mc;
			}
		}

		if (consumed) {
			classVisitor.markModified();
		}
	}

	/**
	 * Non-null consumers are notified in array order, and the injector is notified last.
	 */
	void visitClassEnd() {
		for (int i = 0; i < consumers.length; i++) {
			final MethodConsumer mc = consumers[i];
			if (mc != null) {
				mc.visitClassEnd();
			}
		}
		getInjector().visitClassEnd();
	}

	/**
	 * The method owner wins; the code owner matters only when no consumer accepted the whole
	 * method.
	 */
	private MethodConsumer getMethodOrCodeConsumer() {
		return methodConsumer != null ? methodConsumer : codeConsumer;
	}

	/**
	 * Finds the next instruction's offset: 0 for the first one in a method, otherwise the previous
	 * offset plus the previous length, so lengths 1, 3, 2 give offsets 0, 1, 4. The class reader
	 * checks the opcode at that offset and returns its length, and the injector gets the method
	 * index, offset and length before any consumer or the delegate sees the instruction.
	 */
	private void verifyOpcode() {
		if (currentOpcodeOffset == Integer.MIN_VALUE) {
			currentOpcodeOffset = 0;
		} else {
			currentOpcodeOffset += currentOpcodeLength;
		}
		currentOpcodeLength = classReader.verifyOpcode(methodIndex, currentOpcodeOffset);
		getInjector().nextInstruction(methodIndex, currentOpcodeOffset, currentOpcodeLength);
	}

	/**
	 * Index into the class reader's methods; it is -1 until the first visitMethod call.
	 */
	public int getCurrentMethod() {
		return methodIndex;
	}

	/**
	 * Byte offset of the instruction being visited, or 0 before the first instruction of the
	 * current method.
	 */
	int getCurrentInstruction() {
		if (currentOpcodeOffset != Integer.MIN_VALUE) {
			return currentOpcodeOffset;
		}
		return 0;
	}

	@Override
	public AnnotationVisitor visitAnnotationDefault() {
		AnnotationVisitor visitor = null;
		if (methodConsumer == null) {
			for (int i = 0; i < consumers.length && visitor == null; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					visitor = mc.consumeAnnotationDefault();
				}
			}
		} else {
			visitor = methodConsumer.consumeAnnotationDefault();
		}
		if (visitor == null) {
			visitor = super.visitAnnotationDefault();
		} else {
			classVisitor.markModified();
		}
		return visitor;
	}

	@Override
	public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
		AnnotationVisitor visitor = null;
		if (methodConsumer == null) {
			for (int i = 0; i < consumers.length && visitor == null; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					visitor = mc.consumeAnnotation(desc, visible);
				}
			}
		} else {
			visitor = methodConsumer.consumeAnnotation(desc, visible);
		}
		if (visitor == null) {
			visitor = super.visitAnnotation(desc, visible);
		} else {
			classVisitor.markModified();
		}
		return visitor;
	}

	@Override
	public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String desc,
	                                             final boolean visible) {
		// A null descriptor returns no visitor at once: neither the consumers nor the delegate see
		// it, and the class is not marked modified.
		if (desc == null) {
			return null;
		}

		AnnotationVisitor visitor = null;
		if (methodConsumer == null) {
			for (int i = 0; i < consumers.length && visitor == null; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					visitor = mc.consumeTypeAnnotation(typeRef, typePath, desc, visible);
				}
			}
		} else {
			visitor = methodConsumer.consumeTypeAnnotation(typeRef, typePath, desc, visible);
		}
		if (visitor == null) {
			visitor = super.visitTypeAnnotation(typeRef, typePath, desc, visible);
		} else {
			classVisitor.markModified();
		}
		return visitor;
	}

	@Override
	public AnnotationVisitor visitParameterAnnotation(final int parameter, final String desc, final boolean visible) {
		AnnotationVisitor visitor = null;
		if (methodConsumer == null) {
			for (int i = 0; i < consumers.length && visitor == null; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					visitor = mc.consumeParameterAnnotation(parameter, desc, visible);
				}
			}
		} else {
			visitor = methodConsumer.consumeParameterAnnotation(parameter, desc, visible);
		}
		if (visitor == null) {
			visitor = super.visitParameterAnnotation(parameter, desc, visible);
		} else {
			classVisitor.markModified();
		}
		return visitor;
	}

	@Override
	public void visitAttribute(final Attribute attr) {
		boolean consumed = false;
		if (methodConsumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeAttribute(attr);
				}
			}
		} else {
			consumed = methodConsumer.consumeAttribute(attr);
		}
		if (!consumed) {
			super.visitAttribute(attr);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitCode() {
		boolean consumed = false;
		if (methodConsumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeCode();
					if (consumed) {
						codeConsumer = mc;
					}
				}
			}
		} else {
			consumed = methodConsumer.consumeCode();
		}
		if (!consumed) {
			super.visitCode();
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitFrame(final int type, final int nLocal, final Object[] local, final int nStack,
	                       final Object[] stack) {
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeFrame(type, nLocal, local, nStack, stack);
				}
			}
		} else {
			consumed = consumer.consumeFrame(type, nLocal, local, nStack, stack);
		}
		if (!consumed) {
			super.visitFrame(type, nLocal, local, nStack, stack);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitInsn(final int opcode) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeInsn(opcode);
				}
			}
		} else {
			consumed = consumer.consumeInsn(opcode);
		}
		if (!consumed) {
			super.visitInsn(opcode);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitIntInsn(final int opcode, final int operand) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeIntInsn(opcode, operand);
				}
			}
		} else {
			consumed = consumer.consumeIntInsn(opcode, operand);
		}
		if (!consumed) {
			super.visitIntInsn(opcode, operand);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitVarInsn(final int opcode, final int var) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeVarInsn(opcode, var);
				}
			}
		} else {
			consumed = consumer.consumeVarInsn(opcode, var);
		}
		if (!consumed) {
			super.visitVarInsn(opcode, var);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitTypeInsn(final int opcode, final String type) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeTypeInsn(opcode, type);
				}
			}
		} else {
			consumed = consumer.consumeTypeInsn(opcode, type);
		}
		if (!consumed) {
			super.visitTypeInsn(opcode, type);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeFieldInsn(opcode, owner, name, desc);
				}
			}
		} else {
			consumed = consumer.consumeFieldInsn(opcode, owner, name, desc);
		}
		if (!consumed) {
			super.visitFieldInsn(opcode, owner, name, desc);
		} else {
			classVisitor.markModified();
		}
	}

	@Deprecated
	@Override
	public final void visitMethodInsn(final int opcode, final String owner, final String name, final String desc) {
		throw RecompilerError.invalidState("ASM4 version of visitMethodInsn is being called by ASM5+ API");
	}

	@Override
	public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc,
	                            final boolean itf) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeMethodInsn(opcode, owner, name, desc, itf);
				}
			}
		} else {
			consumed = consumer.consumeMethodInsn(opcode, owner, name, desc, itf);
		}
		if (!consumed) {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitInvokeDynamicInsn(final String name, final String desc, final Handle bsm,
	                                   final Object... bsmArgs) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeInvokeDynamicInsn(name, desc, bsm, bsmArgs);
				}
			}
		} else {
			consumed = consumer.consumeInvokeDynamicInsn(name, desc, bsm, bsmArgs);
		}
		if (!consumed) {
			super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
		} else {
			classVisitor.markModified();
		}
	}

	/**
	 * The class reader checks the jump before the offset advances, so at that point the tracked
	 * offset still refers to the previous instruction.
	 */
	private void verifyJumpInsn(final int opcode, final Label label) {
		classReader.verifyJumpInsn(opcode, label);
		verifyOpcode();
	}

	@Override
	public void visitJumpInsn(final int opcode, final Label label) {
		verifyJumpInsn(opcode, label);
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeJumpInsn(opcode, label);
				}
			}
		} else {
			consumed = consumer.consumeJumpInsn(opcode, label);
		}
		if (!consumed) {
			super.visitJumpInsn(opcode, label);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitLabel(final Label label) {
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeLabel(label);
				}
			}
		} else {
			consumed = consumer.consumeLabel(label);
		}
		if (!consumed) {
			super.visitLabel(label);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitLdcInsn(final Object cst) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeLdcInsn(cst);
				}
			}
		} else {
			consumed = consumer.consumeLdcInsn(cst);
		}
		if (!consumed) {
			super.visitLdcInsn(cst);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitIincInsn(final int var, final int increment) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeIincInsn(var, increment);
				}
			}
		} else {
			consumed = consumer.consumeIincInsn(var, increment);
		}
		if (!consumed) {
			super.visitIincInsn(var, increment);
		} else {
			classVisitor.markModified();
		}
	}

	private void verifySwitchInsn(final Label dflt, final Label[] labels) {
		verifyOpcode();
	}

	@Override
	public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label... labels) {
		verifySwitchInsn(dflt, labels);
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeTableSwitchInsn(min, max, dflt, labels);
				}
			}
		} else {
			consumed = consumer.consumeTableSwitchInsn(min, max, dflt, labels);
		}
		if (!consumed) {
			super.visitTableSwitchInsn(min, max, dflt, labels);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {
		verifySwitchInsn(dflt, labels);
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeLookupSwitchInsn(dflt, keys, labels);
				}
			}
		} else {
			consumed = consumer.consumeLookupSwitchInsn(dflt, keys, labels);
		}
		if (!consumed) {
			super.visitLookupSwitchInsn(dflt, keys, labels);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitMultiANewArrayInsn(final String desc, final int dims) {
		verifyOpcode();
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeMultiANewArrayInsn(desc, dims);
				}
			}
		} else {
			consumed = consumer.consumeMultiANewArrayInsn(desc, dims);
		}
		if (!consumed) {
			super.visitMultiANewArrayInsn(desc, dims);
		} else {
			classVisitor.markModified();
		}
	}

	private void verifyTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
	}

	@Override
	public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
		verifyTryCatchBlock(start, end, handler, type);
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeTryCatchBlock(start, end, handler, type);
				}
			}
		} else {
			consumed = consumer.consumeTryCatchBlock(start, end, handler, type);
		}
		if (!consumed) {
			super.visitTryCatchBlock(start, end, handler, type);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitLocalVariable(final String name, final String desc, final String signature, final Label start,
	                               final Label end, final int index) {
		// skip entries whose labels were never resolved, ASM would fail on them
		try {
			start.getOffset();
			end.getOffset();
		} catch (final IllegalStateException e) {
			// Returning here drops the entry for both the consumers and the delegate, and the
			// class is not marked modified.
			return;
		}

		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeLocalVariable(name, desc, signature, start, end, index);
				}
			}
		} else {
			consumed = consumer.consumeLocalVariable(name, desc, signature, start, end, index);
		}
		if (!consumed) {
			super.visitLocalVariable(name, desc, signature, start, end, index);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitLineNumber(final int line, final Label start) {
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeLineNumber(line, start);
				}
			}
		} else {
			consumed = consumer.consumeLineNumber(line, start);
		}
		if (!consumed) {
			super.visitLineNumber(line, start);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		boolean consumed = false;
		final MethodConsumer consumer = getMethodOrCodeConsumer();
		if (consumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeMaxs(maxStack, maxLocals);
				}
			}
		} else {
			consumed = consumer.consumeMaxs(maxStack, maxLocals);
		}
		if (!consumed) {
			super.visitMaxs(maxStack, maxLocals);
		} else {
			classVisitor.markModified();
		}
	}

	@Override
	public void visitEnd() {
		boolean consumed = false;
		if (methodConsumer == null) {
			for (int i = 0; i < consumers.length && !consumed; i++) {
				final MethodConsumer mc = consumers[i];
				if (mc != null) {
					consumed = mc.consumeEnd();
				}
			}
		} else {
			consumed = methodConsumer.consumeEnd();
		}
		if (!consumed) {
			super.visitEnd();
		} else {
			classVisitor.markModified();
		}
	}
}
