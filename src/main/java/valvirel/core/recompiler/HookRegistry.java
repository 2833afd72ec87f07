/*
 * Collects static hook methods from trampoline classes by reflection and indexes them by the class
 * they target, so the recompiler can look them up while rewriting code. The public entry points
 * walk a class chain and check every declared method of each public class for five hook
 * annotations. Annotations whose os or jre lists rule out the running platform are dropped. Each
 * accepted target signature is split into class, method name and descriptor, and a hook naming the
 * static method is added to that class's info object in one of three maps. Registration runs under
 * the instance lock while lookups read the concurrent maps directly.
 */
package valvirel.core.recompiler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

import valvirel.core.bytecode.SignatureParser;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.hook.CallerHookFor;
import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;
import valvirel.core.hook.MethodHookFor;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.DescriptorVerifier;

public final class HookRegistry {
	/**
	 * Each target class is stored under both its slash-separated internal name and its dotted
	 * name, and both keys map to the same info object.
	 */
	private final ConcurrentHashMap<String, InvokeHookInfo> invokeHooks = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, MethodHookInfo> methodHooks = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, CallerHookInfo> callerHooks = new ConcurrentHashMap<>();

	/**
	 * Compared with each annotation's os and jre lists to decide whether its hooks are registered
	 * at all.
	 */
	private final OSInfo currentOS;
	private final JREInfo currentJRE;

	public HookRegistry(OSInfo currentOS, JREInfo currentJRE) {
		this.currentOS = currentOS;
		this.currentJRE = currentJRE;
	}

	/**
	 * Loads hooks only from classes in the object's class chain whose direct superclass is the
	 * bootstrap trampoline; loadHooks then reads that class and each class above it.
	 */
	@Deprecated
	public synchronized void addLegacyTrampolineHooks(Object trampoline) {
		try {
			for (Class<?> type = trampoline.getClass();;) {
				if (type.getSuperclass() == getBootstrapTrampoline()) {
					loadHooks(type);
				}
				if ((type = type.getSuperclass()) == null) {
					break;
				}
			}
		} catch (Throwable failed) {
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
		}
	}

	public synchronized void addTrampolineHooks(Class<?> trampolineClass) {
		try {
			loadHooks(trampolineClass);
		} catch (Throwable failed) {
			BuiltInSelfTest.TRAMPOLINES.failIfEnabled(failed);
		}
	}

	/**
	 * Adds up the counts from every declared method of each public class from clazz up to the
	 * root, then logs the total under the starting class's simple name. Non-public classes in the
	 * chain are skipped, but the walk continues past them.
	 */
	private void loadHooks(Class<?> clazz) {
		int registeredHooksCounter = 0;
		String hookClassName = clazz.getSimpleName();
		while (clazz != null) {
			if (Modifier.isPublic(clazz.getModifiers())) {
				for (Method m : clazz.getDeclaredMethods()) {
					registeredHooksCounter += loadHook(m);
				}
			}
			clazz = clazz.getSuperclass();
		}
		VMLog.debug(LogCategory.RECOMPILER, "Registered " + registeredHooksCounter + " hooks from " + hookClassName);
	}

	/**
	 * Takes the dotted Class.getName() form, which resolves because addInvokeHook also stores each
	 * info under its dotted name.
	 */
	public InvokeHookInfo getInvokeHook(Class<?> clazz) {
		return invokeHooks.get(clazz.getName());
	}

	/**
	 * Returns null when no hook of this kind targets the class.
	 */
	CallerHookInfo getCallerHook(String internalClassName) {
		return callerHooks.get(internalClassName);
	}

	InvokeHookInfo getInvokeHook(String internalClassName) {
		return invokeHooks.get(internalClassName);
	}

	MethodHookInfo getMethodHook(String internalClassName) {
		return methodHooks.get(internalClassName);
	}

