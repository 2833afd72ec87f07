/*
 * Holds the caller hooks for one target class, keyed by member, and checks each hook's descriptor
 * against the member's before storing it. A hook takes the target's arguments followed by a
 * trailing java/lang/Class, optionally preceded by one leading object or array parameter. Each
 * target argument must fit the hook argument at the same position, and the hook's return must fit
 * the target's return. A member may have one hook; a second add throws invalidState.
 */
package valvirel.core.recompiler;

import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

class CallerHookInfo
extends HookInfo
{
    private ConcurrentHashMap<MemberInfo, CallerHook> callerHooks;

    CallerHookInfo(String targetClass)
    {
        super(targetClass);
    }

    private void checkCompatibleDescriptors(String targetDesc, Hook hook)
    {
        if (!(hook instanceof CallerHook))
        {
            throw RecompilerError.unsupportedOperation();
        }
        
        String hookDesc = hook.getHookDescriptor();
        Type[] targetTypes;
        Type[] hookTypes;
        
        try
        {
            targetTypes = Type.getArgumentTypes(targetDesc);
            hookTypes = Type.getArgumentTypes(hookDesc);
        }
        catch (Exception failed)
        {
            throw RecompilerError.unsupportedOperation("Invalid caller-hook, one of '" + targetDesc + "' and '" + hookDesc + "' is invalid");
        }
        
        int extraParams = hookTypes.length - targetTypes.length;

        if (extraParams == 2)
        {
            int sort = hookTypes[0].getSort();
            if (sort != Type.OBJECT && sort != Type.ARRAY)
            {
                throw RecompilerError.unsupportedOperation();
            }
        }
        else if (extraParams != 1)
        {
            throw RecompilerError.unsupportedOperation(targetDesc + ", hook=" + hook);
        }

        // The last hook parameter must be java/lang/Class; any other last type, primitive or
        // reference, fails the check.
        String callerClassRef = hookTypes[hookTypes.length - 1].getInternalName();
        if (!"java/lang/Class".equals(callerClassRef))
        {
            throw RecompilerError.unsupportedOperation("Invalid caller class reference '" + callerClassRef + "'");
        }

        int firstParam = (extraParams == 2) ? 1 : 0;
        for (int i = 0; i < targetTypes.length; i++)
        {
            checkCompatible(targetTypes[i], hookTypes[i + firstParam]);
        }

        // The return is checked from hook to target, the reverse of the arguments, because the
        // hook's result stands in for the target's.
        checkCompatible(Type.getReturnType(hookDesc), Type.getReturnType(targetDesc));
    }

    /**
     * Only sorts are compared, not class names: equal sorts pass, and an object or array passes to
     * an object; a String argument passes to an Object parameter, but an int does not pass to a
     * long.
     */
    private void checkCompatible(Type fromType, Type toType)
    {
        int fromSort = fromType.getSort();
        int toSort = toType.getSort();
        if (fromSort == toSort)
        {
            return;
        }
        else if (toSort == Type.OBJECT && (fromSort == Type.OBJECT || fromSort == Type.ARRAY))
        {
            return;
        }
        else
        {
            throw RecompilerError.unsupportedOperation();
        }
    }

    /**
     * Synchronized so the duplicate check and the put act as one step among concurrent adds to
     * this info.
     */
    private synchronized void addHook(ConcurrentHashMap<MemberInfo, CallerHook> hooks, MemberInfo memberInfo, CallerHook hook)
    {
        if (hooks.get(memberInfo) != null)
        {
            throw RecompilerError.invalidState("memberInfo:" + memberInfo);
        }
        checkCompatibleDescriptors(memberInfo.getDescriptor(), hook);
        hooks.put(memberInfo.clone(), hook);
    }

    void addCallerHook(MemberInfo memberInfo, CallerHook hook)
    {
        if (callerHooks == null)
        {
            // Created on the first add, so an info without caller hooks keeps a null map.
            callerHooks = new ConcurrentHashMap<>();
        }
        addHook(callerHooks, memberInfo, hook);
    }
}
