/*
 * Gathers where rules come from: one rules file and an optional PolicyDir. The FixedOptionValue
 * overload decides whether the file path was configured and resolves the file from that. It then
 * delegates to the second overload, which builds the PolicyDir through PolicyDir.createfromPath
 * and stores everything in an immutable object read through getters.
 */
package valvirel.core.policy;

import java.io.File;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.OptionValue;
import valvirel.core.events.engine.SystemEventService;

class PolicyConfiguration {

  private static final String            DEFAULT_RULES_FILENAME        = "rules.armr";
  private final        OptionValue<String>	policyFilePathOptionValue;
  private final        boolean           isPolicyFileConfigured;
  private final        File              policyFile;
  private final        PolicyDir         policyDir;

  /**
   * Example: when the path option still comes from OptionSource.DEFAULT, the rules file is
   * rules.armr inside defaultRulesDir, and the option's own value is ignored.
   */
  static PolicyConfiguration resolveAgentConfiguration(
          SystemEventService 		systemEventService,
          FixedOptionValue<String>      policyDir,
          File                          defaultRulesDir,
          FixedOptionValue<String>      policyFilePathOptionValue) {
    boolean isPolicyFileConfigured	    = isPolicyFileConfigured(policyFilePathOptionValue);
    File    armrFile                        = resolveRulesFile(
            isPolicyFileConfigured,
            policyFilePathOptionValue,
            defaultRulesDir
    );
    return resolveAgentConfiguration(
            systemEventService,
            isPolicyFileConfigured,
            policyFilePathOptionValue,
            armrFile,
            policyDir);
  }

  static PolicyConfiguration resolveAgentConfiguration(
          SystemEventService 		systemEventService,
          boolean                       isPolicyFileConfigured,
          OptionValue<String>           policyFilePathOptionValue,
          File                          localRuleFile,
          FixedOptionValue<String>      policyDir){
    // The PolicyDir argument comes back null when the directory option is an empty string or fails
    // a hard check, so getPolicyDir can return null.
    return new PolicyConfiguration(
            policyFilePathOptionValue,
            isPolicyFileConfigured,
            localRuleFile,
            PolicyDir.createfromPath(
                    policyDir,
                    systemEventService)
    );
  }

  private static boolean isPolicyFileConfigured(FixedOptionValue<String> policyFilePath) {
    // Any source other than DEFAULT counts as configured, even if it supplies the same value as
    // the default.
    return !OptionSource.DEFAULT.equals(policyFilePath.getSource());
  }

  private static File resolveRulesFile(boolean isPolicyFileConfigured,
                                       FixedOptionValue<String> policyFilePathOptionValue,
                                       File defaultPolicyDir) {
    if (isPolicyFileConfigured) {
      // A configured path is used as given; no existence or absoluteness check happens here.
      return new File(policyFilePathOptionValue.getValue());
    } else {
      return new File(defaultPolicyDir, DEFAULT_RULES_FILENAME);
    }
  }

  PolicyConfiguration(
          OptionValue<String>   policyFilePathOptionValue,
          boolean               isPolicyFileConfigured,
          File                  policyFile,
          PolicyDir             policyDir) {

    this.policyFilePathOptionValue	= policyFilePathOptionValue;
    this.isPolicyFileConfigured         = isPolicyFileConfigured;
    this.policyFile                     = policyFile;
    this.policyDir                      = policyDir;
  }

  OptionValue<String> getPolicyFilePathOptionValue() {
    return policyFilePathOptionValue;
  }

  boolean isPolicyFileConfigured(){
    return isPolicyFileConfigured;
  }

  public File getPolicyFile() {
    return policyFile;
  }

  public PolicyDir getPolicyDir() {
    return policyDir;
  }

}
