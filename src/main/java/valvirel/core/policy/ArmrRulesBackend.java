/*
 * Applies one rule type's list; ArmrRules ORs every returned boolean together.
 */
package valvirel.core.policy;

import java.util.List;

public interface ArmrRulesBackend<T> {

  boolean applyRules(List<T> rules);
}
