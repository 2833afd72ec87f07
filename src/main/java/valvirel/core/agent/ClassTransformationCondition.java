package valvirel.core.agent;

import valvirel.core.env.AgentClassChecker;
import valvirel.core.utils.ClassMatcherBySlashName;

/**
 * Decides which classes the agent recompiler may transform. The agent's own classes are never
 * transformed, and neither are the tainted character sequence classes, which the tainting support
 * redefines on its own.
 */
public final class ClassTransformationCondition {

    /**
     * Classes are matched by slash name while they are defined, and by Class object once they are
     * loaded.
     */
    private final ClassMatcherBySlashName taintedCharSequenceClasses;
    private final AgentClassChecker agentClassChecker;

    public ClassTransformationCondition(ClassMatcherBySlashName taintedCharSequenceClasses, AgentClassChecker agentClassChecker) {
        this.taintedCharSequenceClasses = taintedCharSequenceClasses;
        this.agentClassChecker = agentClassChecker;
    }

    /**
     * For a class about to be defined or redefined, as a class file transformer sees it. A class
     * without a name, such as a hidden class, is not transformed, and neither is an accessor that
     * the JDK generates for reflective calls, through which the agent calls the hooked methods.
     */
    public boolean shouldTransform(ClassLoader loader, String slashName) {
        // The null test comes first so that the prefix tests never see null. Both accessor
        // prefixes are checked: the accessors live under sun/reflect up to Java 8 and under
        // jdk/internal/reflect from Java 9 on.
        return slashName != null
                && !slashName.startsWith("jdk/internal/reflect/Generated")
                && !slashName.startsWith("sun/reflect/Generated")
                && !taintedCharSequenceClasses.contains(slashName)
                && !agentClassChecker.isAgentClass(loader, slashName);
    }

    /**
     * For a class that is already loaded. Arrays and primitive types have no class file.
     */
    public boolean shouldTransform(Class<?> clazz) {
        return !clazz.isArray()
                && !clazz.isPrimitive()
                && !taintedCharSequenceClasses.contains(clazz)
                && !agentClassChecker.isAgentClass(clazz);
    }
}
