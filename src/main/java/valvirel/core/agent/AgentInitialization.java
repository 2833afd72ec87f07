/*
 * Starts the agent once inside the JVM. start runs a fixed sequence: it configures logging and
 * options, checks the JVM and hides the agent's class paths, then installs coarse-grained patches
 * and JDK transformers. It then builds the tainting service, creates the rule backends, registers
 * trampoline hooks and method consumer factories, loads the policy rules and finally starts the
 * recompiler. The instance built partway through holds the agent class loader and the class
 * checkers, and it also serves the rule engine as its boot check and rule-support strategy. The
 * static flags and the optional startup lock are shared by start, waitForAgentStartup and the lock
 * helpers.
 */
package valvirel.core.agent;

import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocket;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import valvirel.core.accessors.ServletAccessors;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.agent.secure.SecureModules;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.ReflectiveAgentInterfaceSpi;
import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.apip.integration.AgentDiscoveryRequestAdapter;
import valvirel.core.apip.integration.AgentDiscoveryStatusCallbackAdapter;
import valvirel.core.apip.integration.DiscoveryController;
import valvirel.core.apip.integration.DiscoveryStatusCallback;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationContextAccess;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationStartTrampolineImpl;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.patch.CodeBlockLogger;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.PatchRuleConsumerFactory;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.deserial.DeserialConsumerFactory;
import valvirel.core.deserial.DeserialTrampolineImpl;
import valvirel.core.deserial.XmlDecoderTrampolineImpl;
import valvirel.core.dns.DNSLookupTrampolineImpl;
import valvirel.core.env.AgentClassChecker;
import valvirel.core.env.AgentClassLoaderChecker;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.InitTrampolineImpl;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.JdkModuleClassTransformer;
import valvirel.core.env.JdkVerifyAccessTransformer;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.ModuleSupportImpl;
import valvirel.core.env.OSInfo;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.file.FileConstructorConsumerFactory;
import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.file.PathTraversalBackend;
import valvirel.core.file.PathTraversalProtectionService;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.LogFactory;
import valvirel.core.logging.VMLog;
import valvirel.core.network.NetworkTrampolineImpl;
import valvirel.core.nio.NioTrampolineImpl;
import valvirel.core.patch.cg.CoarseGrainedPatchService;
import valvirel.core.patch.cg.CombinedPatchSensor;
import valvirel.core.patch.cg.ConsolePatchLoadSensor;
import valvirel.core.patch.cg.DebugCombinedPatchSensor;
import valvirel.core.patch.cg.DebugPatchLoadSensor;
import valvirel.core.patch.cg.RapidPatchApplicator;
import valvirel.core.patch.cg.patchfile.ClassPatchLoader;
import valvirel.core.patch.cg.patchfile.MultiPatchLoadSensor;
import valvirel.core.patch.cg.patchfile.PatchDescription;
import valvirel.core.policy.ArmrPolicyLoader;
import valvirel.core.policy.ArmrRules;
import valvirel.core.policy.PolicyUpdaterService;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.DefaultClassInformationService;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.MethodHookConsumerFactory;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.StringConcatFactoryJdk9PlusConsumerFactory;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.recompiler.UncatchableThrowableConsumerFactory;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.servlet.DisableOutputVerifiers;
import valvirel.core.servlet.ReloadableServletTaintDataFactory;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.servlet.ServletRequestTraps;
import valvirel.core.servlet.ServletResponseTraps;
import valvirel.core.servlet.ServletTrampolineImpl;
import valvirel.core.servlet.WeblogicJspWriterTrampolineImpl;
import valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl;
import valvirel.core.sql.DefaultSQLTraps;
import valvirel.core.sql.SqlTrampolineImpl;
import valvirel.core.tainting.CoreClassTaintingSelfTest;
import valvirel.core.tainting.DefaultTaintSwitch;
import valvirel.core.tainting.FastObjectHeaderAccess;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.tainting.ObjectHeaderTraceCache;
import valvirel.core.tainting.StringBufferTrampolineImpl;
import valvirel.core.tainting.StringBuilderTrampolineImpl;
import valvirel.core.tainting.StringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.StringConstructorConsumerFactory;
import valvirel.core.tainting.StringConstructorTrampolineImpl;
import valvirel.core.tainting.StringTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintCache;
import valvirel.core.tainting.TaintClasses;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintPropagationTrampolineImpl;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintStore;
import valvirel.core.tainting.TaintTracingBackend;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingOptions;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.TestStringBufferTrampolineImpl;
import valvirel.core.tainting.TestStringBuilderTrampolineImpl;
import valvirel.core.tainting.TestStringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.TestStringTrampolineImpl;
import valvirel.core.tainting.TracingTaintStore;
import valvirel.core.tainting.UnsupportedTaintStore;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.trampolines.TrampolineInitializer;
import valvirel.core.trampolines.impl.LoadClassTrampolineImpl;
import valvirel.core.utils.ClassMatcherBySlashName;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xml.XmlParserTrampolineImpl;
import valvirel.core.xss.XssBackend;

/**
 * As a BootCheck it reports whether start has completed. As an ArmrRuleSupportStrategy it rejects
 * certain socket rules. The single instance made in start is handed to ArmrRules twice and to the
 * file and network trampolines as well.
 */
public class AgentInitialization implements ArmrRuleSupportStrategy, BootCheck {
    /** Host details. */
    private static final JREInfo HOST_INFO = JREInfo.getHostInfo();

    /**
     * Passed to TrampolineLoader.bootup and later to DependencyLoader.init, so both look for the
     * same archive name inside the agent home.
     */
    private static final String CORE_JAR_FILENAME = "core.jar";

    /** The product name of the engine's own events. */
    static final String PRODUCT_NAME = "AAMS Agent";

    /** Set this property to {@code true} to lock agent startup. */
    private static final boolean LOCK_AGENT_STARTUP = Boolean.getBoolean("com.waratek.LockAgentStartup")
            || Boolean.getBoolean("oceanic.LockAgentStartup");

