/*
 * Filters parsed ARMR rules and distributes them by type to their backends, reporting each rule's
 * fate through the rule event service. Rules are first read from the apps and then classified
 * outside the lock into an ArmrPolicy. During classification each rule is checked for target OS,
 * required version, engine support and stacktrace settings, and each rejected rule gets a skip or
 * link-error event. The classified lists are then applied under a single lock, with every backend
 * receiving its list in a fixed order. The combined result switches request-context tracking on or
 * off.
 */
package valvirel.core.policy;

import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.armr.library.LibraryLoadingBackend;
import valvirel.core.armr.patch.CodeBlockLogger;
import valvirel.core.armr.patch.PatchBackend;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.servlet.ServletRequestTraps;

public class ArmrRules implements Policy {

  private final static ArmrList ANY_OPERATING_SYSTEM = ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);

  /**
   * HTTP features for which a full stacktrace action is accepted; addRule rejects rules for any
   * other feature that ask for a full stacktrace.
   */
  private final static List<ArmrHttpFeaturePattern> STACKTRACE_SUPPORTED_HTTP_FEATURES;

  static {
    STACKTRACE_SUPPORTED_HTTP_FEATURES =
        Arrays.asList(ArmrHttpFeaturePattern.INPUT_VALIDATION,
            ArmrHttpFeaturePattern.XSS, ArmrHttpFeaturePattern.CSRF,
            ArmrHttpFeaturePattern.OPEN_REDIRECT);
  }

  /**
   * Serializes applying so that two policies never reach the backends at the same time;
   * classification itself runs without it.
   */
  private final Object lock = new Object();
  private final ArmrCapabilities armrCapabilities;
  private final ArmrRuleSupportStrategy ruleSupportStrategy;
  private final ArmrRuleServices armrRuleServices;
  private final ArmrRuleEventService ruleEventService;
  private final SystemEventService systemEventService;
  private final Recompiler recompiler;
  private final JREInfo jreInfo;
  private final OSInfo osInfo;
  private final ArmrRulesBackend<ArmrMarshal> deserialBackend;
  private final ArmrRulesBackend<ArmrDns> dnsBackend;
  private final ArmrRulesBackend<ArmrFileSystem> fileSystemBackend;
  private final ArmrRulesBackend<ArmrHttp> httpBackend;
  private final ArmrRulesBackend<ArmrProcess> processBackend;
  private final ArmrRulesBackend<ArmrSanitization> sanitizationBackend;
  private final ArmrRulesBackend<ArmrSocket> socketBackend;
  private final ArmrRulesBackend<ArmrSql> sqlRuleBackend;
  private final ArmrRulesBackend<RapidPatch> rapidPatchBackend;
  private final BootCheck bootCheck;
  private final ClassLoader oceanicStartupStepsLoader;
  private final ArmrCodeBlockCompiler armrCodeBlockCompiler;
  private final CodeBlockLogger codeBlockLogger;

  public ArmrRules(
      ArmrCapabilities armrCapabilities,
      ArmrRuleSupportStrategy ruleSupportStrategy,
      ArmrRuleServices armrRuleServices,
      SystemEventService systemEventService,
      Recompiler recompiler,
      JREInfo jreInfo,
      OSInfo osInfo,
      ArmrRulesBackend<ArmrMarshal> deserialBackend,
      ArmrRulesBackend<ArmrDns> dnsBackend,
      ArmrRulesBackend<ArmrFileSystem> fileSystemBackend,
      ArmrRulesBackend<ArmrHttp> httpBackend,
      ArmrRulesBackend<ArmrProcess> processBackend,
      ArmrRulesBackend<ArmrSanitization> sanitizationBackend,
      ArmrRulesBackend<ArmrSocket> socketBackend,
      ArmrRulesBackend<ArmrSql> sqlRuleBackend,
      ArmrRulesBackend<RapidPatch> rapidPatchBackend,
      BootCheck bootCheck,
      ClassLoader oceanicStartupStepsLoader,
      ArmrCodeBlockCompiler armrCodeBlockCompiler,
      CodeBlockLogger codeBlockLogger) {
    
    this.armrCapabilities = armrCapabilities;
    this.ruleSupportStrategy = ruleSupportStrategy;
    this.armrRuleServices = armrRuleServices;
    this.ruleEventService = armrRuleServices.getRuleEventService();
    this.systemEventService = systemEventService;
    this.recompiler = recompiler;
    this.jreInfo = jreInfo;
    this.osInfo = osInfo;
    this.deserialBackend = deserialBackend;
    this.dnsBackend = dnsBackend;
    this.fileSystemBackend = fileSystemBackend;
    this.httpBackend = httpBackend;
    this.processBackend = processBackend;
    this.rapidPatchBackend = rapidPatchBackend;
    this.sanitizationBackend = sanitizationBackend;
    this.socketBackend = socketBackend;
    this.sqlRuleBackend = sqlRuleBackend;
    this.bootCheck = bootCheck;
    this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
    this.armrCodeBlockCompiler = armrCodeBlockCompiler;
    this.codeBlockLogger = codeBlockLogger;
  }

  @Override
  public boolean applyArmrApps(Iterable<ArmrApp> apps) {
    return applyRules(ArmrRuleReader.readAllRules(apps));
  }

  /**
   * Classification only reads rules and fires events, so it runs before the lock is taken and the
   * lock covers only the backend calls.
   */
  boolean applyRules(Iterable<ArmrRule> rules) {
    ArmrPolicy armrPolicy = classifyRules(rules);

    synchronized (lock) {
      return applyClassifiedRules(armrPolicy);
    }
  }

  private boolean applyClassifiedRules(ArmrPolicy rules) {
    boolean isWindows = OSInfo.WINDOWS == osInfo;
    ArmrVersion latestArmrVersion = armrCapabilities.getLatestSupportedVersion();

    // Each line uses the non-short-circuit |= operator, so every backend is called with its list,
    // even an empty one, after an earlier backend has already returned true. Example: if marshal
    // returns true and DNS returns false, the result stays true and the remaining backends still
    // run.
    boolean hasAnyRules = deserialBackend.applyRules(rules.marshalRules);
    hasAnyRules |= dnsBackend.applyRules(rules.dnsRules);
    hasAnyRules |= fileSystemBackend.applyRules(rules.filesystemRules);
    hasAnyRules |= httpBackend.applyRules(rules.httpRules);
    // Library and patch rules go through static backends that take their collaborators as
    // arguments, unlike the injected backends.
    hasAnyRules |= LibraryLoadingBackend.applyRules(latestArmrVersion, rules.libraryRules,
        armrRuleServices, systemEventService, isWindows);
    hasAnyRules |= PatchBackend.applyRules(rules.patchRules, armrRuleServices.getRuleEventService(), recompiler,
        jreInfo, bootCheck, oceanicStartupStepsLoader, armrCodeBlockCompiler, codeBlockLogger);
    hasAnyRules |= processBackend.applyRules(rules.processRules);
    hasAnyRules |= sanitizationBackend.applyRules(rules.sanitizationRules);
    hasAnyRules |= socketBackend.applyRules(rules.socketRules);
    hasAnyRules |= sqlRuleBackend.applyRules(rules.sqlRules);
    hasAnyRules |= rapidPatchBackend.applyRules(rules.rapidPatches);

    // Request-context tracking follows the combined result, so a policy under which no backend
    // reports rules turns it off.
    ServletRequestTraps.setTrackRequestContext(hasAnyRules);

    return hasAnyRules;
  }

  /**
   * A rule without a stacktrace attribute passes. A rule that has one passes only with the value
   * full in any letter case, so FULL passes and any other value fails.
   */
  private static boolean isStacktraceValid(ArmrActionableRule rule) {
    if( !ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace()) ) {
      return true;
    } 
    return "full".equalsIgnoreCase(rule.getAction().getStacktrace().toString());
  }

  private static boolean isStacktraceAllowed(ArmrHttpFeaturePattern feature) {
    return STACKTRACE_SUPPORTED_HTTP_FEATURES.contains(feature);
  }

  private ArmrPolicy classifyRules(Iterable<ArmrRule> rules) {
    ArmrPolicy classifiedRules = new ArmrPolicy();

    for (ArmrRule rule : rules) {
      addSupportedRule(classifiedRules, rule);
    }
    return classifiedRules;
  }

  private void addSupportedRule(ArmrPolicy rules, ArmrRule rule) {
    // The load event is sent for every rule before any check, so rejected rules are also recorded
    // as loaded.
    ruleEventService.processRuleLoad(rule);

    // Checks run in this order and stop at the first failure. An OS mismatch is reported as
    // skipped, while each later failure is reported as a link error.
    if (!isRuleIsApplicableToOs(rule)) {
      ruleEventService.processRuleLinkSkipped(
          rule, "rule is not applicable to the currently running operating system");
      return;
    }

    if (!armrCapabilities.isSupportedVersion(rule.getApp().getRequiredVersion())) {
      ruleEventService.processRuleLinkError(rule,
          Messages.unsupportedArmrVersion(rule.getApp().getRequiredVersion()));
      return;
    }

    if (!ruleSupportStrategy.supportsArmrRule(rule)) {
      ruleEventService.processRuleLinkError(rule, Messages.ruleNotSupported());
      return;
    }

    // The stacktrace check applies only to actionable rules, since only they carry an action.
    if (rule instanceof ArmrActionableRule) {
      ArmrActionableRule armrActionableRule = (ArmrActionableRule) rule;
      if (!isStacktraceValid(armrActionableRule)) {
        ruleEventService.processRuleLinkError(rule, "rule action stacktrace attribute is invalid");
        return;
      }
    }

    addRule(rules, rule);
  }

  /**
   * The cast is chosen by the rule's declared type, so a rule whose class does not match that type
   * fails here with ClassCastException.
   */
  private void addRule(ArmrPolicy rules, ArmrRule rule) {
    ArmrRuleType armrRuleType = rule.getRuleType();
    switch (armrRuleType) {
      case DNS:
        rules.dnsRules.add((ArmrDns) rule);
        break;
      case FILESYSTEM:
        rules.filesystemRules.add((ArmrFileSystem) rule);
        break;
      case HTTP:
        ArmrHttp armrHttpRule = (ArmrHttp) rule;
        // A full stacktrace is refused for HTTP rules outside the allowed features. Example: an
        // XSS rule with a full stacktrace is added, while the same setting on a feature not in the
        // list raises a link error and the rule is dropped.
        if (!isStacktraceAllowed(armrHttpRule.getSecurityFeature())
            && ArmrRuleReader.isStacktraceFull(armrHttpRule)) {
          ruleEventService.processRuleLinkError(rule, "rule action stacktrace attribute is not allowed");
          return;
        }
        rules.httpRules.add(armrHttpRule);
        break;
      case LIBRARY:
        rules.libraryRules.add((ArmrLibrary) rule);
        break;
      case MARSHAL:
        rules.marshalRules.add((ArmrMarshal) rule);
        break;
      case PATCH:
        rules.patchRules.add((ArmrPatch) rule);
        break;
      case PROCESS:
        rules.processRules.add((ArmrProcess) rule);
        break;
      case SANITIZATION:
        rules.sanitizationRules.add((ArmrSanitization) rule);
        break;
      case SOCKET:
        rules.socketRules.add((ArmrSocket) rule);
        break;
      case SQL:
        rules.sqlRules.add((ArmrSql) rule);
        break;
      case RAPIDPATCH:
        rules.rapidPatches.add((RapidPatch) rule);
        break;
      // Types without a case here are reported and left out. A new rule type therefore needs a
      // list in ArmrPolicy, a case here and a backend call before it can take effect.
      default:
        ruleEventService.processRuleLinkError(rule, Messages.unsupportedRuleType(rule.getRuleType()));
    }
  }

  private boolean isRuleIsApplicableToOs(ArmrRule rule) {
    ArmrList targetedOSList = rule.getTargetOSList();
    // A list equal to the any-OS marker matches everywhere. Otherwise the lowercased name of the
    // current OS, wrapped as an ARMR constant, must appear in the list.
    if (targetedOSList.equals(ANY_OPERATING_SYSTEM)) {
      return true;
    }

    return ArmrPrimitives.toJavaBoolean(
        targetedOSList.contains(
            ArmrPrimitives.newArmrConstant(osInfo.toString().toLowerCase())
        )
    );
  }
}
