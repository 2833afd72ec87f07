package valvirel.core.agent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm.Type;

import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.trampolines.BootstrapTrampoline;
import valvirel.core.trampolines.ReflectTrampoline;

/**
 * Gives reflective calls the invoke hooks that the recompiler puts on direct calls: a method with
 * an invoke hook is replaced by its hook, any other method is invoked as it is.
 */
public final class ReflectTrampolineImpl extends ReflectTrampoline {

    /**
     * The hook path needs an array to count the arguments, and Method.invoke accepts null for a
     * method without parameters.
     */
    private static final Object[] NO_ARGUMENTS = new Object[0];

    private final HookRegistry hookRegistry;

    public ReflectTrampolineImpl(HookRegistry hookRegistry) {
        this.hookRegistry = hookRegistry;
    }

    @Override
    protected Object invokeImpl(Method caller, Object ref, Object[] args) throws Exception {
        Method hook = getHook(caller);
        if (hook == null) {
            // Without a hook, the call goes through as it is, null args included.
            return caller.invoke(ref, args);
        }
        // The hook is invoked with a null receiver, so a hook target must be static.
        return hook.invoke(null, getHookArguments(caller, hook, ref, args == null ? NO_ARGUMENTS : args));
    }

    private Method getHook(Method method) {
        // The hook is looked up for the method's declaring class, not for the receiver's class.
        InvokeHookInfo info = hookRegistry.getInvokeHook(method.getDeclaringClass());
        if (info == null) {
            return null;
        }
        InvokeHook hook = info.onInvoke(new MemberInfo(method.getName(), Type.getMethodDescriptor(method)),
                method.getDeclaringClass().getName().replace('.', '/'));
        return hook == null ? null : hook.getTarget();
    }

    /**
     * A hook of an instance method takes the receiver before the method's own arguments, as the
     * rewritten call sites pass it; the receiver is checked for null as a direct call would.
     */
    private static Object[] getHookArguments(Method method, Method hook, Object ref, Object[] args) {
        // When the hook already has as many parameters as there are arguments, the receiver is not
        // prepended. For example, an instance method called with (a, b) and a hook of three
        // parameters gives [ref, a, b].
        if (Modifier.isStatic(method.getModifiers()) || hook.getParameterCount() == args.length) {
            return args;
        }
        BootstrapTrampoline.nullCheck(ref);
        Object[] hookArgs = new Object[args.length + 1];
        hookArgs[0] = ref;
        System.arraycopy(args, 0, hookArgs, 1, args.length);
        return hookArgs;
    }
}
