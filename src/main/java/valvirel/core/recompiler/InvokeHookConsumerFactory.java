/*
 * Creates InvokeHookConsumer instances that share one HookRegistry. It also decides, before a
 * class is visited, whether the class needs processing at all. shouldProcess scans the class's
 * constant pool for method references whose owner class, name and descriptor have a registered
 * invoke hook.
 */
package valvirel.core.recompiler;

public class InvokeHookConsumerFactory extends MethodConsumerFactory {

    private final HookRegistry hookRegistry;

    public InvokeHookConsumerFactory(HookRegistry registry) {
        super();

        hookRegistry = registry;
    }

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor cv) {

        return new InvokeHookConsumer(cv, hookRegistry);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo file) {

        int cpSize = file.getConstantPoolCount();
        // A single MemberInfo is created lazily and reset with set() for each candidate reference,
        // so the lookups do not allocate one key per entry.
        MemberInfo memberInfo = null;
        // Constant pool indices start at 1 in the class file format. Entries that have no
        // method-reference class are skipped.
        for (int index = 1; index < cpSize; index++) {
            String className = file.getMethodrefClass(index);
            if (className != null) {
                InvokeHookInfo invokeHookInfo = hookRegistry.getInvokeHook(className);
                if (invokeHookInfo != null) {
                    if (memberInfo == null) {
                        memberInfo = new MemberInfo();
                    }

                    InvokeHook h = invokeHookInfo.onInvoke(memberInfo.set(file.getMethodrefName(index),
                        file.getMethodrefDescriptor(index)),
                        file.getName()
                    );
                    // The first reference that has a hook is enough, and the scan stops there.
                    if (h != null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
