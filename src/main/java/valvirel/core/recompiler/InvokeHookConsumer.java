/*
 * Rewrites call instructions in a method being recompiled so that calls to members with a
 * registered invoke hook go to a static hook method instead. For plain calls, consumeMethodInsn
 * asks the target class's InvokeHookInfo for a hook, passing the member and the calling class. It
 * then emits the hook call in place of the original: virtual and interface calls first null-check
 * a receiver copy, and invokespecial gets a run-time instanceof branch. For invokedynamic, the
 * bootstrap handle and any handle arguments are swapped, and a LambdaMetafactory call site type is
 * rewritten when needed. True means replacement code went through the injector.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.trampolines.BootstrapTrampoline;

class InvokeHookConsumer extends MethodConsumer implements Opcodes {

	/**
	 * Matches only the standard metafactory bootstrap, by exact owner, name and descriptor.
	 */
	private static final String LAMBDAMETAFACTORY_OWNER =
			"java/lang/invoke/LambdaMetafactory";
	private static final String METAFACTORY_NAME = "metafactory";
	private static final String METAFACTORY_DESC =
			"(Ljava/lang/invoke/MethodHandles$Lookup;"
			+ "Ljava/lang/String;"
			+ "Ljava/lang/invoke/MethodType;"
			+ "Ljava/lang/invoke/MethodType;"
			+ "Ljava/lang/invoke/MethodHandle;"
			+ "Ljava/lang/invoke/MethodType;"
			+ ")Ljava/lang/invoke/CallSite;";
	/**
	 * Owner prefix used to tell whether a handle moved from a foreign target onto a hook.
	 */
	private static final String VALVIREL_OWNER = "valvirel/";

	private final HookRegistry hookRegistry;

	InvokeHookConsumer(RecompilerClassVisitor visitor, HookRegistry hookRegistry) {
		super(visitor);
		this.hookRegistry = hookRegistry;
	}

	@Override
	public boolean consumeInvokeDynamicInsn(String name, String desc,
											Handle bsm, Object... bsmArgs) {

		boolean trapped = false;
		Handle trappedBsm = injectHandleHook(bsm);
		if (bsm != trappedBsm) {
			bsm = trappedBsm;
			trapped = true;
		}

		// A null bsmArgs array skips the loop. Handles are replaced in place in this array, which
		// is then passed to the injector.
		for (int nextArg = 0; 
				bsmArgs != null && nextArg < bsmArgs.length; 
				nextArg++) {
			Object arg = bsmArgs[nextArg];
			if (arg instanceof Handle) {
				Handle beforeArg = (Handle) arg;
				Handle trappedArg = injectHandleHook(beforeArg);
				if (beforeArg != trappedArg) {
					bsmArgs[nextArg] = trappedArg;
					trapped = true;
					// Only metafactory's implMethod (bootstrap arg 1) needs a new call site type,
					// and only when a non-valvirel target became a static valvirel hook, which
					// takes the receiver as an explicit first parameter.
					if (needsTrappedDesc(bsm, nextArg, beforeArg, trappedArg)) {
						desc = createTrappedDesc(desc, trappedArg.getDesc());
					}
				}
			}
		}
		if (trapped) {
			getInjector().visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
			return true;
		}
		return false;
	}

	/**
	 * Receives bsm after its own replacement, so the metafactory check sees the bootstrap as it
	 * will be emitted.
	 */
	private static boolean needsTrappedDesc(Handle bsm, int argIndex, 
			Handle beforeArg, Handle trappedArg) {
		if (isForMetafactory(bsm) 
				&& argIndex == 1 // implMethod
				&& trappedArg.getTag() == H_INVOKESTATIC
				&& !beforeArg.getOwner().startsWith(VALVIREL_OWNER) 
				&& trappedArg.getOwner().startsWith(VALVIREL_OWNER)) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the captured-argument types with the hook's leading parameter types and keeps the
	 * return type. E.g. before "(LFoo;)Ljava/util/function/Supplier;" and hook
	 * "(Ljava/lang/Object;)Ljava/lang/String;": the prefixes up to ')' differ and one argument is
	 * captured, so the result is "(Ljava/lang/Object;)Ljava/util/function/Supplier;".
	 */
	private static String createTrappedDesc(String beforeDesc, String trappedDesc) {
		int lastBracket = beforeDesc.indexOf(')');
		if (lastBracket < 0) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid desc");
		}
		// If the hook descriptor starts with the same captured types, the call site type already
		// fits and is returned as is.
		if (trappedDesc.regionMatches(0, beforeDesc, 0, lastBracket)) {
			return beforeDesc;
		}
		Type beforeMethodType = Type.getMethodType(beforeDesc);
		// Argument count: one per captured type, long/double included, matching the per-type
		// loop below.
		int beforeArgs = beforeMethodType.getArgumentTypes().length;
		// Only the first beforeArgs hook parameters are copied; any further hook parameters are
		// not part of the call site type.
		Type[] trappedArgs = Type.getMethodType(trappedDesc).getArgumentTypes();
		StringBuilder sb = new StringBuilder(beforeDesc.length() * 2);
		sb.append('(');
		for (int i = 0; i < beforeArgs; i++) {
			sb.append(trappedArgs[i].getDescriptor());
		}
		sb.append(beforeDesc, lastBracket, beforeDesc.length());
		return sb.toString();
	}

	private static boolean isForMetafactory(Handle handle) {
		if (handle == null) {
			return false;
		}
		return handle.getOwner().equals(LAMBDAMETAFACTORY_OWNER) 
				&& handle.getName().equals(METAFACTORY_NAME) 
				&& handle.getDesc().equals(METAFACTORY_DESC);
	}

	/**
	 * Returns the same Handle object when no hook applies, so callers detect a replacement by
	 * reference comparison. A replacement is always a static, non-interface handle.
	 */
	private Handle injectHandleHook(Handle handle) {
		if (handle == null) {
			return null;
		}
		InvokeHookInfo info = hookRegistry.getInvokeHook(handle.getOwner());
		if (info == null) {
			return handle;
		}
		InvokeHook hook = info.onInvoke(toMemberInfo(handle.getName(), handle.getDesc()), getClassName());
		if (hook == null) {
			return handle;
		}
		return new Handle(H_INVOKESTATIC,
				hook.getHookClassName().getSlashName(),
				hook.getHookMethod(),
				hook.getHookDescriptor(),
				false);
	}

	@Override
	public boolean consumeMethodInsn(int opcode, String targetClass, String targetMethod, String targetDescriptor, boolean itf) {
		/*
		 * Invokedynamic and constructor calls are not hooked here.
		 */
		if (opcode == INVOKEDYNAMIC) {
			return false;
		}
		if (opcode == INVOKESPECIAL && targetMethod.equals("<init>")) {
			return false;
		}

		/*
		 * A method calling itself is not hooked.
		 */
		if (getClassName().equals(targetClass) && methodName.equals(targetMethod) && methodDesc.equals(targetDescriptor)) {
			return false;
		}

		/*
		 * Check if this instruction corresponds to a hook
		 */
		InvokeHookInfo info = hookRegistry.getInvokeHook(targetClass);
		if (info == null) {
			return false;
		}

		/*
		 * Look up the hook for this member; if none, nothing is changed.
		 */
		InvokeHook hook = info.onInvoke(toMemberInfo(targetMethod, targetDescriptor), getClassName());
		if (hook == null) {
			return false;
		}

		/*
		 * Calls from within the target class are hooked only if the hook applies to self.
		 */
		if (info.getTargetClass().equals(getClassName()) && !hook.appliesToSelf()) {
			return false;
		}

		/*
		 * Replace the trapped instruction
		 */
		switch (opcode) {
		// No branch reorders the stack, so for instance targets the hook receives the receiver
		// first, followed by the target's arguments.
		case INVOKEVIRTUAL:
			return injectInvokeVirtualHook(targetClass, targetMethod, targetDescriptor, hook);
		case INVOKESPECIAL:
			return injectInvokeSpecialHook(targetClass, targetMethod, targetDescriptor, itf, hook);
		case INVOKESTATIC:
			return injectInvokeStaticHook(targetClass, targetMethod, targetDescriptor, hook);
		case INVOKEINTERFACE:
			return injectInvokeInterfaceHook(targetClass, targetMethod, targetDescriptor, hook);
		default:
			throw RecompilerError.invalidState("opcode:" + opcode);
		}
	}

	private boolean injectInvokeStaticHook(String targetClass, String targetMethod, String targetDescriptor, InvokeHook hook) {
		injectHookAndCast(hook, targetDescriptor);
		return true;
	}

	private boolean injectInvokeInterfaceHook(String targetClass, String targetMethod, String targetDescriptor, InvokeHook hook) {
		return injectInvokeVirtualHook(targetClass, targetMethod, targetDescriptor, hook);
	}

	/*
	 * Targets in the String, CharSequence and Appendable families skip the
	 * receiver null check.
	 */
	private boolean injectInvokeVirtualHook(String targetClass, String targetMethod, String targetDescriptor, InvokeHook hook) {
		if (!(targetClass.startsWith("java/lang/String")
				|| targetClass.startsWith("java/lang/CharSequence")
				|| targetClass.startsWith("java/lang/Appendable"))) {
			// A receiver copy is brought to the top and consumed by nullCheck, which leaves the
			// original stack for the hook.
			loadThisRef(targetDescriptor);
			/*
			 * Check the receiver for null, as the replaced virtual call would
			 */
			injectNullCheck();
		}
		injectHookAndCast(hook, targetDescriptor);
		return true;
	}

	private void injectNullCheck() {
		getInjector().visitMethodInsn(INVOKESTATIC, BootstrapTrampoline.class.getName().replace('.', '/'),
				"nullCheck", "(Ljava/lang/Object;)V", false);
	}

	private boolean injectInvokeSpecialHook(String targetClass, String targetMethod, String targetDescriptor,
			boolean itf, InvokeHook hook) {
		/*
		 * At run time, if the receiver is an instance of the current class the
		 * original invokespecial is executed; otherwise the hook is called.
		 */
		getInjector().allocTempStack(2);
		// With one receiver copy pushed, DUP makes two: nullCheck consumes one, INSTANCEOF turns
		// the other into 0 or 1, and IFEQ pops that value. This is why two extra stack slots are
		// reserved.
		loadThisRef(targetDescriptor);
		getInjector().visitInsn(DUP);
		injectNullCheck();
		getInjector().visitTypeInsn(INSTANCEOF, getClassName());
		Label afterInvokeSuper = new Label();
		getInjector().visitJumpInsn(IFEQ, afterInvokeSuper);
		getInjector().saveFrame();
		// Runs when the receiver is an instance of the current class: the original invokespecial
		// consumes the untouched arguments.
		getInjector().visitMethodInsn(INVOKESPECIAL, targetClass, targetMethod, targetDescriptor, itf);
		Label afterInvokeHook = new Label();
		getInjector().visitJumpInsn(GOTO, afterInvokeHook);
		getInjector().visitSavedFrame(afterInvokeSuper);
		injectHookAndCast(hook, targetDescriptor);
		getInjector().saveFrame();
		getInjector().visitSavedFrame(afterInvokeHook);
		return true;
	}

	/*
	 * Pushes a copy of the receiver, which lies beneath the call arguments,
	 * onto the top of the stack.
	 */
		private void loadThisRef(String targetDescriptor) {
			// Turns [recv, args…] into [recv, args…, recv] without disturbing the arguments.
			Type[] params = Type.getArgumentTypes(targetDescriptor);
			if (params.length == 0) { // No params: the receiver is on top, just dup
				getInjector().allocTempStack(1);
				getInjector().visitInsn(DUP);
				return;
			}
			int sort = params[0].getSort();
			if (/*
			     * A single one-slot argument: dup both and drop the argument copy
			     */
			params.length == 1 && !(sort == Type.DOUBLE || sort == Type.LONG)) {
				getInjector().allocTempStack(2);
				getInjector().visitInsn(DUP2);
				getInjector().visitInsn(POP);
				return;
			}
			// ASM's argument size includes one slot for the implicit receiver, so for (JI)V it is
			// 4 (1 + 2 + 1).
			int sizeOfParams = Type.getArgumentsAndReturnSizes(targetDescriptor) >> 2;
			int nextVar = getInjector().allocTempVariables(sizeOfParams + 1);
			for (int i = params.length - 1; i >= 0; i--) {
				Type type = params[i];
				int opcode = type.getOpcode(ISTORE);
				getInjector().injectVarInsn(opcode, nextVar);
				nextVar += type.getSize();
			}
			int thisVar = nextVar;
			getInjector().visitInsn(DUP);
			getInjector().injectVarInsn(ASTORE, thisVar);
			nextVar = thisVar - 1;
			for (Type type : params) {
				if (type.getSize() == 2) {
					nextVar--;
				}
				int opcode = type.getOpcode(ILOAD);
				getInjector().injectVarInsn(opcode, nextVar);
				nextVar--;
			}
			getInjector().allocTempStack(1);
			getInjector().injectVarInsn(ALOAD, thisVar);
		}

		/**
		 * Calls the hook, then reconciles its return type with the target's: an identical
		 * descriptor needs nothing, object or array results get a CHECKCAST, and any other
		 * mismatch throws invalidState.
		 */
		private void injectHookAndCast(InvokeHook hook, String targetDesc) {
			String hookDesc = hook.getHookDescriptor();
			getInjector().visitMethodInsn(INVOKESTATIC,
					hook.getHookClassName().getSlashName(), hook.getHookMethod(), hookDesc,
					false);
			int hookRet = hookDesc.lastIndexOf(')') + 1;
			int targetRet = targetDesc.lastIndexOf(')') + 1;
			if (targetDesc.regionMatches(targetRet, hookDesc, hookRet,
					hookDesc.length() - hookRet)) {
				/*
				 * Return types already match
				 */
				return;
			}
			int hookSort = Type.getReturnType(hookDesc).getSort();
			int targetSort = Type.getReturnType(targetDesc).getSort();
			if ((targetSort == Type.OBJECT && hookSort == Type.OBJECT)
					|| (targetSort == Type.ARRAY && hookSort == Type.ARRAY)
					|| (targetSort == Type.ARRAY && hookSort == Type.OBJECT)) {
				int returnEnd = targetDesc.length();
				// An object return loses its 'L' and ';', e.g. "Ljava/lang/String;" becomes
				// "java/lang/String"; an array descriptor such as "[I" is passed to CHECKCAST as
				// is.
				if (targetDesc.charAt(targetRet) == 'L') {
					targetRet++;
					returnEnd--;
				}
				getInjector().visitTypeInsn(CHECKCAST,
						targetDesc.substring(targetRet, returnEnd));
				return;
			}
			throw RecompilerError.invalidState("target desc is '" + targetDesc
					+ "' but hook desc is '" + hookDesc
					+ "', targetSort is '" + targetSort
					+ "', hookSort is '" + hookSort + "'");
		}
	}
