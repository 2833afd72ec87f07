package valvirel.core.agent;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassHeaderVerifier;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompiledClass;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.logging.ClassToDisk;

/**
 * The agent's class file transformer: every class that the transformation condition admits runs
 * through the method consumers when it is loaded, and again when the classes are reloaded.
 */
public final class AgentRecompiler extends Recompiler implements ClassFileTransformer {

    private final boolean isDebug;
    private final Instrumentation instrumentation;
    private final boolean preferRetransformClasses;
    private final SkipClassRecompilation skipClassRecompilation;
    private final int compactConstantPoolThreshold;
    private final ClassVersionVerifier classVersionVerifier;
    private final ClassToDisk classToDisk;
    private final ClassHeaderVerifier classHeaderVerifier;
    private final ClassTransformationCondition transformationCondition;
    private final MethodConsumerFactory[] methodConsumerFactories;
    private final boolean stripStackMapTablesFromJava6;

    /**
     * @param preferRetransformClasses reload classes with Instrumentation.retransformClasses
     *        instead of redefining them from their class files
     * @param compactConstantPoolThreshold largest constant pool that the written class copies
     *        from the original one
     * @param verboseClassLoading classes whose loading is logged
     */
    public AgentRecompiler(
            boolean isDebug,
            Instrumentation instrumentation,
            boolean preferRetransformClasses,
            SkipClassRecompilation skipClassRecompilation,
            int compactConstantPoolThreshold,
            ClassVersionVerifier classVersionVerifier,
            ClassToDisk classToDisk,
            ClassInformationService classInformationService,
            FixedOptionValue<String[]> verboseClassLoading,
            ClassTransformationCondition transformationCondition,
            MethodConsumerFactory[] methodConsumerFactories,
            boolean stripStackMapTablesFromJava6) {
        super(classInformationService);
        this.isDebug = isDebug;
        this.instrumentation = instrumentation;
        this.preferRetransformClasses = preferRetransformClasses;
        this.skipClassRecompilation = skipClassRecompilation;
        this.compactConstantPoolThreshold = compactConstantPoolThreshold;
        this.classVersionVerifier = classVersionVerifier;
        this.classToDisk = classToDisk;
        this.classHeaderVerifier = ClassHeaderVerifier.make(verboseClassLoading);
        this.transformationCondition = transformationCondition;
        this.methodConsumerFactories = methodConsumerFactories;
        this.stripStackMapTablesFromJava6 = stripStackMapTablesFromJava6;
    }

    /**
     * Registers the transformer, then recompiles the classes loaded before that one of the method
     * consumer factories processes. A class that fails to recompile keeps its code.
     */
    public void start() {
        // Registered as retransform-capable so that reloadAll's retransformClasses calls reach
        // transform. Registering before the class snapshot means a class loaded meanwhile is
        // covered either by transform or by the snapshot.
        instrumentation.addTransformer(this, true);

        Class<?>[] loadedClasses = classInformationService.getAllLoadedClasses();
        // Sized by the number of loaded classes, the most that can be added.
        HashSet<Class> toRecompile = makeContainerForClasses(loadedClasses.length);
        for (Class<?> clazz : loadedClasses) {
            // Only classes with a readable class file that some factory processes are reloaded at
            // startup; the others keep the code they were loaded with.
            if (isRecompilable(clazz) && isProcessed(classInformationService.getBytecodeForClass(clazz))) {
                toRecompile.add(clazz);
            }
        }
        try {
            reloadAll(toRecompile);
        }
        catch (Throwable failed) {
            // Reported rather than thrown, so start() returns normally even when classes could not
            // be recompiled.
            reportFailure(failed);
        }
    }

