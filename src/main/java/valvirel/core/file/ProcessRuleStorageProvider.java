/*
 * Supplies the process rule storage used by exec rule checks.
 */
package valvirel.core.file;

import valvirel.core.armr.process.ProcessRuleStorage;

public interface ProcessRuleStorageProvider {

	ProcessRuleStorage getRuleStorage();
}
