package valvirel.core;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import valvirel.core.env.ValvirelClassLoader;

/**
 * Entry point of the agent jar. The agent jar holds only this class; the agent itself lives in
 * core.jar beside it and runs in a loader of its own, which also defines a second copy of this
 * class from core.jar.
 *
 * Layout of the agent home, the directory of the agent jar:
 * <pre>
 *   core.jar          the agent's classes
 *   boot.jar          trampolines, hook annotations and the agent loader marker, for the
 *                     bootstrap loader
 *   host.jar          the host capability container
 *   lib/*.jar         libraries of the agent's classes
 * </pre>
 */
public final class Main {

    private static final String CORE_JAR_FILENAME = "core.jar";
    private static final String BOOT_JAR_FILENAME = "boot.jar";
    private static final String HOST_JAR_FILENAME = "host.jar";
    private static final String LIBRARY_DIRECTORY = "lib";

    private static final String AGENT_INITIALIZATION_CLASS_NAME = "valvirel.core.agent.AgentInitialization";
    private static final String OPTION_SOURCE_CLASS_NAME = "valvirel.core.agent.config.OptionSource";
    private static final String STARTUP_SOURCES_FIELD_NAME = "AGENT_STARTUP_OPTIONS";

    private Main() {
    }

    /**
     * Runs before the application's main method. A failure to start propagates, so the JVM does
     * not run the application unprotected.
     */
    public static void premain(final String agentArgs, final Instrumentation instApi) throws Exception {
        // Every other jar is looked up in this directory.
        final File home = getAgentJarFile().getParentFile();

        // Every loader must resolve the trampolines to their bootstrap copies, also while the
        // agent's classes link against them, and the bootstrap loader drops the hook annotations
        // they carry unless it sees their types. The agent loader and this side must also share
        // one loader marker type.
        instApi.appendToBootstrapClassLoaderSearch(new JarFile(new File(home, BOOT_JAR_FILENAME)));

        // Must come after boot.jar is on the bootstrap search, since AgentClassLoader implements
        // the marker interface found only there.
        final ClassLoader agentLoader = AgentClassLoader.make(getAgentClassPath(home));

        // Only system properties under a startup prefix are handed to the agent; all others never
        // reach it.
        final Map<String, String> agentProperties = getAgentProperties(agentLoader);

        // true initialises the class in the agent loader before start is looked up and run.
        final Class<?> agentInitialization = Class.forName(AGENT_INITIALIZATION_CLASS_NAME, true, agentLoader);
        final Method start = agentInitialization.getMethod("start", Instrumentation.class, String.class, Map.class);
        try {
            start.invoke(null, instApi, home.getAbsolutePath(), agentProperties);
        } catch (final InvocationTargetException failed) {
            // Rethrown unwrapped, so premain fails with the agent's own exception rather than an
            // InvocationTargetException.
            final Throwable cause = failed.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    /**
     * The jar this copy of the class was loaded from: the agent jar for the copy that runs
     * premain, core.jar for the copy the agent's classes see.
     */
    public static File getAgentJarFile() throws Exception {
        // Going through a URI decodes escaped characters in the location, such as a space in the
        // path.
        return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * core.jar first, then the libraries in name order, then the host capability container.
     */
    private static URL[] getAgentClassPath(final File home) throws Exception {
        final List<URL> urls = new ArrayList<>();
        urls.add(new File(home, CORE_JAR_FILENAME).toURI().toURL());

        // listFiles gives null when lib is missing or cannot be listed; then no libraries are
        // added.
        final File[] libraries = new File(home, LIBRARY_DIRECTORY).listFiles((dir, name) -> name.endsWith(".jar"));
        if (libraries != null) {
            // listFiles returns names in no set order. The sort fixes the search order, so when
            // two jars hold the same class, the first by name wins.
            Arrays.sort(libraries);
            for (final File library : libraries) {
                urls.add(library.toURI().toURL());
            }
        }

        // Last, so core.jar and the libraries win over host.jar for a class found in both.
        urls.add(new File(home, HOST_JAR_FILENAME).toURI().toURL());
        return urls.toArray(new URL[0]);
    }

    /**
     * The properties whose keys carry the prefix of one of the option sources read at startup,
     * keyed by their full names. The prefixes come from those sources as the agent loader defines
     * them.
     */
    private static Map<String, String> getAgentProperties(final ClassLoader agentLoader) throws Exception {
        final Class<?> optionSource = Class.forName(OPTION_SOURCE_CLASS_NAME, true, agentLoader);
        final Method fullAttributeName = optionSource.getMethod("fullAttributeName", String.class);

        final List<String> prefixes = new ArrayList<>();
        // The field is static, hence get(null), and must hold an Iterable of option sources.
        for (final Object source : (Iterable<?>) optionSource.getField(STARTUP_SOURCES_FIELD_NAME).get(null)) {
            // The full name of an empty attribute name is taken as the source's prefix.
            prefixes.add((String) fullAttributeName.invoke(source, ""));
        }

        final Properties properties = System.getProperties();
        final Map<String, String> agentProperties = new HashMap<>();
        // stringPropertyNames leaves out entries whose key or value is not a String.
        for (final String key : properties.stringPropertyNames()) {
            for (final String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    agentProperties.put(key, properties.getProperty(key));
                    // A key matching several prefixes is copied once.
                    break;
                }
            }
        }
        return agentProperties;
    }

    /**
     * Parent-first over the platform loader, so the application's classes never shadow the
     * agent's, and the classes on the bootstrap search resolve to their bootstrap copies.
     */
    private static final class AgentClassLoader extends URLClassLoader implements ValvirelClassLoader {

        static {
            // Must run in the static initialiser; it lets classes of different names load in
            // parallel.
            ClassLoader.registerAsParallelCapable();
        }

        private AgentClassLoader(final URL[] urls) {
            // The platform loader, not the system loader, is the parent, so classes on the
            // application class path are never seen here.
            super(urls, ClassLoader.getPlatformClassLoader());
        }

        /**
         * Typed as a plain loader so that verifying premain does not load this class, whose
         * marker interface is only found once boot.jar is on the bootstrap search.
         */
        static ClassLoader make(final URL[] urls) {
            return new AgentClassLoader(urls);
        }
    }
}
