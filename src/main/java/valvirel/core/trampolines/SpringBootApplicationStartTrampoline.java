/*
 * Forwards the exit of Spring Boot's SpringApplicationRunListeners.ready call, via a static hook,
 * to the first subclass instance constructed, which must exist before the hook fires.
 */
package valvirel.core.trampolines;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.hook.ExitHookFor;

public abstract class SpringBootApplicationStartTrampoline extends BootstrapTrampoline {

    @Stable
    private static SpringBootApplicationStartTrampoline impl;

    protected SpringBootApplicationStartTrampoline() {
        // The first instance created becomes the target of the static hook.
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void onApplicationReadyImpl(Object runListener, Object ctx, Object duration);

    @ExitHookFor(method = "org/springframework/boot/SpringApplicationRunListeners.ready(Lorg/springframework/context/ConfigurableApplicationContext;Ljava/time/Duration;)V")
    public static void onApplicationReady(Object tag, Object runListener, Object ctx, Object duration) {
        // The hook's own tag argument is dropped; only the remaining three reach the subclass.
        impl.onApplicationReadyImpl(runListener, ctx, duration);
    }
}