    /**
     * Thread that is running start while the startup lock is on. It is cleared to null by unlock
     * or release. waitForAgentStartup keeps waiting while it holds another thread.
     */
    private static Thread startupThread;
    /**
     * Monitor created by lockAgentStartupIfEnabled and never reset to null. It stays null when
     * LOCK_AGENT_STARTUP is false, and waitForAgentStartup uses that null as the sign that there
     * is nothing to wait for.
     */
    private static Object startupLock;

    /**
     * Becomes true only after the recompiler has started. isBooted, isNotBooted and the state
     * check in unlockAgentStartupIfEnabled read it.
     */
    private static boolean started;
    /**
     * Set before the guarded steps run and never cleared. Once the first call gets past
     * preloading, every later call returns at once, even if that first call threw.
     */
    private static boolean starting;

    /**
     * Agent home directory, kept for the class-path trampoline that is registered in
     * addTrampolines.
     */
    private final String oceanicHome;
    /**
     * Class loader that loaded this class. It seeds the agent class loader checker and is handed
     * to ArmrRules.
     */
    private final ClassLoader oceanicStartupStepsLoader;
    /**
     * Wraps the agent's loader so that classes loaded by it can be recognised. It feeds
     * agentClassChecker and the latest-user-defined-loader trampoline.
     */
    private final AgentClassLoaderChecker agentClassLoaderChecker;
    private final AgentClassChecker agentClassChecker;
    /**
     * Char-sequence classes reported by TaintClasses. The same array goes to
     * TaintTrampolineImpl.initialize and into the slash-name matcher below.
     */
    private final Class<?>[] charSequenceTaintedClasses;
    /**
     * Matcher over the tainted char-sequence classes. ClassTransformationCondition uses it,
     * together with agentClassChecker, to decide which classes are transformed.
     */
    private final ClassMatcherBySlashName taintedCharSequenceClasses;


