package valvirel.core.recompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.deserial.DeserialConsumerFactory;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.trampolines.NetworkTrampoline;
import valvirel.core.trampolines.SQLTrampoline;
import valvirel.core.trampolines.UncatchableThrowablesTrampoline;
import valvirel.core.utils.UnsafeUtils;

class RecompilerTest implements Opcodes {

	/**
	 * Writes classes the way the agent does and keeps the last class visitor it wrote for.
	 */
	private static final class TestRecompiler extends Recompiler {
		RecompilerClassVisitor visitor;

		TestRecompiler() {
			super(null);
		}

		@Override
		public void reloadAll(Set<Class> toRecompile) {
		}

		@Override
		protected ClassWriterVisitor makeClassWriter(RecompilerClassVisitor recompilerClassVisitor) {
			visitor = recompilerClassVisitor;
			return new ClassWriterVisitor(recompilerClassVisitor, Integer.MAX_VALUE);
		}
	}

	private static final class Loader extends ClassLoader {
		Loader() {
			super(RecompilerTest.class.getClassLoader());
		}

		Class<?> define(String name, byte[] code) {
			return defineClass(name, code, 0, code.length);
		}
	}

	private static RecompiledClass recompile(TestRecompiler recompiler, String name, byte[] code,
			MethodConsumerFactory... factories) {
		RecompiledClass recompiled = new RecompiledClass(false, recompiler, RecompilerTest.class.getClassLoader(), null,
				name, new ClassFileInfo(code), ClassVersionVerifier.make(true), ClassToDisk.configure(new String[0]),
				factories,
				ClassHeaderVerifier.make(FixedOptionValue.make("verbose", OptionSource.DEFAULT, new String[0])),
				false, false);
		recompiled.run();
		return recompiled;
	}

	/**
	 * A public class with one public static method whose body the caller writes.
	 */
	private static byte[] classWithMethod(String name, String method, String desc, java.util.function.Consumer<MethodVisitor> body) {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		cw.visit(V11, ACC_PUBLIC | ACC_SUPER, name, null, "java/lang/Object", null);
		return withMethod(cw, ACC_PUBLIC | ACC_STATIC, method, desc, body);
	}

	/**
	 * A public class with a public no-argument constructor and one public instance method whose
	 * body the caller writes.
	 */
	private static byte[] classWithInstanceMethod(String name, String[] interfaces, String method, String desc,
			java.util.function.Consumer<MethodVisitor> body) {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		cw.visit(V11, ACC_PUBLIC | ACC_SUPER, name, null, "java/lang/Object", interfaces);
		MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		init.visitCode();
		init.visitVarInsn(ALOAD, 0);
		init.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		init.visitInsn(RETURN);
		init.visitMaxs(0, 0);
		init.visitEnd();
		return withMethod(cw, ACC_PUBLIC, method, desc, body);
	}

	private static byte[] withMethod(ClassWriter cw, int access, String method, String desc,
			java.util.function.Consumer<MethodVisitor> body) {
		MethodVisitor mv = cw.visitMethod(access, method, desc, null, null);
		mv.visitCode();
		body.accept(mv);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		cw.visitEnd();
		return cw.toByteArray();
	}

