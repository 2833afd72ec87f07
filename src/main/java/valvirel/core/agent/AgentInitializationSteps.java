/*
 * Builds the agent's startup services from parsed options and from capabilities looked up through
 * AgentInterface, one static step per method, so the caller decides the order.
 * createCefEventService builds the event pipeline. createSystemEventService and createArmrServices
 * take that pipeline as input and add rule events and per-rule limits, so the CEF service must
 * exist before either is called. loadRulesAndConfigureReload applies the rules and subscribes to
 * configuration file changes. Other steps check the JVM, preload JDK classes and register access
 * implementations. The class has no mutable fields of its own, but several steps set process-wide
 * hooks: the ArmrEvent sink, the ConsoleLogger peer and the Access registrations.
 */
package valvirel.core.agent;

import renlera.core.ArmrEvent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.access.Access;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.access.XMLParserAccess;
import valvirel.core.access.agent.SQLExceptionAccessImpl;
import valvirel.core.access.agent.SqlCallableStatementAccessImpl;
import valvirel.core.access.agent.SqlClobAccessImpl;
import valvirel.core.access.agent.SqlConnectionAccessImpl;
import valvirel.core.access.agent.SqlDatabaseMetaDataAccessImpl;
import valvirel.core.access.agent.SqlPreparedStatementAccessImpl;
import valvirel.core.access.agent.SqlResultSetAccessImpl;
import valvirel.core.access.agent.SqlStatementAccessImpl;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OceanicJarAgentConfig;
import valvirel.core.agent.config.OptionDescriptor;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.logging.Logging;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.ai.privileges.AgentPrivilegedContext;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JVMBugs;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.env.OSInfo;
import valvirel.core.events.AgentRemoteEventLogger;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.Log4J;
import valvirel.core.events.LogConfig;
import valvirel.core.events.RemoteEventLogger;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefRedaction;
import valvirel.core.events.cef.CefRedactionPii;
import valvirel.core.events.cef.DefaultCefEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.cef.ExtensionsRedactionCefEventService;
import valvirel.core.events.cef.MandatoryExtensionsCefEventService;
import valvirel.core.events.engine.DefaultSystemEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.events.limits.LogThresholdReachedEventCallback;
import valvirel.core.events.limits.ThresholdRuleLimiterFactory;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.policy.ArmrPolicyLoader;
import valvirel.core.policy.PolicyLoadException;
import valvirel.core.privileges.AgentPrivilegedContextController;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.tainting.TaintingService;

public final class AgentInitializationSteps
{
  /**
   * Private constructor, so the class is only used through its static steps.
   */
  private AgentInitializationSteps() {}