	/**
	 * Returns how many target signatures the method's annotations registered; other annotations
	 * are ignored. Every annotation is processed before the duplicate check, so a method with two
	 * hook annotations has already registered both when the failure is reported.
	 */
	private int loadHook(Method method) {
		int validAnnotationCounter = 0;
		int registeredHooksCounter = 0;

		for (Annotation anno : method.getDeclaredAnnotations()) {
			if (anno instanceof InvokeHookFor) {
				validAnnotationCounter++;
				registeredHooksCounter += loadInvokeHookFor(method, (InvokeHookFor) anno);
			} else if (anno instanceof CallerHookFor) {
				validAnnotationCounter++;
				registeredHooksCounter += loadCallerHookFor(method, (CallerHookFor) anno);
			} else if (anno instanceof MethodHookFor) {
				validAnnotationCounter++;
				registeredHooksCounter += loadMethodHookFor(method, (MethodHookFor) anno);
			} else if (anno instanceof EnterHookFor) {
				validAnnotationCounter++;
				registeredHooksCounter += loadEnterHookFor(method, (EnterHookFor) anno);
			} else if (anno instanceof ExitHookFor) {
				validAnnotationCounter++;
				registeredHooksCounter += loadExitHookFor(method, (ExitHookFor) anno);
			}
		}

		if (validAnnotationCounter > 1) { // Be certain there's only one
			BuiltInSelfTest.RECOMPILER
				.fail("Duplicate HookFor annotation on '" + method + "'");
		}
		return registeredHooksCounter;
	}

	/**
	 * Every loader runs this check before the OS/JRE filter, so a non-public or non-static hook is
	 * reported even when it would be skipped on this platform.
	 */
	private static void bistCheckIsLegalMethod(Method method) {
		if (!isLegalHookForMethod(method)) {
			BuiltInSelfTest.RECOMPILER
				.fail("Illegal HookFor annotation on '" + method + "'");
		}
	}

	private static boolean isLegalHookForMethod(Method method) {
		return Modifier.isPublic(method.getModifiers())
				&& Modifier.isStatic(method.getModifiers());
	}

	/**
	 * A null or empty list means every OS; otherwise one entry accepted by currentOS is enough,
	 * e.g. a two-entry list where only the second matches still returns true.
	 */
	private boolean isForCurrentOS(String[] forList) {
		if (isNullOrEmpty(forList)) {
			return true;
		}
		for (String next : forList) {
			if (currentOS.isCompatible(next)) {
				return true;
			}
		}
		return false;
	}

