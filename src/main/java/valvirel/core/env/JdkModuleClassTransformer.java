package valvirel.core.env;

import java.lang.instrument.Instrumentation;

/**
 * Opens java.base's java.lang to the agent before the trampolines are defined, which takes
 * ClassLoader.defineClass1 by reflection, and hands the Instrumentation to ModuleSupport for the
 * packages opened later. Before Java 9 there are no modules to open.
 */
public final class JdkModuleClassTransformer {

    private JdkModuleClassTransformer() {
    }

    /**
     * Before Java 9 nothing is done, and the Instrumentation is never handed to ModuleSupport.
     */
    public static void transformOnce(Instrumentation inst) {
        if (JREInfo.getHostInfo().isJava9Plus()) {
            // Set first, because openPackage redefines the module through this Instrumentation.
            ModuleSupport.setInstrumentation(inst);
            ModuleSupport.openPackage(Object.class.getModule(), "java.lang", JdkModuleClassTransformer.class.getModule());
        }
    }
}