  /**
   * Creates one rule event service and shares it between the limiter's threshold callback and the
   * global ArmrEvent sink. Limit notices and ordinary rule events therefore reach the same CEF and
   * system event services.
   */
  static ArmrRuleServices createArmrServices(AgentOptions options,
                                             final CefEventService cefEventService,
                                             SystemEventService systemEventService)
  {
    final ArmrRuleEventService ruleEventService = new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS,
                                                                                  cefEventService,
                                                                                  systemEventService);
    // The limiter factory gets the same rule event service, so threshold notices go out through
    // the pipeline that rule events use.
    ArmrRuleLimiterFactory ruleLimiterFactory = createRuleLimiterFactory(options, ruleEventService);
    // Sets a static sink on ArmrEvent, so every rule event raised after this call anywhere in the
    // process is routed to ruleEventService. Calling this step again replaces the sink the earlier
    // call installed.
    ArmrEvent.setEventSink(new ArmrEvent.EventSink()
    {
      @Override
      public void processEvent(ArmrRuleEvent event)
      {
        // Always forwards with false as the second argument; the sink itself adds nothing else to
        // the event.
        ruleEventService.processEvent(event, false);
      }
    });
    // Bundles the limiter factory and the event service so later steps get both from one object.
    return new ArmrRuleServices(ruleLimiterFactory, ruleEventService);
  }

  /**
   * Layers the CEF service as decorators. The default service writes to the remote and file
   * loggers. A redaction wrapper is added only when a redaction setting is active. The outermost
   * MandatoryExtensionsCefEventService receives the agent identity plus the same process ID and
   * host name given to the inner layer.
   */
  static CefEventService createCefEventService(AgentOptions options, TaintingService taintingService)
  {
    // Remote CEF forwarding is set up only when the controller-present option is true; otherwise
    // the remote side is a no-op logger.
    RemoteEventLogger remoteEventLogger = createRemoteEventLogger(options.get(UserOptionsAgentConfig.CONTROLLER_PRESENT)
                                                                         .getValue());
    FileSystemLogger fileSystemLogger = createFileSystemLogger(options);
    String processId = OSInfo.getProcessID();
    // The DOMAIN_NAME_HOST option value is passed to OSInfo, which resolves the host name; that
    // one value is reused by both the inner and outer CEF layers.
    String hostName = OSInfo.getHostName(options.get(UserOptionsAgentConfig.DOMAIN_NAME_HOST)
                                                .getValue());
    CefRedaction cefRedaction = CefRedaction.create(options.get(UserOptionsAgentConfig.CEF_REDACTION)
                                                           .getValue());
    CefEventService baseService = new DefaultCefEventService(remoteEventLogger,
                                                             fileSystemLogger,
                                                             processId,
                                                             hostName,
                                                             cefRedaction);
    // PII redaction is created with the tainting service, so it depends on whatever that service
    // supplies at event time.
    CefRedactionPii cefRedactionPii = CefRedactionPii.create(options.get(UserOptionsAgentConfig.CEF_REDACTION_PII)
                                                                    .getValue(), taintingService);
    // If both CEF_REDACTION and CEF_REDACTION_PII resolve to NO_REDACTION, the base service stays
    // unwrapped. If either one differs, the redaction layer wraps it and receives both settings,
    // including one that is NO_REDACTION.
    if ((cefRedaction != CefRedaction.NO_REDACTION) || (cefRedactionPii != CefRedactionPii.NO_REDACTION)) {
      baseService = new ExtensionsRedactionCefEventService(baseService,
                                                           cefRedaction,
                                                           cefRedactionPii);
    }
    // AgentIdentity.ANONYMOUS is passed as the default for this capability lookup, unlike the
    // one-argument lookups elsewhere in this class.
    AgentIdentity agentIdentity = AgentInterface.getCapability(Capabilities.AGENT_IDENTITY, AgentIdentity.ANONYMOUS);
    return new MandatoryExtensionsCefEventService(baseService, agentIdentity, processId, hostName);
  }

  /**
   * Picks the controller by whether the peer provides a privileged context capability.
   */
  static PrivilegedContextController createPrivilegedContextController()
  {
    AgentPrivilegedContext peerPrivilegedContext = AgentInterface.getCapability(Capabilities.AGENT_PRIVILEGED_CONTEXT);
    // A null capability means no peer context is available, and the standalone controller is used
    // instead.
    if (peerPrivilegedContext != null) {
      return new AgentPrivilegedContextController(peerPrivilegedContext);
    }
    else {
      return new StandaloneContextController();
    }
  }

  /**
   * The version reported with system events is read from the jar manifest through
   * JarManifestHelper, and any IOException declared here propagates to the caller.
   */
  static SystemEventService createSystemEventService(CefEventService cefEventService,
                                                     String agentLabel) throws IOException
  {
    // "Engine" is a fixed string passed with every system event service built here, next to the
    // caller's agent label.
    return new DefaultSystemEventService(cefEventService,
                                         agentLabel,
                                         JarManifestHelper.getImplementationVersion(),
                                         "Engine");
  }

  /**
   * Applies the rules once and then registers for reloads. A PolicyLoadException is only logged as
   * a severe console message, not rethrown.
   */
  static void loadRulesAndConfigureReload(final ArmrPolicyLoader armrPolicyLoader)
  {
    try {
      armrPolicyLoader.reloadAndApplyRules();
    }
    catch (PolicyLoadException unexpectedPolicyLoadFailure) {
      ConsoleLogger.getInstance()
                   .severe(unexpectedPolicyLoadFailure.getMessage());
    }
    // Runs even when the first load failed, so a later change to the rule file can still bring
    // rules in.
    configureRuleReload(armrPolicyLoader);
  }

  /**
   * The supported version table from the peer is passed to the factory as is; the factory decides
   * how to read it.
   */
  static ArmrCapabilities setUpArmrCapabilities()
  {
    int[][] supportedArmrVersions = AgentInterface.getCapability(Capabilities.ARMR_SUPPORTED_VERSIONS);
    return ArmrCapabilitiesFactory.from(supportedArmrVersions);
  }

  /**
   * Sets the console logger's remote peer statically, so it affects all ConsoleLogger output after
   * this call.
   */
  static void setUpConsoleLogging()
  {
    Logging loggingPeer = AgentInterface.getCapability(Capabilities.CONSOLE_LOGGING);
    ConsoleLogger.setRemotePeer(loggingPeer);
  }

  /**
   * Subscribes the policy loader to content changes of the rule configuration file supplied by the
   * peer.
   */
  private static void configureRuleReload(final ArmrPolicyLoader armrPolicyLoader)
  {
    RuleConfigurationFile ruleConfig = AgentInterface.getCapability(Capabilities.RULE_CONFIGURATION_FILE);
    // Without this capability there is nothing to watch, so rules stay as loaded until the process
    // restarts.
    if (ruleConfig == null) {
      return;
    }
    // The listener calls refreshRules, not reloadAndApplyRules, so reload behaviour on a change
    // follows that method rather than the startup path.
    ruleConfig.addContentChangeListener(new Runnable()
    {
      @Override
      public void run()
      {
        armrPolicyLoader.refreshRules();
      }
    });
  }

  /**
   * Chooses a log configuration from the options, then builds a Log4j-backed file logger.
   */
  private static FileSystemLogger createFileSystemLogger(AgentOptions options)
  {
    LogConfig logConfig = LogConfig.chooseLogConfig(options);
    // Catching Throwable covers linkage errors such as NoClassDefFoundError when Log4j is absent.
    // It also covers any failure inside FileSystemLogger.create.
    try {
      // check on Log4j API availability
      Log4J log4j = new Log4J();
      return FileSystemLogger.create(logConfig, log4j);
    }
    catch (Throwable missingLog4j)
    {
      // The no-op logger lets startup continue without file logging.
      return FileSystemLogger.NOOP;
    }
  }

  /**
   * The flag comes from the controller-present option; when it is false, no peer capability is
   * looked up at all.
   */
  private static RemoteEventLogger createRemoteEventLogger(boolean portalPresent)
  {
    if (!portalPresent) {
      return RemoteEventLogger.NOOP;
    }
    // The common events capability of the peer receives the remote CEF events.
    CefEventListener loggingPeer = AgentInterface.getCapability(Capabilities.COMMON_EVENTS);
    return new AgentRemoteEventLogger(loggingPeer);
  }

  /**
   * Limits are active only when both the per-rule maximum and the delay are positive. For example,
   * 10 events and 60 seconds gives a threshold factory with 10 and 60000 ms, while 10 and 0 gives
   * NO_LIMIT.
   */
  private static ArmrRuleLimiterFactory createRuleLimiterFactory(AgentOptions options,
                                                                 ArmrRuleEventService ruleEventService)
  {
    int maxEventsPerRule = options.get(UserOptionsAgentConfig.MAX_EVENTS_PER_RULE)
                                  .getValue();
    int maxEventsdelaySec = options.get(UserOptionsAgentConfig.MAX_EVENTS_DELAY)
                                   .getValue();
    // A zero or negative value in either option switches limiting off entirely; neither option is
    // applied alone.
    boolean areLimitsSet = (maxEventsPerRule > 0) && (maxEventsdelaySec > 0);
    if (!areLimitsSet) {
      return ArmrRuleLimiterFactory.NO_LIMIT;
    }
    // The delay option is in seconds and the threshold factory takes milliseconds, hence the
    // multiplication by 1000.
    return new ThresholdRuleLimiterFactory(maxEventsPerRule,
                                           maxEventsdelaySec * 1000,
                                           new LogThresholdReachedEventCallback(ruleEventService));
  }

  /**
   * Checks run in a fixed order. First comes the Java version, which cannot be overridden. Then
   * comes the fatal-bug check, which IGNORE_FATAL_JVM_BUGS can skip. Workarounds are applied only
   * if neither check throws.
   */
  static void checkJVM(AgentOptions options, Instrumentation api, JREInfo jreInfo)
  {
    // Java 22 and later are always rejected, and the message includes the running
    // java.specification.version.
    if (jreInfo.isJava22Plus()) {
      throw new UnsupportedOperationException(Messages.unsupportedJavaVersion(System.getProperty("java.specification.version")));
    }

    // Both conditions must hold to refuse startup; with the ignore option set to true, a JVM with
    // fatal bugs continues to the workarounds.
    if (JVMBugs.hasFatalBugs() && !options.get(UserOptionsAgentConfig.IGNORE_FATAL_JVM_BUGS)
                                          .getValue()) {
      throw new UnsupportedOperationException("This Java VM is affected by a significant defect. Please contact the Acme Support team for assistance.");
    }

    // Apply workarounds for well-known JVM defects
    JVMBugs.applyWorkarounds(api);
  }

  /**
   * Acts only on Java 17 under Windows and is a no-op elsewhere. Class.forName with one argument
   * also initializes each class.
   */
  static void preventClassCircularityError(JREInfo jreInfo)
  {
   // Loads sun.nio.cs.SingleByte$Decoder and sun.nio.cs.MS1252$Holder up front,
   // each after its conversion table sun.nio.cs.SingleByte and sun.nio.cs.MS1252

    if (jreInfo.isJava17() && OSInfo.isWindows()) {

      // The four loads happen in sequence, so each table class is loaded before its nested class.
      try {
        Class.forName("sun.nio.cs.SingleByte");
        Class.forName("sun.nio.cs.SingleByte$Decoder");
        Class.forName("sun.nio.cs.MS1252");
        Class.forName("sun.nio.cs.MS1252$Holder");
      }
      catch (ClassNotFoundException e) {
        // Once any class is missing, the remaining loads are skipped. Only ClassNotFoundException
        // is caught; other loading errors propagate to the caller.
        return;
      }
    }

  }

  /**
   * Captured once when this class is initialized, as an absolute path, so later changes to the
   * user.dir property are not reflected.
   */
  public static final File USER_DIR = new File(System.getProperty("user.dir")).getAbsoluteFile();

  /**
   * Gathers option descriptors from the user, debug and jar config classes into one collection and
   * resolves them against the given properties and option sources.
   */
  public static AgentOptions getAgentOptions(Map<String, String> agentProperties,
                                             EnumSet<OptionSource> optionSources)
  {
    // The list keeps insertion order, so descriptors appear as user, debug, then jar options when
    // handed to AgentOptions.create.
    Collection<OptionDescriptor> allKeys = new ArrayList<>();
    allKeys.addAll(OptionDescriptor.discoverConstants(UserOptionsAgentConfig.class));
    allKeys.addAll(OptionDescriptor.discoverConstants(DebugOptionsAgentConfig.class));
    allKeys.addAll(OptionDescriptor.discoverConstants(OceanicJarAgentConfig.class));
    return AgentOptions.create(allKeys, agentProperties, optionSources);
  }

  /*
   * installs the access implementations, then checks that all of them are installed
   */
  static void installAccessImpls()
  {
    // Each install registers an instance in a static slot of its access type, so this method
    // changes global state for the whole agent.
    InetAddressAccess.install(new InetAddressAccess());

    // JDBC implementations from valvirel.core.access.agent
    SQLExceptionAccess.install(new SQLExceptionAccessImpl());
    // This JDBC group installs the Impl subclasses from the agent access package, while the later
    // groups install plain instances of the access type itself.
    SqlCallableStatementAccess.install(new SqlCallableStatementAccessImpl());
    SqlClobAccess.install(new SqlClobAccessImpl());
    SqlConnectionAccess.install(new SqlConnectionAccessImpl());
    SqlDatabaseMetaDataAccess.install(new SqlDatabaseMetaDataAccessImpl());
    SqlPreparedStatementAccess.install(new SqlPreparedStatementAccessImpl());
    SqlResultSetAccess.install(new SqlResultSetAccessImpl());
    SqlStatementAccess.install(new SqlStatementAccessImpl());

    // default JDBC impls
    SqlDataSourceAccess.install(new SqlDataSourceAccess());
    // The data source, NClob and SQLXML access types get their base class instances rather than
    // agent-specific subclasses.
    SqlNClobAccess.install(new SqlNClobAccess());
    SqlXmlAccess.install(new SqlXmlAccess());

    // dns instrumentation
    DNSNameServiceAccess.install(new DNSNameServiceAccess());

    // collections content instrumentation
    MapAccess.install(new MapAccess());
    // Collections, iterator and map entry access are installed together with map access.
    CollectionsAccess.install(new CollectionsAccess());
    IteratorAccess.install(new IteratorAccess());
    MapEntryAccess.install(new MapEntryAccess());

    // Writer, buffer and XML parser access are registered last, before the completeness check.
    ByteBufferAccess.install(new ByteBufferAccess());
    ByteWriterAccess.install(new ByteWriterAccess());
    JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
    PrintWriterAccess.install(new PrintWriterAccess());
    XMLParserAccess.install(new XMLParserAccess());

    // Must stay the final statement: an install placed after it would not be covered by the check.
    Access.checkAllInstalled();
  }

  /**
   * Classes preloaded through the bootstrap class loader by {@link #preloadW4j_1406Classes()}.
   */
  private final static String[] W4J_1406_CLASSES = new String[]{"java.io.FileWriter",
                                                                "java.util.Arrays$LegacyMergeSort",
                                                                "java.util.ComparableTimSort",
                                                                "java.util.regex.Pattern$GroupTail",
                                                                "java.util.regex.Pattern$Ctype",
                                                                "java.util.regex.Pattern$Curly",
                                                                "java.util.regex.Pattern$Ques",
                                                                "java.util.regex.Pattern$BranchConn",
                                                                "java.util.regex.Pattern$Branch",
                                                                "java.util.regex.Pattern$5",
                                                                "java.util.regex.ASCII",
                                                                "java.util.Formatter$FormatString",
                                                                "java.util.Formatter$FormatSpecifier",
                                                                "java.util.Formatter$Flags",
                                                                "java.util.Formatter$Conversion",
                                                                "java.io.CharArrayReader",
                                                                "java.io.StringReader",
                                                                "java.util.Collections$SynchronizedList",
                                                                "java.util.Collections$SynchronizedRandomAccessList",
                                                                "java.util.concurrent.Callable",
                                                                "java.util.ResourceBundle$Control$1",
                                                                "java.util.PropertyResourceBundle",
                                                                "java.util.regex.Pattern$SliceS",
                                                                "java.lang.annotation.Repeatable",
                                                                "java.util.concurrent.ConcurrentHashMap$EntryIterator",
                                                                "java.util.concurrent.ConcurrentHashMap$MapEntry",
                                                                "java.util.JumboEnumSet",
                                                                "java.util.regex.Pattern$Dot",
                                                                "java.util.regex.Pattern$CharPropertyNames",
                                                                "java.util.regex.Pattern$CharPropertyNames$CharPropertyFactory",
                                                                "java.util.regex.Pattern$CharPropertyNames$1",
                                                                "java.util.regex.Pattern$CharPropertyNames$2",
                                                                "java.util.regex.Pattern$CharPropertyNames$5",
                                                                "java.util.regex.Pattern$CharPropertyNames$3",
                                                                "java.util.regex.Pattern$CharPropertyNames$CloneableProperty",
                                                                "java.util.regex.Pattern$CharPropertyNames$6",
                                                                "java.util.regex.Pattern$CharPropertyNames$4",
                                                                "java.util.regex.Pattern$CharPropertyNames$7",
                                                                "java.util.regex.Pattern$CharPropertyNames$8",
                                                                "java.util.regex.Pattern$CharPropertyNames$9",
                                                                "java.util.regex.Pattern$CharPropertyNames$10",
                                                                "java.util.regex.Pattern$CharPropertyNames$11",
                                                                "java.util.regex.Pattern$CharPropertyNames$12",
                                                                "java.util.regex.Pattern$CharPropertyNames$13",
                                                                "java.util.regex.Pattern$CharPropertyNames$14",
                                                                "java.util.regex.Pattern$CharPropertyNames$15",
                                                                "java.util.regex.Pattern$CharPropertyNames$16",
                                                                "java.util.regex.Pattern$CharPropertyNames$17",
                                                                "java.util.regex.Pattern$CharPropertyNames$18",
                                                                "java.util.regex.Pattern$CharPropertyNames$19",
                                                                "java.util.regex.Pattern$CharPropertyNames$20",
                                                                "java.util.regex.Pattern$CharPropertyNames$21",
                                                                "java.util.regex.Pattern$CharPropertyNames$22",
                                                                "java.util.regex.Pattern$CharPropertyNames$23",
                                                                "java.util.regex.Pattern$All",
                                                                "java.util.regex.Pattern$Category",
                                                                "java.util.regex.Pattern$Block",
                                                                "java.util.regex.Pattern$CharProperty$1",
                                                                "java.util.regex.Pattern$GroupCurly",
                                                                "java.util.Collections$SynchronizedMap",
                                                                "java.util.Collections$EmptyEnumeration",
                                                                "sun.misc.FloatingDecimal$HexFloatPattern",
                                                                "java.net.URLDecoder",
                                                                "java.net.URLEncoder",
                                                                "java.io.FileOutputStream$1",
                                                                "java.util.Formatter$FixedString",
                                                                "java.util.Formattable"};

  /**
   * Loads and initializes each listed JDK class through the bootstrap class loader, in array
   * order.
   */
  static void preloadW4j_1406Classes()
  {
    for (String preloadClass : W4J_1406_CLASSES) {
      // Each class is tried separately, so a name missing on the running JDK skips only that entry
      // and the loop continues.
      try {
        // A null loader selects the bootstrap class loader, and true runs each class's static
        // initializer now rather than on first use.
        Class.forName(preloadClass, true, null);
      }
      catch (Throwable e) {
        // ignore, the class may be missing or fail to load on this JVM
      }
    }
  }
}
