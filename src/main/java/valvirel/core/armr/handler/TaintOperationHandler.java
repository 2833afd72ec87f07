/*
 * Gates a base OperationHandler on taint. It extracts the payload's primary string and fetches its
 * taint data. Only when that data includes one of the rule's configured sources does it run the
 * base check, with taint extensions added after the caller's event extensions. Outcome says
 * whether the base check allowed, protected, or was skipped because no relevant taint was found.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrDataInputsRule;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;

/**
 * Handles taints for an operation to be protected.
 */
public final class TaintOperationHandler<P> {

    private final OperationHandler<P> baseOperation;
    private final EnumSet<TaintSource> taintSources;
    private final TaintStringExtractor<P> taintExtractor;
    private final TaintInformationService taintInformationService;

    public static <C> TaintOperationHandler<C> create(
            ArmrDataInputsRule rule,
            OperationHandler<C> baseOperation,
            TaintStringExtractor<C> taintExtractor,
            TaintInformationService taintInformationService) {
        // Taint sources are read from the rule's data inputs once here and stay fixed for the
        // handler's lifetime.
        return new TaintOperationHandler<>(
                baseOperation,
                ArmrRuleReader.createTaintSources(rule.getDataInputs()),
                taintExtractor,
                taintInformationService);
    }

    private TaintOperationHandler(
            OperationHandler<P> baseOperation,
            EnumSet<TaintSource> taintSources,
            TaintStringExtractor<P> taintExtractor,
            TaintInformationService taintInformationService) {
        this.baseOperation = baseOperation;
        this.taintSources = taintSources;
        this.taintExtractor = taintExtractor;
        this.taintInformationService = taintInformationService;
    }

    public Outcome checkAccess(P payload, ArmrRuleEventExtensionContainer eventExtensions) {
        final TaintData[] taintData = this.taintInformationService.getTaintData(taintExtractor.getPrimaryString(payload));
        // Null taint data and taint only from unconfigured sources both skip the base handler, so
        // no event is logged for such input.
        if (taintData == null
            || !TaintDataUtils.hasAnyOfTaintSouces(taintData, this.taintSources)) {
            return Outcome.NO_APPLICABLE_TAINT;
        }
        final ArmrRuleEventExtensionContainer taintExtensions = ArmrTaintedRuleEventExtensions.buildEventExtensions(
                taintData,
                this.taintSources);

        boolean isAllowed = this.baseOperation.checkAccess(
                payload,
                new ArmrRuleEventExtensionContainer() {
                    @Override
                    public void addExtensions(ArmrRuleEvent event) {
                        eventExtensions.addExtensions(event);
                        taintExtensions.addExtensions(event);
                    }
                });
        // A false result maps to PROTECT. For example, the shared DENY handler on matching tainted
        // input yields PROTECT.
        return isAllowed ? Outcome.ALLOW : Outcome.PROTECT;
    }

    public EnumSet<TaintSource> getTaintSources() {
        return this.taintSources;
    }

    public interface TaintStringExtractor<PAYLOAD> {
        String getPrimaryString(PAYLOAD payload);
    }

    /**
     * NO_APPLICABLE_TAINT means the base handler was not consulted at all.
     */
    public enum Outcome {
        ALLOW,
        PROTECT,
        NO_APPLICABLE_TAINT;
    }

    /**
     * An extractor that uses the payload as the string to be extracted.
     */
    public static final TaintStringExtractor<String> IDENTITY_EXTRACTOR = new TaintStringExtractor<String>() {
        @Override
        public String getPrimaryString(String payload) {
            return payload;
        }
    };


}