    /**
     * Initializes all of Valvirel Core's internal interfaces and can be run 
     * once. Future calls will not initialize anything new.
     * 
     * @param oceanicHome the agent home directory.
     * @param agentProperties key/value pairs of agent startup options.
     */
    public static synchronized void start(
            Instrumentation instApi,
            String oceanicHome,
            Map<String, String> agentProperties) throws Exception {

        // start is synchronized, so a concurrent caller waits and then returns here. A call made
        // again on the same thread during startup also returns here, because the monitor is
        // reentrant and starting is already true.
        if (starting) {
            return;
        }

        // Runs before starting is set. If preloading throws, starting stays false and a later call
        // tries the whole startup again.
        AgentInitializationSteps.preloadW4j_1406Classes();

        starting = true;

        // Taken before any step runs, so that waitForAgentStartup callers on other threads block
        // until startup either unlocks or fails.
        lockAgentStartupIfEnabled();
        try {
            // The profiler only sees the classes loaded after it, so it starts before the other steps.
            BuiltInProfiler.initialize(instApi);

            // The reflective SPI is only a fallback. An SPI installed earlier takes precedence and
            // is left untouched.
            if (!AgentInterface.hasSpiInstalled()) {
                AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getOceanicAgentSpi());
            }

            AgentInitializationSteps.setUpConsoleLogging();

            // Options are tagged with the startup-options source. Later code compares an option's
            // source with DEFAULT to tell whether the user set it at all.
            AgentOptions options = AgentInitializationSteps.getAgentOptions(agentProperties, OptionSource.AGENT_STARTUP_OPTIONS);

            AgentOptions.reportProblems(options);

            // Configured before checkJVM and the later steps, which report failures through the
            // ENVIRONMENT and TAINTING self-test categories.
            BuiltInSelfTest.configure(options.get(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST));

            AgentInitializationSteps.checkJVM(options, instApi, HOST_INFO);

            AgentInitializationSteps.preventClassCircularityError(HOST_INFO);

            // Make sure we've hidden the agent's class paths before class loading.
            ClassPathSanitizer classPathSanitizer = new ClassPathSanitizer(options.get(UserOptionsAgentConfig.HIDE_AGENT_CLASS_PATH).getValue());

            // Runs before the patch service and before any class loading, so that later class-path
            // lookups already see the stripped paths.
            classPathSanitizer.stripAgentFromClassPaths(oceanicHome);

            // Coarse-grained patches are installed before any JDK transformer is registered.
            CoarseGrainedPatchService coarseGrainedPatchService = initCoarseGrainedPatches(options, instApi);

            // Registered only after the coarse-grained patch service is installed, as the comment
            // above requires.
            JdkModuleClassTransformer.transformOnce(instApi);

            TrampolineLoader.bootup(oceanicHome, HOST_INFO, CORE_JAR_FILENAME);

            // ModuleSupport must be installed before addOpensForJRE below, which goes through it.
            ModuleSupport.install(new ModuleSupportImpl(options.get(DebugOptionsAgentConfig.TRACE_MODULE_SUPPORT).getValue()));

            // Packages are opened only on Java 9 or later, since module boundaries exist only from
            // that release on.
            if (HOST_INFO.isJava9Plus()) {
                // Module support element for Tainting classes
                ModuleSupport.addOpensForJRE("java.lang", "java.lang.instrument", "jdk.internal.misc", "sun.invoke.util", "sun.reflect.misc", "sun.net.dns");
            }

            JdkVerifyAccessTransformer.install(instApi);

            // The exception-tracing transformer is registered only when TraceExceptions.ENABLED is
            // true.
            if (TraceExceptions.ENABLED) {
                TraceExceptionsTransformer.initialize(instApi);
            }

            // The compiler chosen by USE_SYSTEM_COMPILER is used here for loading javac and is
            // later given to ArmrRules, so rule code blocks are compiled by this same instance.
            ArmrCodeBlockCompiler armrCodeBlockCompiler = ArmrCodeBlockCompiler.getArmrCodeBlockCompiler(
            		options.get(UserOptionsAgentConfig.USE_SYSTEM_COMPILER).getValue());
            JavacCompilerLoader.loadJavaCompiler(oceanicHome, instApi, armrCodeBlockCompiler);

            // Capabilities are computed now and only used when ArmrRules is built.
            ArmrCapabilities armrCapabilities = AgentInitializationSteps.setUpArmrCapabilities();

            // VMLog is configured before createTaintingService, whose VMLog.info call depends on
            // the chosen log settings.
            VMLog.configureInstance(
                    options.get(DebugOptionsAgentConfig.DEBUG_LOG).getValue(),
                    options.get(DebugOptionsAgentConfig.DEBUG_LOG_NUMBER_CALLERS).getValue(),
                    options.get(DebugOptionsAgentConfig.DEBUG_LOG_CATEGORY).getValue());

            // API discovery is wired only when the agent interface offers both discovery
            // capabilities. Otherwise this step does nothing.
            configureSecureAgentCommunication();

            // Built after trampoline bootup, so its constructor can already query TaintClasses and
            // use the agent's class loader.
            AgentInitialization agentInitialization = new AgentInitialization(oceanicHome, HOST_INFO);

            // Every SecureModules.isEnabled check after this line depends on this call, including
            // the ones in the tainting setup, addTrampolines and the consumer-factory getters.
            SecureModules.configure(options.get(UserOptionsAgentConfig.DISABLE_MODULES), options.get(UserOptionsAgentConfig.ENABLE_PARALLEL_STARTUP_FOR_RENSERVER).getValue());

            FastObjectHeaderAccess.setHashCodeMask(options.get(DebugOptionsAgentConfig.USE_FAST_OBJECT_HEADER_ACCESS));

            // The tainting chain runs in a fixed order: select the store, build the service over
            // it, then install the trampolines. With TAINT disabled the service is the noop
            // instance and the trampoline is null, and addTrampolines registers that trampoline
            // only under TAINT.
            TaintingOptions taintingOptions = TaintingOptions.make(options);
            TaintStore taintStore = selectTaintStore(taintingOptions);
            TaintingService taintingService = agentInitialization.createTaintingService(options, taintingOptions, taintStore);
            TaintTrampolineImpl taintTrampolineImplOrNull = agentInitialization.initTainting(instApi, taintingService, taintingOptions, taintStore);

            AgentInitializationSteps.installAccessImpls();

            // Clears an installed security manager only when the DISABLE_SECURITY_MANAGER option
            // is true.
            conditionallyDisableJavaSecurityManager(options.get(UserOptionsAgentConfig.DISABLE_SECURITY_MANAGER).getValue());

            // The dependency loader needs core.jar before the recursive loads of the renlera and
            // valvirel.core packages.
            DependencyLoader.init(CORE_JAR_FILENAME);

            // The renlera packages are loaded before valvirel.core, and both loads come after
            // DependencyLoader.init has been given the core archive name.
            DependencyLoader.loadRecursive(oceanicHome, "renlera");
            DependencyLoader.loadRecursive(oceanicHome, "valvirel.core");

            // Armr initialisation
            CefEventService cefEventService = AgentInitializationSteps.createCefEventService(options, taintingService);

            // The system event service sits on top of the CEF service. Both are then used to build
            // the Armr rule services.
            SystemEventService systemEventService = AgentInitializationSteps.createSystemEventService(cefEventService, PRODUCT_NAME);

            ArmrRuleServices armrServices = AgentInitializationSteps.createArmrServices(options, cefEventService, systemEventService);

            // The same privileged context is shared by the DNS, file and socket backends and by
            // the policy loader.
            PrivilegedContextController privilegedContext = AgentInitializationSteps.createPrivilegedContextController();

            // allowWindowsSfn and isWindows go to both the file and the process backends, so those
            // two treat Windows paths in the same way.
            boolean allowWindowsSfn = options.get(UserOptionsAgentConfig.ALLOW_WINDOWS_SFN).getValue();
            boolean isWindows = OSInfo.isWindows();
            // isDebug depends on where the option came from, not on its value. A DEBUG_LOG given
            // explicitly, even with the default value, makes it true, while an absent one leaves
            // it false.
            boolean isDebug = !OptionSource.DEFAULT.equals(options.get(DebugOptionsAgentConfig.DEBUG_LOG).getSource());

            // A single configuration, built from DESERIAL_MAX_READ, is shared by DeserialBackend
            // and by DeserialTrampolineImpl in addTrampolines.
            DeserialConfiguration deserialConfiguration = new DeserialConfiguration(options.get(UserOptionsAgentConfig.DESERIAL_MAX_READ).getValue());

            // One backend is made for each rule family. Several backends receive taintingService
            // twice, once for each of two constructor roles. The rapid patch applicator connects
            // rule events to the coarse-grained patch service that was created earlier.
            RuleBackends ruleBackends = new RuleBackends(
                    new DeserialBackend(armrServices, options.get(UserOptionsAgentConfig.ALLOWED_DESERIAL_PRIVILEGES).getValue(), deserialConfiguration),
                    new DNSLookupBackend(armrServices, privilegedContext, taintingService, taintingService),
                    new FileProtectionBackend(armrServices, allowWindowsSfn, systemEventService, taintingService, taintingService, privilegedContext, isWindows),
                    new HttpRuleBackend(armrServices, taintingService, taintingService),
                    new ProcessRuleBackend(armrServices, allowWindowsSfn, systemEventService, taintingService, taintingService, isWindows),
                    new SanitizationBackend(armrServices),
                    new SocketRuleBackend(armrServices, privilegedContext, taintingService, taintingService),
                    new SqlBackend(isDebug, armrServices, taintingService, taintingService, TextMatcherBySubstringCaseSensitive.make(options.get(UserOptionsAgentConfig.ALLOWED_SQLI_PAYLOADS).getValue())),
                    new RapidPatchApplicator(armrServices.getRuleEventService(), coarseGrainedPatchService));

            // Uses agentClassChecker, so class information can tell the agent's own classes apart
            // from application classes.
            ClassInformationService classInformationService = new DefaultClassInformationService(instApi, agentInitialization.agentClassChecker);

            // Accepts names with either slashes or dots. The method-hook consumer factory and the
            // servlet response traps both use it.
            ClassNameMatcher zombiedClassesMatcher = ClassNameMatcher.fromSlashOrDotNames("weblogic/servlet/internal/ServletOutputStreamImpl", "weblogic/servlet/jsp/JspWriterImpl");

            // Returns the trampoline class that LoadClassConsumerFactory needs. A separate
            // LoadClassTrampolineImpl instance is registered as a legacy hook in addTrampolines.
            Class<?> loadClassTrampolineClass = TrampolineInitializer.initLoadClassTrampoline(new LoadClassTrampolineImpl());

            // The registry collects every trampoline hook added in addTrampolines. The
            // invoke-hook, method-hook and reflection parts read from it.
            HookRegistry hookRegistry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());