	private boolean isForCurrentJRE(String[] forList) {
		if (isNullOrEmpty(forList)) {
			return true;
		}
		for (String next : forList) {
			if (currentJRE.isCompatible(next)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A hook is skipped if either its OS list or its JRE list rules out the running platform.
	 */
	private boolean isNotApplicable(String[] oses, String[] jres) {
		return !isForCurrentOS(oses) || !isForCurrentJRE(jres);
	}

	private static void testMethodDescriptor(String signature) {
		DescriptorVerifier.testMethodDescriptor(
				BuiltInSelfTest.RECOMPILER, signature);
	}

	/**
	 * Counts one for method() plus one per methods() entry, so two extra entries give 3. Here
	 * descriptors are tested only after the OS/JRE filter, whereas the other loaders test them
	 * first.
	 */
	private int loadInvokeHookFor(Method m, InvokeHookFor hookFor) {
		bistCheckIsLegalMethod(m);
		if (isNotApplicable(hookFor.os(), hookFor.jre())) {
			return 0;
		}
		int registeredHooksCounter = 1;

		loadInvokeHookFor(m, hookFor.method(), hookFor.appliesToSelf());
		for (String signature : hookFor.methods()) {
			loadInvokeHookFor(m, signature, hookFor.appliesToSelf());
			registeredHooksCounter++;
		}
		return registeredHooksCounter;
	}

	private void loadInvokeHookFor(Method method, String signature, boolean appliesToSelf) {
		testMethodDescriptor(signature);

		// The hook is named by its declaring class in slash form and its ASM-computed JVM
		// descriptor, which is what a static call instruction needs.
		InvokeHook hook = new InvokeHook(
				method.getDeclaringClass().getName().replace('.', '/'),
				method.getName(),
				Type.getMethodDescriptor(method),
				method,
				appliesToSelf);

		String targetClass = SignatureParser.getClassName(signature);
		String targetMethod = SignatureParser.getMethodName(signature);
		String targetDesc = SignatureParser.getMethodDescriptor(signature);

		addInvokeHookFor(
				targetClass,
				targetMethod,
				targetDesc,
				hook);
	}

	private int loadCallerHookFor(Method m, CallerHookFor hookFor) {
		bistCheckIsLegalMethod(m);

		String sig = hookFor.method();
		testMethodDescriptor(sig);

		if (isNotApplicable(hookFor.os(), hookFor.jre())) {
			return 0;
		}

		CallerHook hook = new CallerHook(
				m.getDeclaringClass().getName().replace('.', '/'),
				m.getName(),
				Type.getMethodDescriptor(m));

		// Each caller listed in reject() is recorded on the hook; a null array is skipped.
		String[] rejectCallers = hookFor.reject();
		if (rejectCallers != null) {
			for (String reject : rejectCallers) {
				hook.rejectCaller(reject);
			}
		}

		String targetClass = SignatureParser.getClassName(sig);
		String targetMethod = SignatureParser.getMethodName(sig);
		String targetDesc = SignatureParser.getMethodDescriptor(sig);

		addCallerHookFor(
				targetClass,
				targetMethod,
				targetDesc,
				hook);
		return 1;
	}

	/**
	 * Get-or-create: every path here runs under the synchronized entry points, so no other
	 * registration happens between lookup and insert. An existing key would make addInvokeHook
	 * throw invalidState.
	 */
	private void addInvokeHookFor(String targetClass, String targetMethod, String targetDescriptor, InvokeHook hook) {
		InvokeHookInfo info = getInvokeHook(targetClass);
		if (info == null) {
			info = new InvokeHookInfo(targetClass);
			addInvokeHook(info);
		}
		info.addInvokeHook(new MemberInfo(targetMethod, targetDescriptor), hook);
	}

	private void addCallerHookFor(String targetClass, String targetMethod, String targetDescriptor, CallerHook hook) {
		CallerHookInfo info = getCallerHook(targetClass);
		if (info == null) {
			info = new CallerHookInfo(targetClass);
			addCallerHook(info);
		}
		info.addCallerHook(new MemberInfo(targetMethod, targetDescriptor), hook);
	}

	/**
	 * MethodHookFor and ExitHookFor both build a ReturnHook, and EnterHookFor builds an
	 * ActionHook. All three go into the one MethodHookInfo for the target class and are told apart
	 * by which add method receives them. The override flag is passed through unchanged.
	 */
	private int loadMethodHookFor(Method m, MethodHookFor hookFor) {
		bistCheckIsLegalMethod(m);

		String sig = hookFor.method();
		testMethodDescriptor(sig);

		if (isNotApplicable(hookFor.os(), hookFor.jre())) {
			return 0;
		}

		String targetClass = SignatureParser.getClassName(sig);
		String targetMethod = SignatureParser.getMethodName(sig);
		String targetDescriptor = SignatureParser.getMethodDescriptor(sig);

		MethodHookInfo info = getMethodHookInfo(targetClass);

		ReturnHook hook = new ReturnHook(
				m.getDeclaringClass().getName().replace('.', '/'),
				m.getName(),
				Type.getMethodDescriptor(m),
				hookFor.override());
		info.addMethodHook(new MemberInfo(targetMethod, targetDescriptor), hook);
		return 1;
	}

	private int loadEnterHookFor(Method m, EnterHookFor hookFor) {
		bistCheckIsLegalMethod(m);

		String sig = hookFor.method();
		testMethodDescriptor(sig);

		if (isNotApplicable(hookFor.os(), hookFor.jre())) {
			return 0;
		}

		String targetClass = SignatureParser.getClassName(sig);
		String targetMethod = SignatureParser.getMethodName(sig);
		String targetDescriptor = SignatureParser.getMethodDescriptor(sig);

		MethodHookInfo info = getMethodHookInfo(targetClass);

		ActionHook hook = new ActionHook(
				m.getDeclaringClass().getName().replace('.', '/'),
				m.getName(),
				Type.getMethodDescriptor(m),
				hookFor.override());
		info.addEnterHook(new MemberInfo(targetMethod, targetDescriptor), hook);
		return 1;
	}

	private int loadExitHookFor(Method m, ExitHookFor hookFor) {
		bistCheckIsLegalMethod(m);

		String sig = hookFor.method();
		testMethodDescriptor(sig);

		if (isNotApplicable(hookFor.os(), hookFor.jre())) {
			return 0;
		}

		String targetClass = SignatureParser.getClassName(sig);
		String targetMethod = SignatureParser.getMethodName(sig);
		String targetDescriptor = SignatureParser.getMethodDescriptor(sig);

		MethodHookInfo info = getMethodHookInfo(targetClass);

		ReturnHook hook = new ReturnHook(
				m.getDeclaringClass().getName().replace('.', '/'),
				m.getName(),
				Type.getMethodDescriptor(m),
				hookFor.override());
		info.addExitHook(new MemberInfo(targetMethod, targetDescriptor), hook);
		return 1;
	}

	private MethodHookInfo getMethodHookInfo(String targetClass) {
		MethodHookInfo info = getMethodHook(targetClass);
		if (info == null) {
			info = new MethodHookInfo(targetClass);
			addMethodHook(info);
		}
		return info;
	}

	/**
	 * A second info for the same class is an invalid state, so each class keeps the single info
	 * created by the get-or-create helpers.
	 */
	private synchronized void addCallerHook(CallerHookInfo hook) {
		CallerHookInfo prevSlashed = callerHooks.
				putIfAbsent(hook.getTargetClass(), hook);
		if (prevSlashed != null) {
			throw RecompilerError.invalidState();
		}
	}

	/**
	 * Only when both putIfAbsent calls return null does this complete without throwing; e.g.
	 * "a/b/C" is stored under that key and under "a.b.C".
	 */
	private synchronized void addInvokeHook(InvokeHookInfo hook) {
		String slashName = hook.getTargetClass();
		String dotName = slashName.replace('/', '.');
		InvokeHookInfo prevSlashed = invokeHooks.putIfAbsent(slashName, hook);
		InvokeHookInfo prevDotted = invokeHooks.putIfAbsent(dotName, hook);
		if (prevSlashed != prevDotted) {
			throw RecompilerError.invalidState();
		}
		if (prevSlashed != null) {
			throw RecompilerError.invalidState();
		}
	}

	private synchronized void addMethodHook(MethodHookInfo hook) {
		MethodHookInfo prevSlashed = methodHooks.
				putIfAbsent(hook.getTargetClass(), hook);
		if (prevSlashed != null) {
			throw RecompilerError.invalidState();
		}
	}

	private static Class<?> bootstrapType;

	/**
	 * Loads the class through the bootstrap loader (null loader) without initialising it, and
	 * caches the result. Raises InternalError if the class is missing or has a non-null class
	 * loader.
	 */
	private static Class<?> getBootstrapTrampoline() {
		if (bootstrapType == null) {
			try {
				bootstrapType = Class.forName("valvirel.core.trampolines"
						+ ".BootstrapTrampoline", false, null);
				if (bootstrapType.getClassLoader() != null) {
					throw new InternalError("Invalid bootstrap trampoline");
				}
			} catch (ClassNotFoundException failed) {
				throw new InternalError("Bootstrap trampoline not found");
			}
		}
		return bootstrapType;
	}

	private static boolean isNullOrEmpty(String[] array) {
		return array == null || array.length == 0;
	}
}
