/*
 * Applies a collection of patch rules by building a new PatchRuleStorage from the given services
 * and loaders, then handing it, together with the rules and the static storage holder, to
 * ArmrStorageUtils.configureAndApply, whose result is returned. Other classes in the package read
 * the current storage through getRuleStorage from that same holder, so what they see depends on
 * what configureAndApply places there.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import java.util.Collection;

import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.recompiler.Recompiler;

public final class PatchBackend {

    /**
     * Created once by createComplexHolder and shared across calls; it is the only source
     * getRuleStorage reads from.
     */
    private static final StorageHolder<PatchRuleStorage> STORAGE_HOLDER = StorageHolder
            .createComplexHolder();

    static PatchRuleStorage getRuleStorage() {
        return STORAGE_HOLDER.get();
    }

    public static boolean applyRules(
            Collection<ArmrPatch> rules,
            ArmrRuleEventService ruleEventService,
            Recompiler recompiler,
            JREInfo jreInfo,
            BootCheck bootCheck,
            ClassLoader oceanicStartupStepsLoader,
            ArmrCodeBlockCompiler armrCodeBlockCompiler,
            CodeBlockLogger codeBlockLogger) {

        PatchRuleStorage storage = new PatchRuleStorage(
                ruleEventService,
                recompiler,
                jreInfo,
                bootCheck,
                oceanicStartupStepsLoader,
                armrCodeBlockCompiler,
                codeBlockLogger);

        return ArmrStorageUtils.configureAndApply(
                storage,
                rules,
                STORAGE_HOLDER);
    }
}
