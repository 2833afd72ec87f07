package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

import valvirel.core.env.AgentClassChecker;
import valvirel.core.env.AgentClassLoaderChecker;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.utils.ClassMatcherBySlashName;

class ClassTransformationConditionTest {

    private static final class AgentLoader extends URLClassLoader implements ValvirelClassLoader {
        AgentLoader() {
            super(new URL[0], null);
        }
    }

    private final ClassLoader startupLoader = new URLClassLoader(new URL[0], null);
    private final ClassLoader applicationLoader = new URLClassLoader(new URL[0], null);
    private final ClassTransformationCondition condition = new ClassTransformationCondition(
            new ClassMatcherBySlashName(String.class, StringBuilder.class),
            new AgentClassChecker(new AgentClassLoaderChecker(startupLoader)));

    @Test
    void admitsApplicationAndJdkClasses() {
        assertTrue(condition.shouldTransform(applicationLoader, "com/example/Service"));
        assertTrue(condition.shouldTransform(null, "java/io/File"));
        assertTrue(condition.shouldTransform(java.io.File.class));
    }

    @Test
    void skipsAgentClassesByNameOrLoader() {
        assertFalse(condition.shouldTransform(applicationLoader, "valvirel/core/Whatever"));
        assertFalse(condition.shouldTransform(null, "valvirel/core/trampolines/FileTrampoline"));
        assertFalse(condition.shouldTransform(startupLoader, "org/objectweb/asm/ClassReader"));
        assertFalse(condition.shouldTransform(new AgentLoader(), "org/eclipse/jdt/Compiler"));
        assertFalse(condition.shouldTransform(ClassTransformationCondition.class));
    }

    @Test
    void skipsTaintedCharSequenceClasses() {
        assertFalse(condition.shouldTransform(null, "java/lang/String"));
        assertFalse(condition.shouldTransform(null, "java/lang/StringBuilder"));
        assertFalse(condition.shouldTransform(String.class));
        assertTrue(condition.shouldTransform(null, "java/lang/StringBuffer"));
    }

    @Test
    void skipsGeneratedReflectionAccessors() {
        assertFalse(condition.shouldTransform(null, "jdk/internal/reflect/GeneratedMethodAccessor2"));
        assertFalse(condition.shouldTransform(null, "sun/reflect/GeneratedConstructorAccessor1"));
    }

    @Test
    void skipsClassesWithoutClassFile() {
        assertFalse(condition.shouldTransform(applicationLoader, null));
        assertFalse(condition.shouldTransform(int.class));
        assertFalse(condition.shouldTransform(java.io.File[].class));
    }
}