            // The servlet API version comes from the option identifier and is shared by the
            // accessors and by the servlet request traps.
            ServletApiVersion servletApiVersion = ServletApiVersion.fromIdentifier(options.get(UserOptionsAgentConfig.SERVLET_API_VERSION).getValue());
            ServletAccessors servletAccessors = new ServletAccessors(servletApiVersion);

            // Register the set of individual trampoline classes that need to be loadable at runtime for trampoline
            // hooks.
            agentInitialization.addTrampolines(isDebug, hookRegistry, ruleBackends, taintingService, classInformationService, options, classPathSanitizer,
                    zombiedClassesMatcher, taintTrampolineImplOrNull, deserialConfiguration, servletApiVersion, servletAccessors);

            // Add consumer factories to deal with translation of method bodies.
            MethodConsumerFactory[] methodConsumerFactories = agentInitialization.getMethodConsumerFactories(isDebug, hookRegistry, zombiedClassesMatcher, loadClassTrampolineClass);

            AgentRecompiler recompiler = new AgentRecompiler(
                    isDebug,
                    instApi,
                    options.get(UserOptionsAgentConfig.PREFER_RETRANSFORM_CLASSES).getValue(),
                    SkipClassRecompilation.make(options.get(DebugOptionsAgentConfig.SKIP_CLASS_RECOMPILATION).getValue()),
                    options.get(UserOptionsAgentConfig.COMPACT_CONSTANT_POOL_THRESHOLD).getValue(),
                    ClassVersionVerifier.make(options.get(UserOptionsAgentConfig.VERIFY_CLASS_FILE_VERSION).getValue()),
                    ClassToDisk.configure(options.get(DebugOptionsAgentConfig.LOG_COMPILATION).getValue()),
                    classInformationService,
                    options.get(DebugOptionsAgentConfig.VERBOSE_CLASS_LOADING),
                    new ClassTransformationCondition(agentInitialization.taintedCharSequenceClasses, agentInitialization.agentClassChecker),
                    methodConsumerFactories,
                    options.get(UserOptionsAgentConfig.STRIP_STACKMAP_TABLES_FROM_JAVA6).getValue());

            // The configuration must be set before instance() is called, so that the logger
            // injected into the code-block trampoline carries these settings.
            CodeBlockLogger.configure(CodeBlockLogger.Configuration.configure(isDebug, options));

            CodeBlockLogger codeBlockLogger = CodeBlockLogger.instance();

            CodeBlockTrampoline.inject(codeBlockLogger);

            // The arguments are positional. agentInitialization appears twice, once for each of
            // its roles as rule-support strategy and boot check.
            ArmrRules armrRules = new ArmrRules(
                    armrCapabilities,
                    agentInitialization,
                    armrServices,
                    systemEventService,
                    recompiler,
                    HOST_INFO,
                    OSInfo.getHostInfo(),
                    ruleBackends.deserialBackend,
                    ruleBackends.dnsBackend,
                    ruleBackends.fileProtectionBackend,
                    ruleBackends.httpRuleBackend,
                    ruleBackends.processRuleBackend,
                    ruleBackends.sanitizationBackend,
                    ruleBackends.socketBackend,
                    ruleBackends.sqlBackend,
                    ruleBackends.rapidPatchBackend,
                    agentInitialization,
                    agentInitialization.oceanicStartupStepsLoader,
                    armrCodeBlockCompiler,
                    codeBlockLogger);

            ArmrPolicyLoader armrPolicyLoader = ArmrPolicyLoader.make(options.get(UserOptionsAgentConfig.POLICY_DIR), systemEventService, options.get(UserOptionsAgentConfig.LOCAL_POLICY_FILE_PATH), privilegedContext, armrRules, isWindows);

            // The initial rule load happens here, whether or not periodic reloading is switched on
            // below.
            AgentInitializationSteps.loadRulesAndConfigureReload(armrPolicyLoader);

            // set up a scheduler to periodically reload the policy file if it's been updated
            if (options.get(UserOptionsAgentConfig.RULES_AUTORELOAD_ENABLED).getValue()) {
                // Any Throwable raised while building or starting the updater becomes a console
                // warning. Startup then continues with the rules that were loaded once.
                try {
                    PolicyUpdaterService rulesUpdaterService = new PolicyUpdaterService(armrPolicyLoader, options.get(UserOptionsAgentConfig.RULES_AUTORELOAD_INTERVAL).getValue());

                    rulesUpdaterService.start();
                } catch (Throwable failed) {
                    ConsoleLogger.getInstance().warning("Security policy autoreload is not supported in this configuration.");
                }
            }

            // Started last, once hooks, factories and rules are all in place.
            recompiler.start();

