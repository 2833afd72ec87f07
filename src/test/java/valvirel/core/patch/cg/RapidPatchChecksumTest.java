package valvirel.core.patch.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.checksum.CanonicalText;
import valvirel.core.patch.cg.checksum.DualCanonicalTextConsumer;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.PatchDescription;

class RapidPatchChecksumTest implements Opcodes {

	/**
	 * t/Greeter with greet() returning the given text.
	 */
	static byte[] greeter(String greeting) {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
		cw.visit(V11, ACC_PUBLIC | ACC_SUPER, "t/Greeter", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "greet", "()Ljava/lang/String;", null, null);
		mv.visitCode();
		mv.visitLdcInsn(greeting);
		mv.visitInsn(ARETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		cw.visitEnd();
		return cw.toByteArray();
	}

	static DualCanonicalTextConsumer canonicalText(byte[] code) throws IOException {
		DualCanonicalTextConsumer consumer = new DualCanonicalTextConsumer();
		CanonicalText.createText(ClassFile.read(new ByteSequence(code)), consumer);
		return consumer;
	}

	/**
	 * A patch of t/Greeter.greet() whose only variant, bound to the given checksum, returns "new".
	 */
	static byte[] greetPatch(int checksum) throws IOException {
		return greetPatch("t/Greeter", checksum);
	}

	static byte[] greetPatch(String className, int checksum) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0xBEEFBABE);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(7);
		for (String utf8 : new String[] {className, "greet", "()Ljava/lang/String;", "Code", "new"}) {
			out.writeByte(1);
			out.writeUTF(utf8);
		}
		out.writeByte(8);
		out.writeShort(5);
		out.writeShort(1);          // target class
		out.writeInt(0x80000000);   // priority 0
		out.writeInt(0);
		out.writeShort(1);          // one method
		out.writeShort(2);
		out.writeShort(3);
		out.writeShort(1);          // one variant
		out.writeShort(1);
		out.writeInt(checksum);
		out.writeShort(2);          // relocations: the Code name and the ldc_w operand
		out.writeInt(2);
		out.writeInt(17);
		out.writeInt(24);
		out.writeShort(1);          // attributes blob: one Code attribute
		out.writeShort(4);
		out.writeInt(16);
		out.writeShort(1);
		out.writeShort(0);
		out.writeInt(4);
		out.writeByte(LDC + 1);     // ldc_w #6
		out.writeShort(6);
		out.writeByte(ARETURN);
		out.writeShort(0);
		out.writeShort(0);
		out.flush();
		return bytes.toByteArray();
	}

	private static byte[] applyPatch(byte[] patch, byte[] code) throws IOException {
		PatchDescription description = new PatchDescription("greet.classpatch", ClassPatch.parse(new ByteSequence(patch)));
		return ClassBytesTransformer.create(List.of(description), CombinedPatchSensor.NOOP).transfrom("t/Greeter", code);
	}

	static Object greet(byte[] code) throws Exception {
		Class<?> greeter = new ClassLoader(RapidPatchChecksumTest.class.getClassLoader()) {
			Class<?> define() {
				return defineClass("t.Greeter", code, 0, code.length);
			}
		}.define();
		return greeter.getMethod("greet").invoke(null);
	}

	@Test
	void variantBoundToTheClassChecksumReplacesTheMethod() throws Exception {
		byte[] code = greeter("old");
		byte[] patched = applyPatch(greetPatch(canonicalText(code).finishAndGetHash()), code);
		assertEquals("new", greet(patched));
	}

	@Test
	void variantForAnotherBuildOfTheClassIsNotApplied() throws Exception {
		byte[] otherBuild = greeter("older");
		int otherChecksum = canonicalText(otherBuild).finishAndGetHash();
		byte[] code = greeter("old");
		assertNotEquals(otherChecksum, canonicalText(code).finishAndGetHash());
		assertNull(applyPatch(greetPatch(otherChecksum), code));
	}

	@Test
	void methodBodiesCountEvenWhenTheConstantsAreTheSame() throws Exception {
		byte[][] builds = new byte[2][];
		for (int opcode : new int[] {IADD, ISUB}) {
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			cw.visit(V11, ACC_PUBLIC | ACC_SUPER, "t/Calc", null, "java/lang/Object", null);
			MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "apply", "(II)I", null, null);
			mv.visitCode();
			mv.visitVarInsn(ILOAD, 0);
			mv.visitVarInsn(ILOAD, 1);
			mv.visitInsn(opcode);
			mv.visitInsn(IRETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
			cw.visitEnd();
			builds[opcode == IADD ? 0 : 1] = cw.toByteArray();
		}
		assertNotEquals(canonicalText(builds[0]).finishAndGetHash(), canonicalText(builds[1]).finishAndGetHash());
	}

	@Test
	void everyConstantIsWrittenByContentPastWideConstantsAndWithBootstrapMethods() throws Exception {
		Handle makeConcat = new Handle(H_INVOKESTATIC, "java/lang/invoke/StringConcatFactory", "makeConcatWithConstants",
				"(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;",
				false);
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V11, ACC_PUBLIC | ACC_SUPER, "t/Mixed", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "mix", "(Ljava/lang/String;)Ljava/lang/String;", null, null);
		mv.visitCode();
		mv.visitLdcInsn(1234567890123L);
		mv.visitInsn(POP2);
		mv.visitLdcInsn("after the long");
		mv.visitInsn(POP);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitInvokeDynamicInsn("makeConcatWithConstants", "(Ljava/lang/String;)Ljava/lang/String;", makeConcat, "<\u0001>");
		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "trim", "()Ljava/lang/String;", false);
		mv.visitInsn(ARETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		cw.visitEnd();

		DualCanonicalTextConsumer text = canonicalText(cw.toByteArray());
		String lines = text.getString();
		assertTrue(lines.contains("\n0000011F71FB04CB\n"), lines);
		assertTrue(lines.contains("\nvalue,after the long\n"), lines);
		assertTrue(lines.contains("\nMethodRef,java/lang/String,trim,()Ljava/lang/String;\n"), lines);
		assertTrue(lines.contains("\nInvokeDynamic,((InvokeStaticMethodRef,MethodRef,java/lang/invoke/StringConcatFactory,makeConcatWithConstants,"), lines);
		assertTrue(lines.contains("\nclass,33,t/Mixed,java/lang/Object\n"), lines);
		assertTrue(lines.contains("\nmethod,mix,(Ljava/lang/String;)Ljava/lang/String;,Code,"), lines);
	}
}
