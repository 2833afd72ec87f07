package valvirel.core.agent;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Hides the agent's own files from the application: class path entries and class loader URLs
 * located in the agent home are left out. With hiding switched off, everything is returned as it
 * is.
 */
public final class ClassPathSanitizer {

    /**
     * System properties that list class path entries, among them the agent jar that -javaagent
     * appends to the application class path.
     */
    private static final String[] CLASS_PATH_PROPERTIES = {
            "java.class.path",
            "sun.boot.class.path",
            "jdk.boot.class.path.append"};

    /**
     * When false, both strip methods leave the class path properties and the URLs as they are.
     */
    private final boolean hideAgentClassPath;

    public ClassPathSanitizer(boolean hideAgentClassPath) {
        this.hideAgentClassPath = hideAgentClassPath;
    }

    /**
     * Removes the agent home's entries from the class path system properties. A property that is
     * not set, or that lists nothing of the agent, is left unchanged.
     */
    public void stripAgentFromClassPaths(String agentHome) {
        if (!hideAgentClassPath) {
            return;
        }
        for (String property : CLASS_PATH_PROPERTIES) {
            String classPath = System.getProperty(property);
            if (classPath == null) {
                continue;
            }
            String stripped = stripAgentFromClassPath(agentHome, classPath);
            // The property is written only when something was removed, so one that lists no agent
            // entry is never set again.
            if (!stripped.equals(classPath)) {
                System.setProperty(property, stripped);
            }
        }
    }

    /**
     * Returns the class path without the entries in the agent home, keeping the order of the
     * others. Empty entries are dropped with them.
     */
    private static String stripAgentFromClassPath(String agentHome, String classPath) {
        // The home and each entry are made absolute and normalized before comparing, so a relative
        // entry or one with ".." still matches. For example, "/opt/agent/lib/../a.jar" becomes
        // "/opt/agent/a.jar", which lies in the home "/opt/agent".
        Path home = toPath(agentHome);
        StringBuilder kept = new StringBuilder(classPath.length());
        // For example, "a.jar::/opt/agent/x.jar:b.jar" with the home "/opt/agent" gives
        // "a.jar:b.jar"; the empty entry goes with the agent's.
        for (String entry : classPath.split(File.pathSeparator)) {
            if (entry.isEmpty() || isInAgentHome(home, toPath(entry))) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append(File.pathSeparatorChar);
            }
            kept.append(entry);
        }
        return kept.toString();
    }

    /**
     * Returns the URLs without those of files in the agent home. Only file URLs can name such a
     * file; the array is returned itself when nothing is left out.
     */
    public URL[] stripAgentFromURLs(String agentHome, URL[] urls) {
        if (!hideAgentClassPath) {
            return urls;
        }
        Path home = toPath(agentHome);
        List<URL> kept = new ArrayList<>(urls.length);
        for (URL url : urls) {
            if (!isInAgentHome(home, toPath(url))) {
                kept.add(url);
            }
        }
        // When nothing was dropped the caller gets the same array back; otherwise it gets a new,
        // shorter one in the same order.
        return kept.size() == urls.length ? urls : kept.toArray(new URL[0]);
    }

    /**
     * A null entry, from an unparsable path or a URL that is not a file URL, is never in the home
     * and so is kept.
     */
    private static boolean isInAgentHome(Path home, Path entry) {
        // Path.startsWith compares whole name elements, so a sibling such as "/opt/agent2" is not
        // in the home "/opt/agent".
        return entry != null && entry.startsWith(home);
    }

    /**
     * A string that is no valid path on this file system gives null, and its entry is kept.
     */
    private static Path toPath(String path) {
        try {
            return Paths.get(path).toAbsolutePath().normalize();
        }
        catch (RuntimeException invalid) {
            return null;
        }
    }

    private static Path toPath(URL url) {
        // A jar:, http: or any other non-file URL gives null and is kept.
        if (!"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            // toURI fails on a URL that is no valid URI, such as one with unescaped spaces; such a
            // URL is kept.
            return Paths.get(url.toURI()).toAbsolutePath().normalize();
        }
        catch (Exception invalid) {
            return null;
        }
    }
}
