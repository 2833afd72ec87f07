/*
 * Gates library loads on the currently held LibraryRuleStorage and rebuilds that storage from a
 * new rule set. applyRules builds a fresh storage from the rule services and hands it, the rules
 * and the shared holder to ArmrStorageUtils.configureAndApply, returning its result.
 * isLibraryLoadAllowed reads whatever storage that holder currently returns.
 */
package valvirel.core.armr.library;

import renlera.api.core.ArmrVersion;
import renlera.api.library.ArmrLibrary;

import java.util.Collection;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.events.engine.SystemEventService;

public class LibraryLoadingBackend {

    private static final StorageHolder<LibraryRuleStorage> STORAGE_HOLDER = StorageHolder.createSimpleHolder();
    

    public static LibraryRuleStorage getRuleStorage() {
        return STORAGE_HOLDER.get();
    }

    public static boolean isLibraryLoadAllowed(String srcPath) {
        LibraryRuleStorage ruleStorage = getRuleStorage();
        // With no storage held, every library path is allowed.
        if (ruleStorage == null) {
            return true;
        }
        
        return ruleStorage.checkAccess(srcPath);
    }

    public static boolean applyRules(
        ArmrVersion armrVersion,
        Collection<ArmrLibrary> rules,
        ArmrRuleServices armrRuleServices,
        SystemEventService systemEventService,
        boolean isWindows)        
    {
        // Each call asks the factory for its own rule limiter, so limits are not shared with the
        // previously applied storage.
        LibraryRuleStorage storage = new LibraryRuleStorage(
            armrVersion,
            armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
            armrRuleServices.getRuleEventService(),
            systemEventService,
            isWindows
        );
        return ArmrStorageUtils.configureAndApply(storage, rules, STORAGE_HOLDER);
    }

}