    /**
     * Recompiles the given classes with the current hooks and rules. Classes are redefined from
     * their class files, or retransformed when retransformation is preferred or their class file
     * cannot be found. Each kind goes to the JVM in one call; when that call fails, its classes are
     * tried one by one and the first failure is thrown afterwards.
     */
    @Override
    public void reloadAll(final Set<Class> toRecompile) {
        List<ClassDefinition> toRedefine = new ArrayList<>();
        List<Class<?>> toRetransform = new ArrayList<>();
        for (Class<?> clazz : toRecompile) {
            // Checked again because callers may pass any set, including classes the JVM cannot
            // modify.
            if (!isRecompilable(clazz)) {
                continue;
            }
            // With retransformation preferred, no class file is looked up; a class whose file is
            // not found falls back to retransformation.
            ClassFileInfo classFile = preferRetransformClasses ? null : classInformationService.getBytecodeForClass(clazz);
            if (classFile == null) {
                toRetransform.add(clazz);
            }
            else {
                toRedefine.add(new ClassDefinition(clazz, classFile.getBytesTrimmed()));
            }
        }

        Throwable firstFailure = null;
        // A failed batch call changes none of its classes, so each is then retried alone to apply
        // those that succeed and single out those that fail.
        try {
            instrumentation.redefineClasses(toRedefine.toArray(new ClassDefinition[0]));
        }
        catch (Throwable failed) {
            for (ClassDefinition definition : toRedefine) {
                try {
                    instrumentation.redefineClasses(definition);
                }
                catch (Throwable failedOne) {
                    // Only the first failure is kept; later ones are dropped after their classes
                    // are tried.
                    firstFailure = firstFailure == null ? recompileFailure(definition.getDefinitionClass(), failedOne) : firstFailure;
                }
            }
        }
        // Runs even when redefinition failed, so one kind's failure does not stop the other kind.
        try {
            instrumentation.retransformClasses(toRetransform.toArray(new Class<?>[0]));
        }
        catch (Throwable failed) {
            for (Class<?> clazz : toRetransform) {
                try {
                    instrumentation.retransformClasses(clazz);
                }
                catch (Throwable failedOne) {
                    firstFailure = firstFailure == null ? recompileFailure(clazz, failedOne) : firstFailure;
                }
            }
        }
        // recompileFailure yields only RuntimeException or Error, so anything not a
        // RuntimeException here is an Error.
        if (firstFailure instanceof RuntimeException) {
            throw (RuntimeException) firstFailure;
        }
        if (firstFailure != null) {
            throw (Error) firstFailure;
        }
    }

    @Override
    protected ClassWriterVisitor makeClassWriter(final RecompilerClassVisitor recompilerClassVisitor) {
        return new ClassWriterVisitor(recompilerClassVisitor, compactConstantPoolThreshold);
    }

    /**
     * Returns the recompiled class file, or null to keep the class file as it is: for classes the
     * condition does not admit, classes to skip, classes no consumer changes, and classes whose
     * recompilation fails. With the startup lock on, other threads wait here until startup ends.
     */
    @Override
    public byte[] transform(ClassLoader loader, String slashName, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classFileBuffer) {
        AgentInitialization.waitForAgentStartup();
        // Checked on loader and name first, before the class file is parsed.
        if (!transformationCondition.shouldTransform(loader, slashName)) {
            return null;
        }
        // The JVM passes internal names, while the skip list and isRecompilable use dotted names:
        // java/lang/String becomes java.lang.String.
        String dotName = slashName.replace('/', '.');
        if (skipClassRecompilation.shouldSkipClassRecompilation(dotName)) {
            return null;
        }
        try {
            RecompiledClass recompiledClass = new RecompiledClass(
                    isDebug,
                    this,
                    loader,
                    classBeingRedefined,
                    dotName,
                    new ClassFileInfo(classFileBuffer),
                    classVersionVerifier,
                    classToDisk,
                    methodConsumerFactories,
                    classHeaderVerifier,
                    preferRetransformClasses,
                    stripStackMapTablesFromJava6);
            recompiledClass.run();
            // Returning null for an unchanged class makes the JVM keep the bytes it passed in.
            return recompiledClass.isCodeModified() ? recompiledClass.getRecompiledClassFile() : null;
        }
        catch (Throwable failed) {
            reportFailure(failed);
            return null;
        }
    }

    /**
     * Agent classes, the tainted character sequences, classes to skip, VM anonymous and magic
     * accessor classes, and classes the JVM cannot modify are left alone.
     */
    private boolean isRecompilable(Class<?> clazz) {
        // The transformation condition is checked first. isModifiableClass rules out primitives
        // and arrays among the others.
        return transformationCondition.shouldTransform(clazz)
                && instrumentation.isModifiableClass(clazz)
                && !skipClassRecompilation.shouldSkipClassRecompilation(clazz.getName())
                && !classInformationService.isVMAnonymousClass(clazz)
                && !classInformationService.isMagicAccessorClass(clazz);
    }

    private boolean isProcessed(ClassFileInfo classFile) {
        // A class with no class file can be retransformed later, but is not counted as processed
        // here.
        if (classFile == null) {
            return false;
        }
        for (MethodConsumerFactory factory : methodConsumerFactories) {
            // Null factories are skipped, and one factory that processes the class is enough.
            if (factory != null && factory.shouldProcess(classFile)) {
                return true;
            }
        }
        return false;
    }

    private static Throwable recompileFailure(Class<?> clazz, Throwable failed) {
        // Unchecked throwables pass through as they are; checked ones are wrapped with the class
        // name.
        if (failed instanceof RuntimeException || failed instanceof Error) {
            return failed;
        }
        return new IllegalStateException("Cannot recompile " + clazz.getName(), failed);
    }

    private void reportFailure(Throwable failed) {
        VMLog.debug(LogCategory.RECOMPILER, failed);
        // VMLog always receives the failure, the console only in debug mode.
        if (isDebug) {
            ConsoleLogger.getInstance().warning("recompilation failed: " + failed);
        }
        BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
    }
}
