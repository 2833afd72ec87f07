package valvirel.core.agent;

import java.lang.StackWalker.StackFrame;
import java.util.Optional;

import valvirel.core.env.AgentClassLoaderChecker;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

/**
 * Keeps the agent's class loaders out of the result of latestUserDefinedLoader, which for example
 * ObjectInputStream uses to resolve the classes it reads. When the JVM answers with an agent
 * loader, the latest loader on the stack that is neither the bootstrap, the platform nor an agent
 * loader takes its place; reflection accessor frames are skipped, as the JVM skips them.
 */
public final class LatestUserDefinedLoaderTrampolineImpl extends LatestUserDefinedLoaderTrampoline {

    private static final String SYSTEM_LOADER_DEFAULT = "system";
    private static final String CONTEXT_LOADER_DEFAULT = "context";

    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass, which throws
     * UnsupportedOperationException without it.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final ClassInformationService classInformationService;
    private final AgentClassLoaderChecker agentClassLoaderChecker;
    private final String defaultLoader;

    /**
     * @param defaultLoader loader returned when the stack holds no other user-defined loader:
     *        "system" for the system class loader, "context" for the context class loader of the
     *        current thread, and any other value, such as the default "null", for null
     */
    public LatestUserDefinedLoaderTrampolineImpl(ClassInformationService classInformationService,
            AgentClassLoaderChecker agentClassLoaderChecker, String defaultLoader) {
        this.classInformationService = classInformationService;
        this.agentClassLoaderChecker = agentClassLoaderChecker;
        this.defaultLoader = defaultLoader;
    }

    @Override
    protected ClassLoader latestUserDefinedLoaderImpl(ClassLoader loader) {
        // A loader that is not the agent's is passed through as it is, so the stack is walked only
        // when the JVM answered with an agent loader.
        if (!agentClassLoaderChecker.isAgentLoader(loader)) {
            return loader;
        }
        // Frames run from the innermost outward, so the first match is the latest caller.
        Optional<ClassLoader> latest = STACK_WALKER.walk(frames -> frames
                .map(StackFrame::getDeclaringClass)
                .filter(this::isUserDefinedClass)
                .map(Class::getClassLoader)
                .findFirst());
        return latest.orElseGet(this::getDefaultLoader);
    }

    private boolean isUserDefinedClass(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        // Bootstrap classes have a null loader.
        return loader != null
                && loader != ClassLoader.getPlatformClassLoader()
                && !agentClassLoaderChecker.isAgentLoader(loader)
                && !classInformationService.isMagicAccessorClass(clazz);
    }

    private ClassLoader getDefaultLoader() {
        if (SYSTEM_LOADER_DEFAULT.equals(defaultLoader)) {
            return ClassLoader.getSystemClassLoader();
        }
        if (CONTEXT_LOADER_DEFAULT.equals(defaultLoader)) {
            // This may itself be null when the thread has no context loader.
            return Thread.currentThread().getContextClassLoader();
        }
        return null;
    }
}
