package valvirel.core.agent;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Loads the agent's own classes ahead of time, so that none of them is first loaded while the
 * agent transforms a class or runs inside a hook.
 */
public final class DependencyLoader {

    private static final String CLASS_SUFFIX = ".class";

    /**
     * init must run before loadRecursive. Left null, new File(agentHome, null) throws a
     * NullPointerException.
     */
    private static String jarFileName;

    private DependencyLoader() {
    }

    /**
     * @param jarFile name of the jar in the agent home that holds the agent's classes
     */
    public static void init(String jarFile) {
        jarFileName = jarFile;
    }

    /**
     * Loads, without initializing them, the classes of the package and of all its subpackages that
     * the jar holds, through the loader of the agent. A class that cannot be loaded is logged and
     * skipped.
     *
     * @param agentHome directory holding the jar
     * @param packageName dotted package name, e.g. "valvirel.core"
     */
    public static void loadRecursive(String agentHome, String packageName) throws IOException {
        // The trailing slash keeps "valvirel.core" from matching entries under
        // "valvirel/coreext/". Every depth below is matched, since only the prefix is tested.
        final String prefix = packageName.replace('.', '/') + '/';
        final ClassLoader loader = DependencyLoader.class.getClassLoader();

        // The jar is closed when the walk ends, also on failure. An IOException from opening it
        // goes to the caller.
        try (JarFile jar = new JarFile(new File(agentHome, jarFileName))) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (!name.startsWith(prefix) || !name.endsWith(CLASS_SUFFIX)) {
                    continue;
                }
                // For example, "valvirel/core/Foo$Bar.class" becomes "valvirel.core.Foo$Bar".
                // Nested classes are loaded from their own entries.
                String className = name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.');
                try {
                    // Static initializers do not run here; they run on first use.
                    Class.forName(className, false, loader);
                }
                catch (ClassNotFoundException | LinkageError failed) {
                    // LinkageError covers a NoClassDefFoundError for a missing dependency, so one
                    // bad class does not stop the others.
                    VMLog.debug(LogCategory.CLASS_LOADER_SUPPORT, "Cannot preload " + className + ": " + failed);
                }
            }
        }
    }
}
