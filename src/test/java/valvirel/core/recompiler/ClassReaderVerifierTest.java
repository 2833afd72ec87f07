package valvirel.core.recompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.logging.ClassToDisk;

class ClassReaderVerifierTest implements Opcodes {

	private static final ClassToDisk NO_LOG = ClassToDisk.configure(new String[0]);

	/**
	 * A class whose single method calls t/Other.&lt;callee&gt; with the given descriptor.
	 */
	private static byte[] classCalling(String callee, String descriptor, String... interfaces) {
		ClassWriter cw = new ClassWriter(0);
		cw.visit(V11, ACC_PUBLIC | ACC_SUPER, "t/Caller", null, "java/lang/Object", interfaces);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "run", "()V", null, null);
		mv.visitCode();
		mv.visitMethodInsn(INVOKESTATIC, "t/Other", callee, descriptor, false);
		mv.visitInsn(RETURN);
		mv.visitMaxs(8, 0);
		mv.visitEnd();
		cw.visitEnd();
		return cw.toByteArray();
	}

	private static ClassReaderVerifier verify(byte[] code) {
		return new ClassReaderVerifier(false, "t.Caller", code, 0, code.length, NO_LOG);
	}

	@ParameterizedTest
	@ValueSource(strings = {"(I", "I", "(I)", "(I)VV", "(Q)V", "(L;)V", "(Ljava/lang/String)V", "([)V", "(V)V"})
	void malformedMethodDescriptorsAreRejected(String descriptor) {
		byte[] code = classCalling("m", descriptor);
		assertThrows(ClassFormatError.class, () -> verify(code));
	}

	@Test
	void wellFormedMethodDescriptorsAreAccepted() {
		ClassWriter cw = new ClassWriter(0);
		cw.visit(V11, ACC_PUBLIC | ACC_SUPER, "t/Caller", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "run", "()V", null, null);
		mv.visitCode();
		for (String descriptor : new String[] {"()V", "([[ILjava/lang/String;JD)[Ljava/lang/Object;", "(BCFSZ)La/B;"}) {
			mv.visitMethodInsn(INVOKESTATIC, "t/Other", "m", descriptor, false);
		}
		mv.visitInsn(RETURN);
		mv.visitMaxs(16, 0);
		mv.visitEnd();
		cw.visitEnd();
		byte[] code = cw.toByteArray();
		assertEquals("t/Caller", verify(code).getClassName());
	}

	@Test
	void dynamicConstantsAreAccepted() {
		ClassWriter cw = new ClassWriter(0);
		cw.visit(V11, ACC_PUBLIC | ACC_SUPER, "t/Caller", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "run", "()V", null, null);
		mv.visitCode();
		mv.visitLdcInsn(new ConstantDynamic("none", "Ljava/lang/Object;", new Handle(H_INVOKESTATIC,
				"java/lang/invoke/ConstantBootstraps", "nullConstant",
				"(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;", false)));
		mv.visitInsn(POP);
		mv.visitInsn(RETURN);
		mv.visitMaxs(1, 0);
		mv.visitEnd();
		cw.visitEnd();
		assertEquals("t/Caller", verify(cw.toByteArray()).getClassName());
	}

	@Test
	void interfaceEntryThatIsNoClassConstantIsRejected() {
		byte[] code = classCalling("m", "()V", "t/Marker");
		ClassReader reader = new ClassReader(code);
		// point the interface entry at the Utf8 name of this class instead of a Class constant
		int thisClassIndex = reader.readUnsignedShort(reader.header + 2);
		int utf8Index = reader.readUnsignedShort(reader.getItem(thisClassIndex));
		code[reader.header + 8] = (byte) (utf8Index >> 8);
		code[reader.header + 9] = (byte) utf8Index;
		assertThrows(ClassFormatError.class, () -> verify(code));
	}

	@Test
	void namesWithMultiByteCharactersReachTheVisitorAsWritten() {
		String name = "\u00e9t\u00e9\u20ac\ud834\udd1e\u0000";
		byte[] code = classCalling(name, "()V");
		List<String> names = new ArrayList<>();
		verify(code).accept(new ClassVisitor(ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String methodName, String desc, String signature, String[] exceptions) {
				return new MethodVisitor(ASM9) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String calleeName, String calleeDesc, boolean itf) {
						names.add(calleeName);
					}
				};
			}
		}, 0);
		assertEquals(List.of(name), names);
	}
}
