package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Lets every method handle lookup access the trampolines. Rewritten call sites may resolve method
 * handles to trampolines, e.g. as invokedynamic bootstrap or lambda implementation methods; the
 * trampolines live in the unnamed module of the bootstrap loader, which a named module only reads
 * once its own classes have been transformed. The transformer makes
 * sun.invoke.util.VerifyAccess.isClassAccessible accept the classes of the trampoline package that
 * the bootstrap loader defines, before any other check.
 */
public final class JdkVerifyAccessTransformer implements ClassFileTransformer, Opcodes {

	private static final String VERIFY_ACCESS_CLASS = "sun.invoke.util.VerifyAccess";
	private static final String VERIFY_ACCESS_SLASH_NAME = VERIFY_ACCESS_CLASS.replace('.', '/');
	private static final String IS_CLASS_ACCESSIBLE = "isClassAccessible";
	private static final String TRAMPOLINES_PREFIX = TrampolineLoader.VALVIREL_CORE_TRAMPOLINES_PACKAGE.replace('/', '.') + '.';

	/**
	 * Registers the transformer, which stays registered so that a later redefinition of
	 * VerifyAccess keeps the change, and retransforms VerifyAccess. Before Java 9 there are no
	 * modules that could deny the access.
	 */
	public static void install(final Instrumentation inst) {
		if (!JREInfo.getHostInfo().isJava9Plus()) {
			return;
		}

		// Registered as able to retransform; without true, retransformClasses would not pass
		// VerifyAccess through this transformer.
		inst.addTransformer(new JdkVerifyAccessTransformer(), true);
		try {
			// A null loader finds VerifyAccess in the bootstrap loader, and false leaves the class
			// uninitialized. Any failure is only reported to the self test, and the agent goes on
			// without the change.
			inst.retransformClasses(Class.forName(VERIFY_ACCESS_CLASS, false, null));
		} catch (final Exception failed) {
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
		}
	}

	@Override
	public byte[] transform(final ClassLoader loader, final String slashName,
			final Class<?> clazz, final ProtectionDomain domain,
			final byte[] initial) {
		// Only the bootstrap loader's VerifyAccess is rewritten; a class of the same name from any
		// other loader is left alone. Returning null keeps the bytes unchanged.
		if (loader != null || !VERIFY_ACCESS_SLASH_NAME.equals(slashName)) {
			return null;
		}
		try {
			final ClassReader reader = new ClassReader(initial);
			// The reader lets ASM copy the untouched methods as they are. Flag 0 computes neither
			// frames nor maxs, so AcceptTrampolines supplies its own frame and stack size.
			final ClassWriter writer = new ClassWriter(reader, 0);
			reader.accept(new ClassVisitor(ASM9, writer) {
				@Override
				public MethodVisitor visitMethod(final int access, final String name,
						final String desc, final String signature, final String[] exceptions) {
					final MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
					if (isClassAccessible(access, name, desc)) {
						return new AcceptTrampolines(visitor, desc);
					}
					return visitor;
				}
			}, ClassReader.EXPAND_FRAMES);
			return writer.toByteArray();
		} catch (final Throwable failed) {
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
			return null;
		}
	}

	/**
	 * The static isClassAccessible whose first parameter is the class to access, in every form the
	 * JDK versions declare.
	 */
	static boolean isClassAccessible(final int access, final String name, final String desc) {
		return IS_CLASS_ACCESSIBLE.equals(name)
				&& (access & ACC_STATIC) != 0
				&& desc.startsWith("(Ljava/lang/Class;")
				&& desc.endsWith(")Z");
	}

	/**
	 * Injects at the start of the method:
	 * <pre>
	 *   if (refc.getClassLoader() == null &amp;&amp; refc.getName().startsWith(TRAMPOLINES_PREFIX)) return true;
	 * </pre>
	 */
	static final class AcceptTrampolines extends MethodVisitor {

		/**
		 * These are the verification types of the parameters, the only live locals at the branch
		 * target. For example, (Ljava/lang/Class;I)Z gives {"java/lang/Class", INTEGER}.
		 */
		private final Object[] argumentFrame;

		AcceptTrampolines(final MethodVisitor visitor, final String desc) {
			super(ASM9, visitor);
			final Type[] arguments = Type.getArgumentTypes(desc);
			argumentFrame = new Object[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				argumentFrame[i] = toFrameType(arguments[i]);
			}
		}

		@Override
		public void visitCode() {
			super.visitCode();
			final Label checkAccess = new Label();
			// Local 0 is the class to access, because the method is static and takes it first.
			super.visitVarInsn(ALOAD, 0);
			super.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;", false);
			super.visitJumpInsn(IFNONNULL, checkAccess);
			super.visitVarInsn(ALOAD, 0);
			super.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
			super.visitLdcInsn(TRAMPOLINES_PREFIX);
			super.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z", false);
			super.visitJumpInsn(IFEQ, checkAccess);
			super.visitInsn(ICONST_1);
			super.visitInsn(IRETURN);
			super.visitLabel(checkAccess);
			// The stack is empty here and only the parameters are live. In this frame form a long
			// or double takes one entry.
			super.visitFrame(F_NEW, argumentFrame.length, argumentFrame, 0, new Object[0]);
			// A frame the original code may have at its first instruction must not share this
			// offset.
			super.visitInsn(NOP);
		}

		@Override
		public void visitMaxs(final int maxStack, final int maxLocals) {
			// startsWith needs two stack slots, the name and the prefix, and the original maximum
			// may be lower.
			super.visitMaxs(Math.max(maxStack, 2), maxLocals);
		}

		private static Object toFrameType(final Type type) {
			switch (type.getSort()) {
			case Type.BOOLEAN:
			case Type.CHAR:
			case Type.BYTE:
			case Type.SHORT:
			case Type.INT:
				// Frames hold every int-like type as INTEGER.
				return INTEGER;
			case Type.FLOAT:
				return FLOAT;
			case Type.LONG:
				return LONG;
			case Type.DOUBLE:
				return DOUBLE;
			default:
				// Objects and arrays go by internal name, e.g. "[I" for an int array.
				return type.getInternalName();
			}
		}
	}
}
