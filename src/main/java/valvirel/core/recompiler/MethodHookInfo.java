/*
 * Keeps the method hooks of one target class in three maps, keyed by MemberInfo, that are created
 * on first use: execute hooks, enter hooks and exit hooks. Each add method first rejects hook
 * kinds that clash with hooks already on the same method, and turns down override hooks on
 * constructors and static initialisers. addHook then checks the hook's descriptor against the
 * method's and rejects duplicates before storing the hook. The on* lookups return null when the
 * map was never made, and the two iterator methods fall back to a shared empty iterator.
 */
package valvirel.core.recompiler;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

import valvirel.core.utils.CollectionsUtils;

@SuppressWarnings("unused")
class MethodHookInfo
		extends HookInfo
{
	/**
	 * Shared by every instance and returned when the map behind an iterator is absent or empty.
	 */
	private static final Iterator<MemberInfo> EMPTY_ITERATOR = CollectionsUtils.emptyIterator();
	/**
	 * Suffix of a descriptor that returns void; hooks that are neither ReturnHook nor ActionHook
	 * must end with it.
	 */
	private static final String VOID_RETURN = ")V";

	/**
	 * Each map stays null until the first hook of its kind is added, and every reader null-checks
	 * it.
	 */
	private ConcurrentHashMap<MemberInfo, ReturnHook> methodHooks;
	private ConcurrentHashMap<MemberInfo, ActionHook> enterHooks;
	private ConcurrentHashMap<MemberInfo, ReturnHook> exitHooks;

	MethodHookInfo(final String targetClass)
	{
		super(targetClass);
	}

	/**
	 * Example: method (IJ)Ljava/lang/String; has 2 parameters; a hook with 4 parameters gives
	 * extraParams 2, and one with 5 parameters whose last is an object gives 3.
	 */
	private void checkCompatibleDescriptors(final String methodDesc,
											final Hook hook)
	{
		checkIsValidDescriptor(methodDesc);
		final String hookDesc    = hook.getHookDescriptor();
		final Type[] methodTypes = Type.getArgumentTypes(methodDesc);
		final Type[] hookTypes   = Type.getArgumentTypes(hookDesc);
		final int    extraParams
		       = hookTypes.length - methodTypes.length;
		// the hook takes a tag and the instance first, optionally the original result last
		if(extraParams != 2 && extraParams != 3) {
			throw RecompilerError
					.unsupportedOperation("Missing parameters in " +
												  hook.getHookClassName()
														  .getDotName() + "." +
												  hook.getHookMethod() +
												  hook.getHookDescriptor());
		}
		if(Hook.hasTagDescriptor(hook.getHookClassName()
										 .getSlashName(),
								 hookTypes[0]) &&
				 hookTypes[1].getSort() == Type.OBJECT) {
			// Hook parameter i + 2 must match method parameter i, after the tag and instance
			// slots.
			int i = 0;
			while(i < methodTypes.length) {
				checkCompatible(methodDesc,
								methodTypes[i],
								hookTypes[i + 2]);
				i += 1;
			}
			if(hook instanceof ReturnHook) {
				final Type returnType     = Type.getReturnType(methodDesc);
				final Type hookReturnType = Type.getReturnType(hookDesc);
				// The hook's return value stands in for the method's, so it is the source and the
				// method return type is the target.
				checkCompatible(methodDesc,
								hookReturnType,
								returnType);
				// A fifth slot carries the original result, so a void method cannot have one.
				if(extraParams == 3) {
					if(returnType.getSort() == Type.VOID) {
						throw RecompilerError.unsupportedOperation();
					}
					checkCompatible(methodDesc,
									returnType,
									hookTypes[hookTypes.length - 1]);
				}
			} else {
				// Hooks that are not ReturnHooks cannot receive a result, so only the tag and
				// instance may be extra.
				if(extraParams != 2) {
					throw RecompilerError
							.unsupportedOperation(hook.getHookMethod() +
														  hookDesc +
														  " is not compatible with " +
														  methodDesc);
				}
				if(!(hook instanceof ActionHook)) {
					if(!hookDesc.endsWith(VOID_RETURN)) {
						throw RecompilerError.unsupportedOperation();
					}
				}
			}
		} else {
			throw RecompilerError.unsupportedOperation();
		}
	}

	/**
	 * Needs a '(' placed before the last ')'. When the return type, after any '[' array prefixes,
	 * starts with 'L', the descriptor must end in ';'.
	 */
	private void checkIsValidDescriptor(final String methodDesc)
	{
		final int startIndex = methodDesc.indexOf('(');
		final int endIndex   = methodDesc.lastIndexOf(')');
		if(endIndex < startIndex || startIndex < 0) {
			throw RecompilerError.unsupportedOperation("Invalid method descriptor '" +
															   methodDesc +
															   "'");
		}
		// Walks past every '[' after ')', so for )[[Ljava/lang/String; c ends up as 'L'.
		int i = endIndex;
		char c;
		do {
			i += 1;
			c = methodDesc.charAt(i);
		} while(c == '[');
		if(c == 'L' &&
				 methodDesc.charAt(methodDesc.length() - 1) != ';') {
			throw RecompilerError
					.unsupportedOperation("Invalid return type in method descriptor '" +
												  methodDesc + "'");
		}
	}

	/**
	 * Only ASM sorts are compared, not class names: int to int passes, int to long fails, and
	 * String[] or any object to an object target passes.
	 */
	private void checkCompatible(final String methodDesc,
								 final Type fromType,
								 final Type toType)
	{
		final int from = fromType.getSort();
		final int to = toType.getSort();
		if(from == to) {
			return;
		}
		if(to == Type.OBJECT && (from == Type.OBJECT || from == Type.ARRAY)) {
			return;
		}
		throw RecompilerError.unsupportedOperation("Type '" + fromType +
														   "' is not compatible with '" +
														   toType +
														   "' for method '" +
														   methodDesc + "'");
	}

	@SuppressWarnings("unchecked")
	private void addHook(ConcurrentHashMap hooks,
						 final MemberInfo method,
						 final Hook hook)
	{
		checkCompatibleDescriptors(method.getDescriptor(), hook);
		// The descriptor check runs before the duplicate check, so a bad descriptor is reported
		// even when the method already has a hook.
		if(hooks.get(method) != null) {
			throw RecompilerError.invalidState("Duplicate hook for '" +
													   method + "'");
		}
		// The key stored is method.clone(), not the caller's instance.
		hooks.put(method.clone(), hook);
	}

	@Override
	public void addMethodHook(final MemberInfo method,
							  final ReturnHook hook)
	{
		// An execute hook cannot join an exit hook, and it can share a method with an enter hook
		// only on <init>.
		if(onExit(method, -1) != null) {
			throw RecompilerError.unsupportedOperation();
		}
		if(!method.getName().equals("<init>")) {
			if(onEnter(method, -1) != null) {
				throw RecompilerError.unsupportedOperation();
			}
		}
		if(hook.isOverride()) {
			if(method.getName()
					.equals("<init>") || method.getName()
					.equals("<clinit>")) {
				throw RecompilerError.unsupportedOperation("Cannot override method " +
																   getTargetClass() +
																   "." +
																   method);
			}
		}
		if(this.methodHooks == null) {
			// Initial capacity 4, load factor 0.90, concurrency level 1.
			this.methodHooks = new ConcurrentHashMap<>(4, 0.90f, 1);
		}
		addHook(methodHooks, method, hook);
	}

	@Override
	public void addEnterHook(final MemberInfo method,
							 final ActionHook hook)
	{
		// On <init> an enter hook may sit alongside an execute hook. On every other method that
		// pairing is rejected.
		if(!method.getName().equals("<init>")) {
			if(onExecute(method, -1) != null) {
				throw RecompilerError.unsupportedOperation();
			}
		}
		if(hook.isOverride()) {
			if(method.getName()
					.equals("<init>") || method.getName()
					.equals("<clinit>")) {
				throw RecompilerError.unsupportedOperation("Cannot override method " +
																   getTargetClass() +
																   "." +
																   method);
			}
		}
		if(this.enterHooks == null) {
			this.enterHooks = new ConcurrentHashMap<>(4, 0.90f, 1);
		}
		addHook(enterHooks, method, hook);
	}

	@Override
	public void addExitHook(final MemberInfo method,
							final ReturnHook hook)
	{
		if(onExecute(method, -1) != null) {
			throw RecompilerError.unsupportedOperation();
		}
		if(hook.isOverride()) {
			if(method.getName()
					.equals("<init>") || method.getName()
					.equals("<clinit>")) {
				throw RecompilerError.unsupportedOperation("Cannot override method " +
																   getTargetClass() +
																   "." +
																   method);
			}
		}
		if(this.exitHooks == null) {
			this.exitHooks = new ConcurrentHashMap<>(4, 0.90f, 1);
		}
		addHook(exitHooks, method, hook);
	}

	@Override
	public ReturnHook onExecute(final MemberInfo method,
								final int hookType)
	{
		// hookType plays no part in any of the three lookups.
		if(methodHooks != null) {
			return methodHooks.get(method);
		}
		return null;
	}

	@Override
	public ActionHook onEnter(final MemberInfo method,
							  final int hookType)
	{
		if(enterHooks != null) {
			return enterHooks.get(method);
		}
		return null;
	}

	@Override
	public ReturnHook onExit(final MemberInfo method,
							 final int hookType)
	{
		if(exitHooks != null) {
			return exitHooks.get(method);
		}
		return null;
	}

	@Override
	public Iterator<MemberInfo> enterHooks()
	{
		if(enterHooks != null && enterHooks.size() != 0) {
			// The cast makes the call compile against AbstractMap.keySet(), which returns a plain
			// Set; at run time the map's own key set is still iterated.
			return ((AbstractMap) enterHooks).keySet()
					.iterator();
		}
		return EMPTY_ITERATOR;
	}

	@Override
	public Iterator<MemberInfo> executeHooks()
	{
		if(methodHooks != null && methodHooks.size() != 0) {
			return ((AbstractMap) methodHooks).keySet()
					.iterator();
		}
		return EMPTY_ITERATOR;
	}

	@Override
	public String toString()
	{
		return "MethodHookInfo@" + targetClass + "[" + "methodHooks=" +
					   methodHooks +
					   ", " + "enterHooks=" + enterHooks + ", " + "exitHooks=" +
					   exitHooks +
					   "]";
	}
}
