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
        ClassPathSanitizer sanitizer = new ClassPathSanitizer(true);

        String classPath = path("/app/lib/a.jar", HOME + "/agent.jar", "/opt/agent2/b.jar", "", HOME + "/sub/../lib/c.jar", "/app/classes");

        assertEquals(path("/app/lib/a.jar", "/opt/agent2/b.jar", "/app/classes"), sanitizer.stripAgentFromClassPath(HOME, classPath));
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

        assertEquals(classPath, sanitizer.stripAgentFromClassPath(HOME, classPath));
        assertSame(urls, sanitizer.stripAgentFromURLs(HOME, urls));
    }

    @Test
    void systemClassPathIsStripped() {
        String saved = System.getProperty("java.class.path");
        try {
            System.setProperty("java.class.path", path("/app/classes", HOME + "/agent.jar"));
            new ClassPathSanitizer(true).stripAgentFromClassPaths(HOME);
            assertEquals("/app/classes", System.getProperty("java.class.path"));
        }
        finally {
            System.setProperty("java.class.path", saved);
        }
    }
}
