/*
 * Carries one invoke hook: the static hook method's class, name and descriptor through Hook, plus
 * the reflective Method given at creation and the appliesToSelf flag.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Method;

public class InvokeHook extends Hook {
	private final Method target;
	private final boolean appliesToSelf;

	InvokeHook(String hookClass, String hookMethod, String hookDescriptor, Method target, boolean appliesToSelf) {
		super(hookClass, hookMethod, hookDescriptor);
		this.target = target;
		this.appliesToSelf = appliesToSelf;
	}

	public Method getTarget() {
		return target;
	}

	boolean appliesToSelf() {
		return appliesToSelf;
	}
}
