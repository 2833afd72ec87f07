package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens packages of the JDK's named modules to the agent, so that the agent can reach their
 * members by reflection. The implementation is installed once at startup; the packages are opened
 * through the Instrumentation that JdkModuleClassTransformer hands over before.
 */
public abstract class ModuleSupport {

    /**
     * This is set once by install. addOpensForJRE and addOpensForClass throw NullPointerException
     * if called before that.
     */
    private static ModuleSupport impl;
    /**
     * This stays null until JdkModuleClassTransformer hands it over, and openPackage needs it.
     */
    private static Instrumentation instrumentation;

    protected ModuleSupport() {
    }

    /**
     * The first installed implementation stays in place.
     */
    public static synchronized void install(ModuleSupport moduleSupport) {
        // Later calls are ignored, so an implementation already in use is never replaced.
        if (impl == null) {
            impl = moduleSupport;
        }
    }

    /**
     * Opens the named packages of the boot layer's modules, e.g. "java.lang", to the agent.
     */
    public static void addOpensForJRE(String... packageNames) {
        impl.addOpensForJREImpl(packageNames);
    }

    /**
     * Opens the package of the class to the agent when the class belongs to a named module.
     */
    public static void addOpensForClass(Class<?> clazz) {
        impl.addOpensForClassImpl(clazz);
    }

    protected abstract void addOpensForJREImpl(String[] packageNames);

    protected abstract void addOpensForClassImpl(Class<?> clazz);

    static void setInstrumentation(Instrumentation inst) {
        instrumentation = inst;
    }

    /**
     * Opens the package of the module to the other module, which also exports it to that module.
     */
    static void openPackage(Module module, String packageName, Module other) {
        // Only the opens map adds anything. The empty sets and maps leave reads, exports, uses and
        // provides as they are.
        Set<Module> noReads = Collections.emptySet();
        Map<String, Set<Module>> noExports = Collections.emptyMap();
        Set<Class<?>> noUses = Collections.emptySet();
        Map<Class<?>, List<Class<?>>> noProvides = Collections.emptyMap();
        instrumentation.redefineModule(module, noReads, noExports,
                Collections.singletonMap(packageName, Collections.singleton(other)), noUses, noProvides);
    }
}
