/*
 * Rewrites loaded classes with ASM so that each athrow first passes the thrown object and the
 * class name to the static traceThrow trampoline, and each catch handler entry passes the caught
 * object to traceCatch. initialize registers the transformer once with the Instrumentation API
 * and, if asked, sends already loaded classes through it by retransformation. ClassVisitorImpl
 * records the class name and major version that MethodVisitorImpl reads while inserting calls.
 * Try-catch records collected into a CatchBlock chain let visitLabel recognise handler entries,
 * and visitMaxs adds the extra operand stack the inserted calls need.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.TraceExceptionsTrampoline;
import valvirel.core.utils.ClassMatcher;

/**
 * Class File Transformer responsible for enhancing a class with exception
 * tracing if possible.
 */
public final class TraceExceptionsTransformer implements ClassFileTransformer,
		Opcodes {

	/**
	 * These classes and their nested classes are loaded and initialized through the bootstrap
	 * loader when this class is initialized. Because initialize is static, this runs before
	 * addTransformer, so these classes never reach transform at load time.
	 */
	private static final String PRELOAD_CLASS_LIST[] = { "java.lang.Long", };

	static {
		try {
			for (final String preload : PRELOAD_CLASS_LIST) {
				Class<?> clazz = Class.forName(preload, true,
						(ClassLoader) null);
				for (Class<?> inner : clazz.getDeclaredClasses()) {
					Class.forName(inner.getName(), true,
							(ClassLoader) null);
				}
			}
		} catch (final ClassNotFoundException unknown) {
			// should never happen
			throw new AssertionError(unknown.toString());
		}
	}

	/**
	 * Set on the first enabled call before any work is done, so a later call returns even if the
	 * first one threw.
	 */
	private static boolean initialized;
	/**
	 * These classes are skipped both by transform and in the retransformation list: the core types
	 * Object, Class and Throwable, and the classes that make up this tracer.
	 */
	private static final ClassMatcher DONT_TRANSFORM = new ClassMatcher(
			Object.class, Class.class, Throwable.class, TraceExceptions.class,
			TraceExceptionsTrampoline.class,
			TraceExceptionsTransformer.class,
			TraceExceptionsTrampolineImpl.class, ClassVisitorImpl.class,
			MethodVisitorImpl.class, CatchBlock.class);

	public static void initialize(final Instrumentation api) {
		if (!TraceExceptions.ENABLED || initialized) {
			return;
		}
		initialized = true;

		new TraceExceptionsTrampolineImpl();

		final boolean redefine = Boolean
				.getBoolean("valvirel.core.env.TraceExceptions.redefine");

		// This must be true, because retransformClasses below only passes classes through
		// transformers that were added as retransform-capable.
		final boolean canRetransform = true;
		api.addTransformer(new TraceExceptionsTransformer(), canRetransform);

		// Classes loaded before the agent started are only instrumented when the system property
		// "valvirel.core.env.TraceExceptions.redefine" is true.
		if (redefine) {
			try {
				Class<?>[] allClasses = api.getAllLoadedClasses();

				// Compacts the array in place: each class worth retransforming is moved down to
				// index kept. Example: 10 loaded classes of which 3 are arrays or excluded leave
				// kept = 7 and a new 7-element array.
				int kept = 0;
				for (int i = 0; i < allClasses.length; i++) {
					final Class<?> next = allClasses[i];
					if (DONT_TRANSFORM.contains(next) || next.isPrimitive()
							|| next.isArray() || !api.isModifiableClass(next)) {
						continue;
					}
					allClasses[kept++] = next;
				}
				if (kept < allClasses.length) {
					final Class<?>[] newClasses = new Class<?>[kept];
					System.arraycopy(allClasses, 0, newClasses, 0, kept);
					allClasses = newClasses;
				}
				api.retransformClasses(allClasses);
			} catch (final Throwable unknown) {
				final InternalError operror = new InternalError();
				operror.initCause(unknown);
				throw operror;
			}
		}
	}

	@Override
	public byte[] transform(final ClassLoader loader, String slashName,
			final Class<?> clazz, final ProtectionDomain domain,
			final byte[] initial) throws IllegalClassFormatException {

		// A null return tells the JVM to keep the class bytes as given.
		if (DONT_TRANSFORM.contains(clazz)) {
			return null;
		}
		// Classes arriving without a name are traced only when traceNullNameClasses is set; their
		// name is then read from the class bytes.
		if (slashName == null
				&& !TraceExceptions.traceNullNameClasses) {
			return null;
		}
		try {
			final ClassReader reader = new ClassReader(initial);

			if (slashName == null) {
				slashName = reader.getClassName();
			}

			// Flag 0 turns off automatic max-stack and frame computation. That is why visitMaxs
			// adds addStack by hand and frames are passed through as read.
			final ClassWriter writer = new ClassWriter(reader, 0);
			final ClassVisitorImpl visitor = new ClassVisitorImpl(writer);

			// EXPAND_FRAMES delivers every frame uncompressed, so visitFrame receives the full
			// operand stack of a handler frame.
			reader.accept(visitor, ClassReader.EXPAND_FRAMES);

			// Nothing was inserted, so the original bytes are kept rather than a rewritten copy.
			if (!visitor.modified) {
				return null;
			}
			final byte[] result = writer.toByteArray();
			return result;
		} catch (final Throwable unknown) {
			System.err.println("Oceanic Agent error (" 
					+ "TraceExceptions): " 
					+ "transform failed for '" 
					+ slashName + "'");
			unknown.printStackTrace();
			return null;
		}
	}

	static final class TraceExceptionsTrampolineImpl extends 
			TraceExceptionsTrampoline {

		@Override
		protected void traceCatchImpl(final Throwable trown, 
				final String className) {
			TraceExceptions.traceCatch(trown, className);
		}

		@Override
		protected void traceThrowImpl(final Throwable trown, 
				final String className) {
			TraceExceptions.traceThrow(trown, className);
		}

	}

	/**
	 * Holds per-class state shared with its method visitors: the name goes into every inserted
	 * call, the version decides when catch hooks are inserted, and any insertion sets modified.
	 */
	static final class ClassVisitorImpl extends ClassVisitor {

		int majorVersion;
		String className;
		boolean modified;

		ClassVisitorImpl(final ClassWriter writer) {
			super(Opcodes.ASM9, writer);
		}

		@Override
		public void visit(final int version, final int access, 
				final String name,
				final String signature, final String superName, 
				final String interfaces[]) {
			// The version int keeps the major version in its low 16 bits and the minor above them;
			// the char cast keeps the low half, e.g. 0x0003002D gives 45.
			majorVersion = (char) version;
			className = name;
			super.visit(version, access, name, signature, superName, 
			interfaces);
		}

		@Override
		public MethodVisitor visitMethod(final int flags, final String name,
				final String desc, final String signature, 
				final String exceptions[]) {
			return new MethodVisitorImpl(this, 
					super.visitMethod(flags, name,
					desc, signature, exceptions));
		}

	}

	static final class MethodVisitorImpl extends MethodVisitor {

		private final ClassVisitorImpl classVisitor;
		/**
		 * ASM reports try-catch blocks before the labels they name are visited, so this chain is
		 * complete before visitLabel looks up a handler.
		 */
		private CatchBlock catchBlockChain;
		/**
		 * Holds a handler found at a label in a version 51+ class while it waits for the frame
		 * that follows that label.
		 */
		private CatchBlock pendingCatchBlockForFrame;
		/**
		 * The largest extra stack depth any inserted sequence in this method needs.
		 */
		private int addStack;

		MethodVisitorImpl(final ClassVisitorImpl clazzVisitor, 
				final MethodVisitor visitor) {
			super(Opcodes.ASM9, visitor);
			this.classVisitor = clazzVisitor;
		}

		/**
		 * With this empty body, rewritten methods carry no local variable names or ranges.
		 */
		@Override
		public void visitLocalVariable(final String name, 
				final String desc, final String signature,
				final Label start, final Label end, final int index) {
			// local variable records are dropped
		}

		@Override
		public void visitFrame(final int type, final int nLocal,
				final Object[] local,
				final int nStack, final Object[] stack) {
			// The frame describes the state at the handler's first instruction, so the hook must
			// follow the frame rather than sit between the label and the frame.
			super.visitFrame(type, nLocal, local, nStack, stack);
			if (pendingCatchBlockForFrame != null) {
				injectCatchHook(pendingCatchBlockForFrame, (String) stack[0]);
				pendingCatchBlockForFrame = null;
			}
		}

		@Override
		public void visitInsn(final int inst) {
			// Before athrow the thrown object is on top of the stack; DUP and the name push two
			// more slots, traceThrow consumes both, and athrow still finds the original object.
			if (TraceExceptions.traceThrows) {
				if (inst == Opcodes.ATHROW) {
					classVisitor.modified = true;
					addStack = Math.max(2, addStack);
					// pass a copy of the thrown object and the class name
					// to the trampoline before the athrow
					super.visitInsn(Opcodes.DUP);
					super.visitLdcInsn(classVisitor.className
							.replace('/', '.'));
					super.visitMethodInsn(Opcodes.INVOKESTATIC,
							TraceExceptionsTrampoline.class.getName()
									.replace('.', '/'), "traceThrow",
							"(Ljava/lang/Throwable;Ljava/lang/String;)V",
							false);
				}
			}
			super.visitInsn(inst);
		}

		@Override
		public void visitLabel(final Label label) {
			super.visitLabel(label);
			if (TraceExceptions.traceCatches) {
				if (catchBlockChain == null) {
					return;
				}
				final CatchBlock catchBlock = catchBlockChain
						.getCatchBlockFor(label);
				if (catchBlock == null) {
					return;
				}
				// Class files from version 51 (Java 7) on carry a stack map frame at each handler,
				// so the hook waits for visitFrame; older files get the hook right after the
				// label.
				if (classVisitor.majorVersion >= Opcodes.V1_7) {
					pendingCatchBlockForFrame = catchBlock;
				} else {
					injectCatchHook(catchBlock, null);
				}
			}
		}

		/**
		 * At handler entry the stack holds only the caught object; DUP and the name bring it to
		 * three, and traceCatch pops the copy and the name, leaving the object for the handler's
		 * own code.
		 */
		private void injectCatchHook(final CatchBlock catchBlock,
				final String type) {
			classVisitor.modified = true;
			addStack = Math.max(3, addStack);
			super.visitInsn(Opcodes.DUP); // stack now has trown, trown
			super.visitLdcInsn(classVisitor.className.replace('/', '.'));
			super.visitMethodInsn(Opcodes.INVOKESTATIC,
					TraceExceptionsTrampoline.class.getName().replace('.', '/'),
					"traceCatch", "(Ljava/lang/Throwable;Ljava/lang/String;)V",
					false);
		}

		@Override
		public void visitTryCatchBlock(final Label start, final Label end,
				final Label handler, final String type) {
			super.visitTryCatchBlock(start, end, handler, type);
			if (TraceExceptions.traceCatches) {
				// The head node starts with no label and is claimed by the first handler added.
				if (catchBlockChain == null) {
					catchBlockChain = new CatchBlock(null);
				}
				catchBlockChain.addToCatchBlock(handler, type);
			}
		}

		@Override
		public void visitMaxs(final int stack, final int locals) {
			// Adds the extra depth to the original maximum, since the writer does no computation
			// of its own.
			super.visitMaxs(stack + addStack, locals);
		}

	}

	/**
	 * Internal data structure for tracking catch blocks and their possible
	 * catch types.
	 */
	public static final class CatchBlock {

		private static final int TYPES_SIZE_INCREMENT = 4;

		/**
		 * A node's label stays null until matchLabel claims it. types holds a single String while
		 * typesCount is 1 and a String[] once a second distinct type arrives; only the first
		 * typesCount array elements count.
		 */
		CatchBlock nextBlock;
		Label label;
		int typesCount;
		Object types;

		private CatchBlock(final CatchBlock next) {
			this.nextBlock = next;
		}

		public int getTypeCount() {
			return typesCount;
		}

		/**
		 * Returns the catch type for given index.
		 *
		 * @param index The index of the returned type.
		 * @return the internal type name of the Throwable
		 */
		public String getType(final int index) {
			if (index == 0 && types instanceof String) {
				return (String) types;
			} else {
				return ((String[]) types)[index];
			}
		}

		/**
		 * Resets the chain for reuse.
		 */
		public void resetChain() {
			// Labels and counts are cleared, but the nodes and their type storage are kept, so
			// later adds reclaim the nodes and overwrite the types from index 0.
			CatchBlock block = this;
			do {
				block.label = null;
				block.typesCount = 0;
				block = block.nextBlock;
			} while (block != null);
		}

		public CatchBlock getCatchBlockFor(final Label forLabel) {
			CatchBlock block = this;
			while (block != null && block.label != forLabel) {
				block = block.nextBlock;
			}
			return block; // null if no block has this label
		}

		public CatchBlock addToCatchBlock(final Label forLabel,
				final String cType) {
			// The first node whose label is null or equal to forLabel takes the type. When every
			// node holds another label, a new node is linked right after this one and claimed
			// through recursion; e.g. head L1, then L2, then L3 gives the order L1, L3, L2, which
			// lookups don't mind.
			CatchBlock block = this;
			do {
				if (block.matchLabel(forLabel)) {
					return block.addCatchType(cType);
				}
				block = block.nextBlock;
			} while (block != null);
			this.nextBlock = new CatchBlock(nextBlock);
			return nextBlock.addToCatchBlock(forLabel, cType);
		}

		/**
		 * An unclaimed node takes forLabel here, so the first free node on the walk is claimed.
		 */
		private boolean matchLabel(final Label forLabel) {
			if (this.label == null) {
				this.label = forLabel;
			}
			return this.label == forLabel;
		}

		private CatchBlock addCatchType(final String cType) {
			// A null catch type marks a catch-all handler, which is recorded as
			// java/lang/Throwable.
			final String type = cType == null ? "java/lang/Throwable" : cType;
			typesCount++;
			if (!(types instanceof String[])) {
				if (this.typesCount == 1) {
					this.types = type;
					return this;
				}
				// shortcut for identical duplicates
				// there might be other duplications in 
				// the types that will not be shortcutted
				if (type.equals(types)) {
					// The count was already raised to 2 above, so it is set back.
					this.typesCount = 1;
					return this;
				}
				// Example: types A then B give {A, B, null, null} with typesCount 2.
				final String newTypes[] = new String[TYPES_SIZE_INCREMENT];
				newTypes[0] = (String) types;
				newTypes[1] = type;
				types = newTypes;
				return this;
			} else {
				String[] oldTypes = (String[]) types;
				// The array grows once the count passes its length: a fifth type in a length-4
				// array gives a new array of length 5 + 4 = 9.
				if (typesCount > oldTypes.length) {
					final String newTypes[] = new String[typesCount
							+ TYPES_SIZE_INCREMENT];
					System.arraycopy(oldTypes, 0, newTypes, 0, oldTypes.length);
					oldTypes = newTypes;
					types = newTypes;
				}
				oldTypes[typesCount - 1] = type;
				return this;
			}
		}
	}
}