            // Set before unlocking, because unlockAgentStartupIfEnabled fails its state check
            // unless started is true.
            started = true;
            unlockAgentStartupIfEnabled();
        } finally {
            // On success, unlock has already cleared startupThread and this call does nothing. On
            // failure it wakes the waiting threads, and started stays false.
            releaseAgentStartupIfHeld();
        }
    }

	/**
	 * Returns at once when locking is disabled or startup has not created the lock yet. Otherwise
	 * it blocks while another thread is running start. The starting thread itself passes straight
	 * through, so it cannot deadlock on itself.
	 */
	static void waitForAgentStartup() {
        if (LOCK_AGENT_STARTUP) {
            final Object lock = startupLock;
            if (lock != null) {
                final Thread me = Thread.currentThread();

                synchronized (lock) {
                    // startupThread is read again under the monitor on every pass. The loop ends
                    // once it is null or is the calling thread.
                    for (Thread t; (t = startupThread) != null && t != me;) {
                        try {
                            // A timed wait means a missed notifyAll costs at most about 100 ms
                            // before the next check.
                            lock.wait(100L);
                        } catch (InterruptedException ex) {
                            // we are not interested in being interrupted again here...
                        }
                    }
                }
            }
        }
	}

	/**
	 * TaintStore.initialize must run before getImpl so that the lookup sees the options. If the
	 * store is unsupported while TAINT is enabled, the throwable returned by
	 * failIfEnabledWithThrow is thrown.
	 */
	private static final TaintStore selectTaintStore(TaintingOptions taintingOptions) {
		// Configure the taint store before it is looked up.
        TaintStore.initialize(taintingOptions);

        TaintStore baseTaintStore = TaintStore.getImpl();
        if (baseTaintStore instanceof UnsupportedTaintStore) {
            if (SecureModules.TAINT.isEnabled()) {
                throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("Memory tracing is not supported");
            }
        }

        // When tracing is enabled the base store is wrapped. The tracing store is what reaches the
        // service and the trampolines.
        TaintStore taintStore = TaintDebugger.traceTainting() ? new TracingTaintStore(baseTaintStore) : baseTaintStore;
		return taintStore;
	}

	/**
	 * Does nothing when no security manager is installed, even if disabling was requested.
	 */
	private static void conditionallyDisableJavaSecurityManager(boolean shouldDisable) {
		if (System.getSecurityManager() != null && shouldDisable) {
            System.setSecurityManager(null);
        }
	}

	/**
	 * API discovery is currently the only step here.
	 */
	private static void configureSecureAgentCommunication() {
        configureApiDiscovery();
	}

	/**
	 * Expects a fresh state: not started, with no thread and no lock yet. Any leftover state is
	 * reported through the ENVIRONMENT self test before the current thread takes ownership.
	 */
	private static synchronized void lockAgentStartupIfEnabled() {
		if (LOCK_AGENT_STARTUP) {
            if (started || startupThread != null || startupLock != null) {
                BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
            }
            startupThread = Thread.currentThread();
            startupLock = new Object();
        }
	}

	/**
	 * Expects that startup has finished while the lock is still held. Clearing the thread and
	 * calling notifyAll both happen under the monitor, so waiters see the change when they
	 * recheck.
	 */
	private static synchronized void unlockAgentStartupIfEnabled() {
		if (LOCK_AGENT_STARTUP) {
            if (!started || startupThread == null || startupLock == null) {
                BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
            }

            synchronized (startupLock) {
                startupThread = null;
                startupLock.notifyAll();
            }
        }
	}

	/**
	 * Clears the startup thread and wakes waiters when startup ended without reaching the unlock.
	 */
	private static synchronized void releaseAgentStartupIfHeld() {
		// Acts only while a startup thread is still recorded. That happens only when start failed
		// before it reached unlock.
		if (LOCK_AGENT_STARTUP && startupThread != null && startupLock != null) {
            synchronized (startupLock) {
                startupThread = null;
                startupLock.notifyAll();
            }
        }
	}

	/**
	 * Private: the only instance is built inside start, after trampoline bootup.
	 */
	private AgentInitialization(String oceanicHome, JREInfo hostInfo) {
		this.oceanicHome = oceanicHome;
		oceanicStartupStepsLoader = getClass().getClassLoader();
		agentClassLoaderChecker = new AgentClassLoaderChecker(oceanicStartupStepsLoader);
		agentClassChecker = new AgentClassChecker(agentClassLoaderChecker);
		charSequenceTaintedClasses = TaintClasses.getTaintedCharSequenceClasses();
		taintedCharSequenceClasses = new ClassMatcherBySlashName(charSequenceTaintedClasses);
	}

	@Override
	public boolean isBooted() {
		// Reads the static flag, so it is true only after the whole start sequence has succeeded.
		return started;
	}

	@Override
	public boolean isNotBooted() {
		return !started;
	}

	/**
	 * Rejects socket rules whose action carries the UPGRADE_TLS or SECURE attribute. Any other
	 * rule returns true, including a socket rule whose action has another attribute or no
	 * attribute at all.
	 */
	@Override
	public boolean supportsArmrRule(ArmrRule rule) {
		if (rule instanceof ArmrSocket && ((ArmrSocket) rule).getAction() instanceof ArmrActionWithAttribute) {
            ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) ((ArmrSocket) rule).getAction();
            return actionWithAttribute.getAttribute() != ArmrActionAttribute.UPGRADE_TLS
                    && actionWithAttribute.getAttribute() != ArmrActionAttribute.SECURE;
        }
		return true;
	}

	/**
     * Initializes the tainting trampolines when the taint module is enabled.
     */
    private TaintTrampolineImpl initTainting(Instrumentation instApi, TaintingService taintingService, TaintingOptions taintingOptions, TaintStore taintStore) throws Exception {
        // Returns null when TAINT is disabled. addTrampolines checks the same switch, so that null
        // is never registered.
        if (SecureModules.TAINT.isEnabled()) {
        	return initTaintingTrampolines(instApi, taintingService, taintingOptions, taintStore);
        }
        return null;
    }

	private void addTrampolines(
			boolean isDebug,
			HookRegistry hookRegistry,
			RuleBackends ruleBackends,
			TaintingService taintingService,
			ClassInformationService classInformationService,
			AgentOptions options,
			ClassPathSanitizer classPathSanitizer,
			ClassNameMatcher zombiedClassesMatcher,
			TaintTrampolineImpl taintTrampolineImpl,
			DeserialConfiguration deserialConfiguration,
			ServletApiVersion servletApiVersion,
			ServletAccessors servletAccessors) {
		// These hooks are registered whatever the module settings are. The module-dependent hooks
		// follow, each behind its own SecureModules check.
		hookRegistry.addLegacyTrampolineHooks(new LoadClassTrampolineImpl());
		hookRegistry.addLegacyTrampolineHooks(new LatestUserDefinedLoaderTrampolineImpl(classInformationService, agentClassLoaderChecker,
		        options.get(UserOptionsAgentConfig.LATEST_USER_DEFINED_LOADER_DEFAULT).getValue()));
		hookRegistry.addLegacyTrampolineHooks(new GetURLsTrampolineImpl(oceanicHome, classPathSanitizer));
		hookRegistry.addLegacyTrampolineHooks(new PatchTrampolineImpl());
		hookRegistry.addLegacyTrampolineHooks(new ActionTrampolineImpl());
		hookRegistry.addLegacyTrampolineHooks(new TagTrampolineImpl());
		hookRegistry.addLegacyTrampolineHooks(new UncatchableThrowablesTrampolineImpl());
		hookRegistry.addLegacyTrampolineHooks(new valvirel.core.java.lang.JavaLangTrampolineImpl());

		// Built even when TAINT is disabled. Its length limit then comes from the noop service,
		// and only the response traps use it in that case.
		TaintDataOperations taintDataOps = new NaiveTaintDataOperations(taintingService.maxTaintDataLength());

		if (SecureModules.TAINT.isEnabled()) {
		    hookRegistry.addLegacyTrampolineHooks(taintTrampolineImpl);
		    hookRegistry.addLegacyTrampolineHooks(new StringTrampolineImpl(taintingService, taintDataOps));
		    hookRegistry.addLegacyTrampolineHooks(new StringBufferTrampolineImpl(taintingService, taintDataOps));
		    hookRegistry.addLegacyTrampolineHooks(new StringBuilderTrampolineImpl(taintingService, taintDataOps));
		    hookRegistry.addLegacyTrampolineHooks(new StringConstructorTrampolineImpl(taintingService, taintDataOps));
		    hookRegistry.addLegacyTrampolineHooks(new TaintPropagationTrampolineImpl(taintingService, taintDataOps));

		    // The string concatenation factory exists only on Java 9 or later, so its hook is
		    // added only there.
		    if (HOST_INFO.isJava9Plus()) {
		        hookRegistry.addLegacyTrampolineHooks(new StringConcatFactoryTrampolineImpl());
		    }
		}

		if (SecureModules.REFLECT.isEnabled()) {
		    // The reflection trampoline receives the registry itself, which is still being filled
		    // at this point.
		    hookRegistry.addLegacyTrampolineHooks(new ReflectTrampolineImpl(hookRegistry));
		}

		// This one factory is shared by the servlet, sanitization, SQL and deserialization traps,
		// so all of them produce taint data in the same form.
		TaintDataFactory taintDataFactory = new ReloadableServletTaintDataFactory(options.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA));

		if (SecureModules.SERVLET.isEnabled()) {
		    // The HTTP rule backend serves as the HttpRuleService for both the XSS backend and the
		    // request and response traps.
		    HttpRuleService httpRuleService = ruleBackends.httpRuleBackend;

		    XssBackend xssBackend = new XssBackend(isDebug, httpRuleService, taintingService);
		    // Request traps mark servlet input with the HTTP_SERVLET taint source. They also pass
		    // data to the deserial and sanitization backends.
		    ServletRequestTraps servletRequestTraps = new ServletRequestTraps(
		            isDebug,
		            httpRuleService,
		            taintingService,
		            Tainter.make(taintingService, TaintSource.HTTP_SERVLET, taintDataFactory),
		            ruleBackends.deserialBackend,
		            ruleBackends.sanitizationBackend,
		            options.get(UserOptionsAgentConfig.SESSION_COOKIE_NAME),
		            servletAccessors,
		            taintDataFactory,
		            options.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA),
		            servletApiVersion);

		    // Response traps check output through the XSS backend. Several of their lexing
		    // switches come straight from options and are passed on unread here.
		    ServletResponseTraps servletResponseTraps = new ServletResponseTraps(
		            isDebug,
		            xssBackend,
		            taintingService,
		            taintDataOps,
		            httpRuleService,
		            zombiedClassesMatcher,
		            new DisableOutputVerifiers(options.get(DebugOptionsAgentConfig.DISABLE_OUTPUT_VERIFIERS).getValue()),
		            options.get(UserOptionsAgentConfig.BUFFERLESS_LEXING),
		            options.get(UserOptionsAgentConfig.LEXER_BYTE_ENCODING),
		            options.get(DebugOptionsAgentConfig.DISABLE_BYTE_LEXING),
		            options.get(DebugOptionsAgentConfig.DISABLE_NON_ASCII_LEXING),
		            servletAccessors,
		            StringDataWrapperFactory.makeFactory(options.get(UserOptionsAgentConfig.FAST_STRING_LEXING).getValue()));

		    hookRegistry.addLegacyTrampolineHooks(new ServletTrampolineImpl(servletRequestTraps, servletResponseTraps));
		    hookRegistry.addLegacyTrampolineHooks(new WeblogicServletOutputStreamTrampolineImpl());
		    hookRegistry.addLegacyTrampolineHooks(new WeblogicJspWriterTrampolineImpl());

		    hookRegistry.addLegacyTrampolineHooks(new SanitizationTrampolineImpl(
		            ruleBackends.sanitizationBackend,
		            taintingService,
		            options.get(UserOptionsAgentConfig.DISABLE_XML_JSON_TAINTING),
		            taintDataFactory));

		    hookRegistry.addLegacyTrampolineHooks(new XmlParserTrampolineImpl(
		            LogFactory.getLog(isDebug),
		            ruleBackends.deserialBackend,
		            ruleBackends.sanitizationBackend));
		}

		if (SecureModules.SQL.isEnabled()) {
		    DefaultSQLTraps sqlTraps = new DefaultSQLTraps(
		            ruleBackends.sqlBackend,
		            taintingService,
		            taintDataFactory);

		    hookRegistry.addLegacyTrampolineHooks(new SqlTrampolineImpl(sqlTraps));
		}

		// With PATH_TRAVERSAL disabled, NO_PROTECTION is used. The file and NIO trampolines both
		// receive this same service.
		PathTraversalProtectionService pathTraversalProtectionService = SecureModules.PATH_TRAVERSAL.isEnabled()
		        ? new PathTraversalBackend(taintingService, ruleBackends.fileProtectionBackend)
		        : PathTraversalProtectionService.NO_PROTECTION;

		if (SecureModules.FILE.isEnabled()) {
		    // The file trampoline also receives the process and deserial backends, together with
		    // this instance, which implements BootCheck.
		    hookRegistry.addLegacyTrampolineHooks(new FileTrampolineImpl(
		            this,
		            pathTraversalProtectionService,
		            ruleBackends.fileProtectionBackend,
		            ruleBackends.processRuleBackend,
		            ruleBackends.deserialBackend));
		}

		if (SecureModules.NIO.isEnabled()) {
		    hookRegistry.addLegacyTrampolineHooks(new NioTrampolineImpl(pathTraversalProtectionService, ruleBackends.fileProtectionBackend));
		}

		if (SecureModules.DESERIAL.isEnabled()) {
		    hookRegistry.addLegacyTrampolineHooks(new DeserialTrampolineImpl(isDebug, taintingService, ruleBackends.deserialBackend, deserialConfiguration, taintDataFactory));
		    hookRegistry.addLegacyTrampolineHooks(new XmlDecoderTrampolineImpl(taintingService, ruleBackends.deserialBackend, taintDataFactory));
		}

		if (SecureModules.NETWORK.isEnabled()) {
            // The network trampoline receives this instance as well, which gives it the boot check
            // and the socket rule filter.
            hookRegistry.addLegacyTrampolineHooks(new NetworkTrampolineImpl(ruleBackends.socketBackend, this));
        }

		if (SecureModules.DNS.isEnabled()) {
		    // Unlike the other hooks, DNS uses the non-legacy addTrampolineHooks, with the class
		    // returned by TrampolineInitializer.
		    hookRegistry.addTrampolineHooks(TrampolineInitializer.initDnsTrampoline(new DNSLookupTrampolineImpl(ruleBackends.dnsBackend)));
		}

        if (SecureModules.SPRING_BOOT_APIPROTECT.isEnabled()) {
            hookRegistry.addLegacyTrampolineHooks(new SpringBootApplicationStartTrampolineImpl());
        }

	}

	private TaintingService createTaintingService(AgentOptions options, TaintingOptions taintingOptions, TaintStore taintStore) {
		// With TAINT disabled, the shared noop instance is returned and none of the taint caches
		// are initialized.
		if (!SecureModules.TAINT.isEnabled()) {
		    return NoopTaintingService.INSTANCE;
		}

		new InitTrampolineImpl(true);

		// Make sure TaintStore is initialized before the taint cache is set up.
		UnsafeUtils.ensureClassesInitialized(TaintStore.class);
		// TaintStore's static setup has to finish before the cache initializes, as the comment
		// above states.
		TaintCache.initialize(taintingOptions);

		// CONTINUOUS_TAINTING sets whether the taint switch starts on, and the active sources come
		// from the same options.
		boolean startWithTaintingEnabled = options.get(UserOptionsAgentConfig.CONTINUOUS_TAINTING).getValue();
		TaintBackend taintBackend = new TaintBackend(
		        taintStore,
		        options.get(UserOptionsAgentConfig.TAINT_HASHED_STRINGS).getValue(),
		        new DefaultTaintSwitch(startWithTaintingEnabled, TaintSource.getActive(options)),
		        options.get(UserOptionsAgentConfig.MAX_TAINT_DATA_LENGTH).getValue());

		// Mirrors selectTaintStore: when tracing is on, the backend is wrapped so that service
		// calls are traced as well.
		TaintingService taintingService = TaintDebugger.traceTainting() ? new TaintTracingBackend(taintBackend) : taintBackend;

		VMLog.info(LogCategory.TAINTING, "DEBUG_TAINTING is " + TaintDebugger.isDebuggingEnabled());

		// A warning is logged whenever tainting starts switched on, so the setting is visible on
		// the console.
		if (startWithTaintingEnabled) {
		    ConsoleLogger.getInstance().warning(UserOptionsAgentConfig.CONTINUOUS_TAINTING, "Continuous tainting is enabled (DEFAULT_TAINT_MODE=ENABLED)");
		}

		return taintingService;
	}

	/**
	 * Each getter below returns null when its module is off. The null then fills that factory's
	 * slot in the array.
	 */
	private MethodConsumerFactory getDeserialConsumerFactory() {
		if (SecureModules.DESERIAL.isEnabled()) {
			return new DeserialConsumerFactory();
		}
		return null;
	}

	private MethodConsumerFactory getFileConstructorConsumerFactory() {
		if (SecureModules.FILE.isEnabled()) {
			return new FileConstructorConsumerFactory(FileTrampoline.class);
		}
		return null;
	}

	private MethodConsumerFactory getInvokeHookConsumerFactory(HookRegistry hookRegistry) {
		if (SecureModules.INVOKE_HOOKS.isEnabled()) {
			return new InvokeHookConsumerFactory(hookRegistry);
		}
		return null;
	}

	private MethodConsumerFactory getLatestUserDefinedLoaderConsumerFactory() {
		if (SecureModules.LATEST_USER_DEFINED_LOADER_HOOKS.isEnabled()) {
			return new LatestUserDefinedLoaderConsumerFactory();
		}
		return null;
	}

	private MethodConsumerFactory getLoadClassConsumerFactory(Class<?> loadClassTrampolineClass) {
		if (SecureModules.LOAD_CLASS_HOOKS.isEnabled()) {
            return new LoadClassConsumerFactory(loadClassTrampolineClass);
        }
		return null;
	}

	private MethodConsumerFactory[] getMethodConsumerFactories(
			boolean isDebug,
			HookRegistry hookRegistry,
			ClassNameMatcher zombiedClassesMatcher,
			Class<?> loadClassTrampolineClass) {
		// The array always has eleven slots in this fixed order. Disabled factories stay as null
		// entries rather than being removed.
		return new MethodConsumerFactory[] {
		        getStringConcatFactoryConsumerFactory(),
		        getLoadClassConsumerFactory(loadClassTrampolineClass),
		        getLatestUserDefinedLoaderConsumerFactory(),
		        getPatchRuleConsumerFactory(isDebug),
		        getUncatchableThrowablesConsumerFactory(),
		        getMethodHookConsumerFactory(hookRegistry, zombiedClassesMatcher),
		        getInvokeHookConsumerFactory(hookRegistry),
		        getStringConstructorConsumerFactory(),
		        getFileConstructorConsumerFactory(),
		        getDeserialConsumerFactory(),
		        getReflectConsumerFactory()};
	}

	private MethodConsumerFactory getMethodHookConsumerFactory(HookRegistry hookRegistry, ClassNameMatcher zombiedClassesMatcher) {
		if (SecureModules.METHOD_HOOKS.isEnabled()) {
			return new MethodHookConsumerFactory(hookRegistry, zombiedClassesMatcher);
		}
		return null;
	}

	private MethodConsumerFactory getPatchRuleConsumerFactory(boolean isDebug) {
		if (SecureModules.PATCHING_HOOKS.isEnabled()) {
			return new PatchRuleConsumerFactory(isDebug);
		}
		return null;
	}

	private MethodConsumerFactory getReflectConsumerFactory() {
		if (SecureModules.REFLECT.isEnabled()) {
			return new ReflectConsumerFactory();
		}
		return null;
	}

	/**
	 * This getter depends only on the Java version, not on a module switch. Hosts older than Java
	 * 9 get a null slot.
	 */
	private MethodConsumerFactory getStringConcatFactoryConsumerFactory() {
		if (HOST_INFO.isJava9Plus()) {
			return new StringConcatFactoryJdk9PlusConsumerFactory();
		}
		return null;
	}

	private MethodConsumerFactory getStringConstructorConsumerFactory() {
		if (SecureModules.TAINT.isEnabled()) {
			return new StringConstructorConsumerFactory();
		}
		return null;
	}

	private MethodConsumerFactory getUncatchableThrowablesConsumerFactory() {
		if (SecureModules.UNCATCHABLETHROWABLE_HOOKS.isEnabled()) {
			return new UncatchableThrowableConsumerFactory();
		}
		return null;
	}

	/**
	 * The object-header cache is initialized before the trampoline. A failing self test is
	 * reported through the TAINTING category, whose handling decides whether startup continues.
	 */
	private TaintTrampolineImpl initTaintingTrampolines(Instrumentation instApi, TaintingService taintingService, TaintingOptions taintingOptions, TaintStore taintStore) throws Exception {
        ObjectHeaderTraceCache.initialize(taintingOptions);

        TaintTrampolineImpl taintTrampolineImpl = TaintTrampolineImpl.initialize(instApi, taintingService, taintStore, charSequenceTaintedClasses);

        try {
            CoreClassTaintingSelfTest.runSelfTests(taintStore);
        } catch (Throwable failed) {
            BuiltInSelfTest.TAINTING.fail(failed);
        }

        // When TEST_TAINTING is set, the test trampolines are built for their constructor effects.
        // The concatenation one is built only on Java 9 or later.
        if (TaintDebugger.TEST_TAINTING) {
            new TestStringTrampolineImpl();
            new TestStringBufferTrampolineImpl();
            new TestStringBuilderTrampolineImpl();
            if (HOST_INFO.isJava9Plus()) {
                new TestStringConcatFactoryTrampolineImpl();
            }
        }

        return taintTrampolineImpl;
    }

    /**
     * Both capabilities must be present. If either lookup returns null, no discovery controller is
     * installed.
     */
    private static void configureApiDiscovery() {

        ApiDiscoveryCallback apiDiscovery = AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_CALLBACK);
        ApiDiscoveryRequestStatus apiRequest = AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_REQUEST_STATUS);

        if (apiDiscovery == null || apiRequest == null) {
            return;
        }

        AgentDiscoveryRequestAdapter discoveryRequest = new AgentDiscoveryRequestAdapter(apiRequest);
        // The status callback wraps the request adapter, so both adapters share the same request
        // status source.
        DiscoveryStatusCallback discoveryCallback = new AgentDiscoveryStatusCallbackAdapter(apiDiscovery, discoveryRequest);

        DiscoveryController.install(discoveryRequest, discoveryCallback, SpringBootApplicationContextAccess.PROVIDER);
    }

    /**
     * Failing to open the log file is silently ignored and falls back to the no-op sensor, and to
     * the console for a patch archive that cannot be read. An empty or null path also means no
     * logging.
     */
    private static CoarseGrainedPatchService initCoarseGrainedPatches(AgentOptions options, Instrumentation inst) {
        String patchDirectory = options.get(DebugOptionsAgentConfig.COARSE_GRAINED_PATCH_DIRECTORY).getValue();
        String logFile = options.get(DebugOptionsAgentConfig.COARSE_GRAINED_PATCH_LOG_FILE).getValue();
        // Stays null when the path is empty or null, or when opening the file fails. That null
        // selects the console and no-op sensors below.
        Writer logWriter = null;
        if (StringUtils.isNotNullAndNotEmpty(logFile)) {
            try {
                logWriter = new FileWriter(logFile);
            } catch (IOException e) {
                logWriter = null;
            }
        }

        final CombinedPatchSensor combinedPatchSensor;
        final MultiPatchLoadSensor patchLoadSensor;
        if (logWriter == null) {
            combinedPatchSensor = CombinedPatchSensor.NOOP;
            patchLoadSensor = new ConsolePatchLoadSensor(new File(patchDirectory));
        } else {
            // The two debug sensors share one lock and one PrintWriter without autoflush, so what
            // they write is serialised through that shared lock.
            final Object lock = new Object();
            PrintWriter pw = new PrintWriter(logWriter, false);
            combinedPatchSensor = new DebugCombinedPatchSensor(pw, lock);
            patchLoadSensor = new DebugPatchLoadSensor(pw, lock);
        }

        // The archives of the patch directory are the initial patches; an archive that cannot be
        // read is reported and the others still load. The rapid patch backend adds its patches
        // later.
        Collection<PatchDescription> initialPatches = Collections.emptyList();
        // With no patch directory the initial list stays empty, and the service is installed with
        // no patches.
        if (StringUtils.isNotNullAndNotEmpty(patchDirectory)) {
            initialPatches = ClassPatchLoader.loadPatchesFromDirectory(new File(patchDirectory), patchLoadSensor);
        }

        // Creates the service and installs it on the instrumentation with the initial patches.
        // start runs this before any JDK transformer is registered.
        return CoarseGrainedPatchService.createAndInstall(inst, combinedPatchSensor, initialPatches);
    }
}
