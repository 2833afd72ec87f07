package valvirel.core.env;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Loads the Java compiler that compiles the code blocks of ARMR patch rules: the JDK's own compiler,
 * or the compiler jar in the agent home that the chosen ArmrCodeBlockCompiler names, which offers
 * its javax.tools.JavaCompiler as a service.
 */
public final class JavacCompilerLoader {

    /**
     * This is null until a compiler is loaded, and a later failure does not reset it.
     */
    private static JavaCompiler javaCompiler;
    /**
     * getJavaCompiler reports this while no compiler is loaded; each failure replaces it with its
     * own reason.
     */
    private static String unavailableReason = "No Java compiler is loaded";

    private JavacCompilerLoader() {
    }

    /**
     * A compiler that cannot be loaded is reported; patch rules then fail to compile with the
     * reason, and the agent runs without them.
     */
    public static synchronized void loadJavaCompiler(String agentHome, Instrumentation inst, ArmrCodeBlockCompiler compiler) {
        if (compiler == ArmrCodeBlockCompiler.SYSTEM_COMPILER) {
            // This is null on a runtime without the compiler, such as a JRE.
            javaCompiler = ToolProvider.getSystemJavaCompiler();
            if (javaCompiler == null) {
                unavailable("This Java runtime has no system Java compiler");
            }
            return;
        }

        File jar = new File(agentHome, compiler.getJarName());
        if (!jar.isFile()) {
            unavailable("Java compiler " + jar + " not found");
            return;
        }
        try {
            // The agent's loader is the parent, so javax.tools is shared and the provider found is
            // a JavaCompiler of the agent's view.
            ClassLoader loader = new CompilerClassLoader(jar.toURI().toURL(), JavacCompilerLoader.class.getClassLoader());
            javaCompiler = findCompiler(loader);
            if (javaCompiler == null) {
                unavailable("Java compiler " + jar + " offers no " + JavaCompiler.class.getName());
            }
        }
        catch (Exception | ServiceConfigurationError failed) {
            unavailable("Java compiler " + jar + " cannot be loaded: " + failed);
        }
    }

    /**
     * @throws IllegalStateException when no compiler could be loaded
     */
    public static JavaCompiler getJavaCompiler() {
        // The field is read once, so the null test and the return see the same value.
        JavaCompiler compiler = javaCompiler;
        if (compiler == null) {
            throw new IllegalStateException(unavailableReason);
        }
        return compiler;
    }

    /**
     * Only a provider of the jar itself qualifies: the loader also sees the JDK's compiler.
     */
    private static JavaCompiler findCompiler(ClassLoader loader) {
        // ServiceLoader also finds providers visible through the parent. Without the loader test,
        // the JDK's own compiler could be returned.
        return ServiceLoader.load(JavaCompiler.class, loader).stream()
                .filter(provider -> provider.type().getClassLoader() == loader)
                .map(ServiceLoader.Provider::get)
                .findFirst()
                .orElse(null);
    }

    private static void unavailable(String reason) {
        unavailableReason = reason;
        ConsoleLogger.getInstance().warning(reason);
        BuiltInSelfTest.ARMR_PATCH.failIfEnabled(reason);
    }

    /**
     * Marks the compiler's classes as the agent's, so they are never transformed.
     */
    private static final class CompilerClassLoader extends URLClassLoader implements ValvirelClassLoader {

        CompilerClassLoader(URL jar, ClassLoader parent) {
            super(new URL[] {jar}, parent);
        }
    }
}