	private static List<String> calls(byte[] code) {
		List<String> calls = new ArrayList<>();
		new ClassReader(code).accept(new ClassVisitor(ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				return new MethodVisitor(ASM9) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
						calls.add(owner + "." + name + desc);
					}

					@Override
					public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
						calls.add("indy " + bsm.getOwner() + "." + bsm.getName());
					}
				};
			}
		}, 0);
		return calls;
	}

	@Test
	void invokeHookOfATrampolineReplacesTheCallSite() throws Exception {
		HookRegistry registry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
		registry.addTrampolineHooks(NetworkTrampoline.class);

		byte[] code = classWithMethod("t/Server", "serve", "(Ljava/net/ServerSocket;)Ljava/net/Socket;", mv -> {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/ServerSocket", "accept", "()Ljava/net/Socket;", false);
			mv.visitInsn(ARETURN);
		});
		InvokeHookConsumerFactory factory = new InvokeHookConsumerFactory(registry);
		assertTrue(factory.shouldProcess(new ClassFileInfo(code)));

		RecompiledClass recompiled = recompile(new TestRecompiler(), "t.Server", code, factory);
		byte[] rewritten = recompiled.getRecompiledClassFile();
		// The receiver is null-checked as the original call would have done, then handed to the hook.
		assertEquals(List.of("valvirel/core/trampolines/BootstrapTrampoline.nullCheck(Ljava/lang/Object;)V",
				"valvirel/core/trampolines/NetworkTrampoline.accept(Ljava/net/ServerSocket;)Ljava/net/Socket;"),
				calls(rewritten));

		// The rewritten class verifies and its call lands in the trampoline; the unbound socket
		// fails there, whichever implementation is registered.
		Method serve = new Loader().define("t.Server", rewritten).getMethod("serve", ServerSocket.class);
		try (ServerSocket socket = new ServerSocket()) {
			InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> serve.invoke(null, socket));
			List<String> frames = new ArrayList<>();
			for (StackTraceElement frame : thrown.getCause().getStackTrace()) {
				frames.add(frame.getClassName() + "." + frame.getMethodName());
			}
			assertTrue(frames.contains(NetworkTrampoline.class.getName() + ".accept"), frames.toString());
		}
	}

	@Test
	void hookedCallOfASuperInterfaceMethodStillReachesIt() throws Exception {
		HookRegistry registry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
		registry.addTrampolineHooks(SQLTrampoline.class);
		// Statement.super.executeLargeUpdate(sql), whose default throws UnsupportedOperationException
		byte[] code = classWithInstanceMethod("t/Stmt", new String[] {"java/sql/Statement"}, "update", "(Ljava/lang/String;)J", mv -> {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitMethodInsn(INVOKESPECIAL, "java/sql/Statement", "executeLargeUpdate", "(Ljava/lang/String;)J", true);
			mv.visitInsn(LRETURN);
		});
		byte[] rewritten = recompile(new TestRecompiler(), "t.Stmt", code, new InvokeHookConsumerFactory(registry))
				.getRecompiledClassFile();

		Class<?> stmt = new Loader().define("t.Stmt", rewritten);
		Object statement = stmt.getConstructor().newInstance();
		Method update = stmt.getMethod("update", String.class);
		assertEquals(UnsupportedOperationException.class,
				assertThrows(InvocationTargetException.class, () -> update.invoke(statement, "delete")).getCause().getClass());
	}

	@Test
	void hookedMethodReferenceCapturingALongStillLinks() throws Exception {
		HookRegistry registry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
		registry.addTrampolineHooks(SQLTrampoline.class);
		Handle metafactory = new Handle(H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory",
				"(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
						+ "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
						+ "Ljava/lang/invoke/CallSite;", false);
		// length -> clob.getSubString(pos, length)
		byte[] code = classWithMethod("t/Lazy", "part", "(Ljava/sql/Clob;J)Ljava/util/function/IntFunction;", mv -> {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(LLOAD, 1);
			mv.visitInvokeDynamicInsn("apply", "(Ljava/sql/Clob;J)Ljava/util/function/IntFunction;", metafactory,
					Type.getType("(I)Ljava/lang/Object;"),
					new Handle(H_INVOKEINTERFACE, "java/sql/Clob", "getSubString", "(JI)Ljava/lang/String;", true),
					Type.getType("(I)Ljava/lang/String;"));
			mv.visitInsn(ARETURN);
		});
		byte[] rewritten = recompile(new TestRecompiler(), "t.Lazy", code, new InvokeHookConsumerFactory(registry))
				.getRecompiledClassFile();

		Method part = new Loader().define("t.Lazy", rewritten).getMethod("part", java.sql.Clob.class, long.class);
		assertTrue(part.invoke(null, null, 1L) instanceof java.util.function.IntFunction);
	}

	@Test
	void callsToUnhookedMethodsLeaveTheClassAsItWas() {
		HookRegistry registry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
		registry.addTrampolineHooks(NetworkTrampoline.class);
		byte[] code = classWithMethod("t/Plain", "close", "(Ljava/net/ServerSocket;)V", mv -> {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/ServerSocket", "close", "()V", false);
			mv.visitInsn(RETURN);
		});
		InvokeHookConsumerFactory factory = new InvokeHookConsumerFactory(registry);
		assertFalse(factory.shouldProcess(new ClassFileInfo(code)));
		assertFalse(recompile(new TestRecompiler(), "t.Plain", code, factory).isCodeModified());
	}

	@Test
	void callsAfterADynamicConstantAreStillFound() {
		HookRegistry registry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
		registry.addTrampolineHooks(NetworkTrampoline.class);
		byte[] code = classWithMethod("t/Server", "serve", "(Ljava/net/ServerSocket;)Ljava/net/Socket;", mv -> {
			mv.visitLdcInsn(new ConstantDynamic("none", "Ljava/lang/Object;", new Handle(H_INVOKESTATIC,
					"java/lang/invoke/ConstantBootstraps", "nullConstant",
					"(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;", false)));
			mv.visitInsn(POP);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/ServerSocket", "accept", "()Ljava/net/Socket;", false);
			mv.visitInsn(ARETURN);
		});
		assertTrue(new InvokeHookConsumerFactory(registry).shouldProcess(new ClassFileInfo(code)));
	}

	@Test
	void stringConcatenationBootstrapsThroughTheTrampoline() throws Exception {
		Handle makeConcat = new Handle(H_INVOKESTATIC, "java/lang/invoke/StringConcatFactory", "makeConcatWithConstants",
				"(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;",
				false);
		byte[] code = classWithMethod("t/Concat", "join", "(Ljava/lang/String;I)Ljava/lang/String;", mv -> {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ILOAD, 1);
			mv.visitInvokeDynamicInsn("makeConcatWithConstants", "(Ljava/lang/String;I)Ljava/lang/String;", makeConcat,
					"\u0001-\u0001");
			mv.visitInsn(ARETURN);
		});
		StringConcatFactoryJdk9PlusConsumerFactory factory = new StringConcatFactoryJdk9PlusConsumerFactory();
		byte[] rewritten = recompile(new TestRecompiler(), "t.Concat", code, factory).getRecompiledClassFile();

		assertEquals(List.of("indy valvirel/core/trampolines/StringConcatFactoryTrampoline.makeConcatWithConstants"),
				calls(rewritten));
		// With no implementation registered the trampoline hands out the plain call site.
		Method join = new Loader().define("t.Concat", rewritten).getMethod("join", String.class, int.class);
		assertEquals("a-7", join.invoke(null, "a", 7));
	}

	@Test
	void clearedAccessFlagsReachTheWrittenMethod() throws Exception {
		TestRecompiler recompiler = new TestRecompiler();
		recompile(recompiler, "t.Seed", classWithMethod("t/Seed", "m", "()V", mv -> mv.visitInsn(RETURN)));
		ClassWriterVisitor writer = new ClassWriterVisitor(recompiler.visitor, 0);
		ClassWriter cw = writer.getClassWriter();
		cw.visit(V11, ACC_PUBLIC | ACC_SUPER, "t/Native", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_NATIVE, "answer", "()I", null, null);

		int flags = writer.resetAccessFlagsByAND(mv, ~ACC_NATIVE);
		assertEquals(ACC_PUBLIC | ACC_STATIC, flags);

		mv.visitCode();
		mv.visitIntInsn(BIPUSH, 42);
		mv.visitInsn(IRETURN);
		mv.visitMaxs(1, 0);
		mv.visitEnd();
		cw.visitEnd();
		Method answer = new Loader().define("t.Native", writer.toByteArray()).getMethod("answer");
		assertFalse(Modifier.isNative(answer.getModifiers()));
		assertEquals(42, answer.invoke(null));
	}

	@Test
	void injectedHandlerIsTheInnermostOne() {
		// readUTF inside an existing try block: the deserial consumer wraps the call in a handler
		// of its own, which must come before the enclosing one in the exception table.
		byte[] code = classWithMethod("t/Reader", "read", "(Ljava/io/DataInputStream;)Ljava/lang/String;", mv -> {
			Label start = new Label(), end = new Label(), handler = new Label();
			mv.visitTryCatchBlock(start, end, handler, "java/io/IOException");
			mv.visitLabel(start);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/DataInputStream", "readUTF", "()Ljava/lang/String;", false);
			mv.visitLabel(end);
			mv.visitInsn(ARETURN);
			mv.visitLabel(handler);
			mv.visitInsn(POP);
			mv.visitLdcInsn("failed");
			mv.visitInsn(ARETURN);
		});
		byte[] rewritten = recompile(new TestRecompiler(), "t.Reader", code, new DeserialConsumerFactory())
				.getRecompiledClassFile();
		assertNotNull(rewritten);

		List<String> handlerTypes = new ArrayList<>();
		new ClassReader(rewritten).accept(new ClassVisitor(ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				return new MethodVisitor(ASM9) {
					@Override
					public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
						handlerTypes.add(String.valueOf(type));
					}
				};
			}
		}, 0);
		assertEquals(List.of("null", "java/io/IOException"), handlerTypes);
	}

	/**
	 * A handler for Throwable that keeps or drops what it caught, and one for
	 * InvocationTargetException, let every other throwable in but rethrow an agent block.
	 */
	@Test
	void catchAllHandlersRethrowAnAgentBlock() throws Exception {
		// The trampoline refuses construction outside the bootstrap loader, so the implementation
		// is allocated and installed as its constructor would install it.
		Field impl = UncatchableThrowablesTrampoline.class.getDeclaredField("impl");
		impl.setAccessible(true);
		impl.set(null, UnsafeUtils.allocateInstance(UncatchableThrowablesTrampolineImpl.class));
		Method keep = catching("t.Keep", "java/lang/Throwable", mv -> mv.visitVarInsn(ASTORE, 1));
		Method drop = catching("t.Drop", "java/lang/reflect/InvocationTargetException", mv -> mv.visitInsn(POP));
		UncatchableThrowable block = new UncatchableThrowable(null);

		assertEquals("handled", keep.invoke(null, new IllegalStateException()));
		assertEquals(block, assertThrows(InvocationTargetException.class, () -> keep.invoke(null, block)).getCause());
		assertEquals("handled", drop.invoke(null, new InvocationTargetException(new Error())));
		assertEquals(block, assertThrows(InvocationTargetException.class,
				() -> drop.invoke(null, new InvocationTargetException(block))).getCause());
	}

	/**
	 * A method that throws its argument inside a try block whose handler starts as the caller
	 * writes it and then returns "handled", as rewritten by the consumer.
	 */
	private static Method catching(String name, String type, java.util.function.Consumer<MethodVisitor> handlerStart) throws Exception {
		byte[] code = classWithMethod(name.replace('.', '/'), "run", "(Ljava/lang/Throwable;)Ljava/lang/String;", mv -> {
			Label start = new Label(), end = new Label(), handler = new Label();
			mv.visitTryCatchBlock(start, end, handler, type);
			mv.visitLabel(start);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitInsn(ATHROW);
			mv.visitLabel(end);
			mv.visitLabel(handler);
			handlerStart.accept(mv);
			mv.visitLdcInsn("handled");
			mv.visitInsn(ARETURN);
		});
		byte[] rewritten = recompile(new TestRecompiler(), name, code, new UncatchableThrowableConsumerFactory()).getRecompiledClassFile();
		return new Loader().define(name, rewritten).getMethod("run", Throwable.class);
	}
}
