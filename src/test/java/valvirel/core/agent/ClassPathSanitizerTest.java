package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;

class ClassPathSanitizerTest {

    private static final String HOME = new File("/opt/agent").getAbsolutePath();

    private static String path(String... entries) {
        return String.join(File.pathSeparator, entries);
    }

    @Test
    void classPathLosesEntriesInTheAgentHomeOnly() {
        String classPath = path("/app/lib/a.jar", HOME + "/agent.jar", "/opt/agent2/b.jar", "", HOME + "/sub/../lib/c.jar", "/app/classes");

        assertEquals(path("/app/lib/a.jar", "/opt/agent2/b.jar", "/app/classes"), stripSystemClassPath(new ClassPathSanitizer(true), classPath));
    }

    @Test
    void urlsLoseFilesInTheAgentHomeOnly() throws Exception {
        ClassPathSanitizer sanitizer = new ClassPathSanitizer(true);
        URL app = new File("/app/lib/a.jar").toURI().toURL();
        URL agent = new File(HOME, "core.jar").toURI().toURL();
        URL remote = new URL("http://example.org/opt/agent/core.jar");

        assertArrayEquals(new URL[] {app, remote}, sanitizer.stripAgentFromURLs(HOME, new URL[] {app, agent, remote}));
    }

    @Test
    void nothingIsHiddenWhenHidingIsOff() throws Exception {
        ClassPathSanitizer sanitizer = new ClassPathSanitizer(false);
        String classPath = path("/app/lib/a.jar", HOME + "/agent.jar");
        URL[] urls = {new File(HOME, "core.jar").toURI().toURL()};

        assertEquals(classPath, stripSystemClassPath(sanitizer, classPath));
        assertSame(urls, sanitizer.stripAgentFromURLs(HOME, urls));
    }

    /**
     * The system class path after the sanitizer has stripped it, starting from the given one.
     */
    private static String stripSystemClassPath(ClassPathSanitizer sanitizer, String classPath) {
        String saved = System.getProperty("java.class.path");
        try {
            System.setProperty("java.class.path", classPath);
            sanitizer.stripAgentFromClassPaths(HOME);
            return System.getProperty("java.class.path");
        }
        finally {
            System.setProperty("java.class.path", saved);
        }
    }
}
