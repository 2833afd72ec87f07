/*
 * A single static invoke forwards a Method, its receiver and an argument array to the first
 * subclass constructed; SLASH_NAME gives the internal class name that emitted calls use.
 */
package valvirel.core.trampolines;

import java.lang.reflect.Method;

public abstract class ReflectTrampoline extends BootstrapTrampoline {
    public static final String SLASH_NAME = ReflectTrampoline.class.getName().replace('.', '/');

    private static ReflectTrampoline impl;

    protected ReflectTrampoline() {
        if (impl == null)
            impl = this;
    }

    protected abstract Object invokeImpl(Method caller, Object ref, Object args[])
	throws Exception;

    public static Object invoke(Method caller, Object ref, Object args[]) throws Exception {
        return impl.invokeImpl(caller, ref, args);
    }
}
