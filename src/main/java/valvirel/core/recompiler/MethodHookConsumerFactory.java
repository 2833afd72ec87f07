/*
 * Chooses the hooks that apply to each class being recompiled and builds a MethodHookConsumer for
 * them. Hooks registered for the class name are merged with those of every interface the class
 * directly declares; when there are none, no consumer is made. The tag field always targets the
 * processed class itself.
 */
package valvirel.core.recompiler;

import valvirel.core.utils.ClassNameMatcher;

public class MethodHookConsumerFactory
        extends MethodConsumerFactory
{
    private final HookRegistry hookRegistry;
    private final ClassNameMatcher zombiedClassesMatcher;

    public MethodHookConsumerFactory (HookRegistry registry, ClassNameMatcher zombiedClassesMatcher)
    {
        this.hookRegistry = registry;
        this.zombiedClassesMatcher = zombiedClassesMatcher;
    }

    @Override
    public MethodConsumer getMethodConsumerFor (RecompilerClassVisitor clvis)
    {
        String className = clvis.getClassName();
        // Starts from the class's own hooks, which may be null; combine folds in each declared
        // interface's hooks.
        MethodHookInfo hookInfo = hookRegistry.getMethodHook(className);
        String[] interfaces = clvis.getInterfaces();
        for (String interfaceName : interfaces)
        {
            MethodHookInfo interfaceHooks = hookRegistry.getMethodHook(interfaceName);
            if (interfaceHooks != null)
            {
                hookInfo = CompoundMethodHookInfo.combine(hookInfo, interfaceHooks);
            }
        }

        if (hookInfo == null)
            return null;

        /* The tag field is injected in the class being processed. */
        String injectedTagClass = null;

        if (injectedTagClass == null)
            injectedTagClass = className;

        return new MethodHookConsumer(clvis, hookInfo, injectedTagClass, zombiedClassesMatcher);
    }

    @Override
    public boolean shouldProcess (ClassFileInfo classNameInfo)
    {
        String className = classNameInfo.getName();
        MemberInfo methods = classNameInfo.getMethodInfo();
        // The lookup uses only the class name, so this returns true when the class has at least
        // one method and a hook entry of its own; interface hooks are not consulted here.
        while (methods != null)
        {
            MethodHookInfo methodHookInfo = hookRegistry.getMethodHook(className);
            if (methodHookInfo != null)
                return true;

            methods = methods.getNextMember();
        }
        return false;
    }
}
