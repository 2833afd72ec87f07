/*
 * Holds the invoke hooks for one target class, keyed by the invoked member's name and descriptor.
 * Registration first checks that the hook's descriptor can stand in for the invoked one and then
 * stores a copy of the key. onInvoke looks a hook up by an equal MemberInfo and returns null while
 * nothing is registered.
 */
package valvirel.core.recompiler;

import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

public class InvokeHookInfo extends HookInfo {

    private ConcurrentHashMap<MemberInfo, InvokeHook> invokeHooks;

    InvokeHookInfo(String invokeClass) {

        super(invokeClass);
    }

    private void checkCompatibleDescriptors(String invokeDesc, Hook hook) {
        if (!(hook instanceof InvokeHook)) {
            throw RecompilerError.unsupportedOperation();
        }

        String hookDesc = hook.getHookDescriptor();
        Type[] invokeTypes = Type.getArgumentTypes(invokeDesc);
        Type[] hookTypes = Type.getArgumentTypes(hookDesc);

        // p counts the extra leading arguments of the hook. For example, invoke "(I)V" with hook
        // "(Ljava/lang/Object;I)V" gives p = 1, where the first hook argument receives the
        // receiver. Any difference other than 0 or 1 is rejected.
        int p = hookTypes.length - invokeTypes.length;
        if (p == 1) {
            // hook receiver invoked Object or Array
            int sort = hookTypes[0].getSort();
            if (sort != Type.OBJECT && sort != Type.ARRAY) {
                throw RecompilerError.unsupportedOperation();
            }
        } else if (p != 0) {
            throw RecompilerError.unsupportedOperation(invokeDesc + ", hook=" + hook);
        }

        for (int i = 0; i < invokeTypes.length; i++) {
            // Each invoked argument is compared with the hook argument shifted by p, which skips
            // the receiver slot.
            checkCompatible(invokeTypes[i], hookTypes[i + p]);
        }

        // The arguments are swapped for the return type. The hook's return type goes in the first
        // position, so a hook returning an array is accepted where the invoked method returns an
        // object type.
        checkCompatible(Type.getReturnType(hookDesc), Type.getReturnType(invokeDesc));
    }

    private void checkCompatible(Type invokeType, Type hookType) {
        int invokeSort = invokeType.getSort();
        int hookSort = hookType.getSort();
        // Only sorts are compared, so two different object classes both have sort OBJECT and pass.
        if (invokeSort == hookSort) {
            // primitives and references
            return;
        } else if (hookSort == Type.OBJECT && (invokeSort == Type.OBJECT || invokeSort == Type.ARRAY)) {
            // an Object hook type also accepts arrays
            return;
        } else {
            throw RecompilerError.unsupportedOperation('\'' + invokeType.toString() + "' vs '" + hookType.toString() + '\'');
        }

    }

    /**
     * Synchronized so that the existence check and the put cannot interleave between two
     * registrations.
     */
    private synchronized void addHook(ConcurrentHashMap<MemberInfo, InvokeHook> hooks, MemberInfo invokeInfo, InvokeHook hook) {
        if (hooks.get(invokeInfo) != null) {
            throw RecompilerError.invalidState("Existing hook for '" + targetClass + '.' + invokeInfo + '\'');
        }

        checkCompatibleDescriptors(invokeInfo.getDescriptor(), hook);

        // The key is cloned so that later set() calls on the caller's instance cannot change a
        // stored key or its hash.
        hooks.put(invokeInfo.clone(), hook);
    }

    /* package private */ void addInvokeHook(MemberInfo invokeInfo, InvokeHook hook) {
        // The map is created on the first registration.
        if (invokeHooks == null) {
            invokeHooks = new ConcurrentHashMap<>();
        }
        addHook(invokeHooks, invokeInfo, hook);
    }

    public InvokeHook onInvoke(MemberInfo invokeInfo, String invokeClass) {

        return invokeHooks != null ? invokeHooks.get(invokeInfo) : null;
    }

    @Override
    public String toString() {

        return "InvokeHookInfo" + invokeHooks;
    }
}
