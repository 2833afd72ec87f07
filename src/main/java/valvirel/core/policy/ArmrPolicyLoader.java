/*
 * Reads the configured policy file and directory into ARMR apps, hands them to the Policy, and
 * reports the outcome as engine events. A reload runs three steps in order: the source files are
 * parsed inside a privileged context, the parsed apps are applied, and a summary event then says
 * whether any rule took effect. A broken app or a syntax error is reported per file and reading
 * goes on. Any other read failure becomes a PolicyLoadException, and the apps are not applied. The
 * updater service drives reloads through refreshRules, which swallows every failure.
 */
package valvirel.core.policy;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.MultiArmrAppReader;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.privileges.PrivilegedContextController;

public final class ArmrPolicyLoader implements PolicyUpdaterService.RuleWatcher {

  private static final String NO_RULES_MESSAGE = "No ARMR policy is in effect";
  private static final String NEW_RULES_MESSAGE = "New ARMR policy has been applied";
  private static final String MISSING_FILENAME = "";
  private final PolicyConfiguration policyConfiguration;
  private final ArmrSourceProvider sourceProvider;
  private final SystemEventService systemEventService;
  private final PrivilegedContextController privilegedContextController;
  private final Policy policy;

  /**
   * Resolves the policy file and directory from the two option values, using the user directory as
   * the base, before building the loader.
   */
  public static ArmrPolicyLoader make(
      FixedOptionValue<String> policyDir,
      SystemEventService systemEventService,
      FixedOptionValue<String> policyFilePath,
      PrivilegedContextController privilegedContextController,
      Policy policy,
      boolean isWindows) {
    return new ArmrPolicyLoader(
        PolicyConfiguration.resolveAgentConfiguration(
            systemEventService, policyDir, AgentInitializationSteps.USER_DIR, policyFilePath),
        systemEventService,
        privilegedContextController,
        policy,
        isWindows);
  }

  ArmrPolicyLoader(
      PolicyConfiguration policyConfiguration,
      SystemEventService systemEventService,
      PrivilegedContextController privilegedContextController,
      Policy policy,
      boolean isWindows) {
    this.policyConfiguration = policyConfiguration;
    this.systemEventService = systemEventService;
    this.privilegedContextController = privilegedContextController;
    this.policy = policy;
    this.sourceProvider = new ArmrSourceProvider(
        ConsoleLogger.getInstance(), policyConfiguration, systemEventService, isWindows);
  }

  @Override
  public File getPolicyFile() {
    return policyConfiguration.getPolicyFile();
  }

  @Override
  public PolicyDir getPolicyDir() {
    return policyConfiguration.getPolicyDir();
  }

  private void logPolicySummary(String message) {
    EngineEvent event = new EngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW);
    EngineEvent.setOutcomeSuccess(event);
    event.addExtension("msg", message);
    systemEventService.processEngineEvent(event);
  }

  /**
   * Synchronized so that two reloads cannot interleave parsing and applying. When loading throws
   * PolicyLoadException, applyArmrApps is never called and no summary event is sent.
   */
  public synchronized void reloadAndApplyRules()
      throws PolicyLoadException {
    Collection<ArmrApp> apps = loadApplications();
    boolean anyRuleApplied = applyArmrApps(apps);
    reportOnRulesPolicy(anyRuleApplied);
  }

  private Collection<ArmrApp> loadApplications() throws PolicyLoadException {
    List<ArmrApp> result = new ArrayList<>();

    // Privileges are raised only around file reading, and the finally block drops them even when
    // reading throws.
    privilegedContextController.startPrivilegedContext();
    try {
      appendAppsFromFiles(result, sourceProvider);
    } finally {
      privilegedContextController.endPrivilegedContext();
    }
    return result;
  }

  @Override
  public synchronized void refreshRules() {
    try {
      reloadAndApplyRules();
    } catch (Throwable e) {
      VMLog.info(LogCategory.RULES_UPDATER_SERVICE, "Unexpected exception:");
      VMLog.info(LogCategory.RULES_UPDATER_SERVICE, e);
    }
  }

  private void reportOnRulesPolicy(boolean anyRuleApplied) {
    logPolicySummary(anyRuleApplied ? NEW_RULES_MESSAGE : NO_RULES_MESSAGE);
  }

  private void logInternalError() {
    systemEventService.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.VERY_HIGH,
        "Unexpected exception while parsing ARMR Policy.");
  }

  private boolean applyArmrApps(Collection<ArmrApp> apps) {
    return policy.applyArmrApps(apps);
  }

  private void appendAppsFromFiles(
      Collection<ArmrApp> result,
      ArmrSourceProvider armrSourceProvider)
      throws PolicyLoadException {
    try {
      // Sources are requested from the provider on every load rather than cached.
      Collection<ArmrApp> apps = readArmrApps(new ArmrSourceArmrAppReader(armrSourceProvider.getSources()));
      result.addAll(apps);
    } catch (PolicyLoadException exception) {
      logInternalError();
      throw exception;
    }
  }

  // Syntax and app errors are reported and reading is retried; any other failure aborts the load.
  private Collection<ArmrApp> readArmrApps(MultiArmrAppReader<? extends BufferedReader> armrAppReader)
      throws PolicyLoadException {
    for (;;) {
      try {
        return armrAppReader.readApps();
      } catch (Throwable error) {
        // Only these two error types are recoverable. The reported path comes from whichever type
        // was thrown, and the app exception's path is turned into a string with toString.
        if ((error instanceof InvalidArmrAppException) || (error instanceof InvalidArmrSyntaxError)) {
          String armrFilePath = MISSING_FILENAME;

          if (error instanceof InvalidArmrAppException) {
            armrFilePath = ((InvalidArmrAppException) error).getFilePath().toString();
          }
          if (error instanceof InvalidArmrSyntaxError) {
            armrFilePath = ((InvalidArmrSyntaxError) error).getFilePath();
          }
          reportSyntaxErrorEvent(error.getMessage(), armrFilePath);
        } else {
          // Anything else, including runtime exceptions and errors, is wrapped, which ends both
          // the loop and the load.
          throw new PolicyLoadException(error);
        }
      }
    }
  }

  private void reportSyntaxErrorEvent(String message, String armrFilePath) {
    EngineEvent event = new EngineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);
    event.addExtension("msg", message);
    event.addExtension("reason", "error loading ARMR mod");
    event.addExtension("file", armrFilePath);
    systemEventService.processEngineEvent(event);
  }
}
