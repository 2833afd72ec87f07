/*
 * Holds the single deserialization rule and turns its action and logging settings into checks and
 * events. addRule caches whether the rule protects and whether it logs. The log methods build a
 * rule execution event with method and limit details and pass it to the rule event service,
 * together with the limiter's above-limit verdict. protect raises an IOException. commit links the
 * held rule, and clearRules unlinks and unloads it before clearing; both do nothing when no rule
 * is held.
 */
package valvirel.core.armr.marshal;

import renlera.api.core.ArmrActionableRule;

import java.io.IOException;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.utils.UnsafeUtils;

/**
 * Storage to hold the deserialization rule.
 *
 */
public class DeserialRuleStorage extends ArmrSingleRuleStorage<ArmrActionableRule> {

    private static final String JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL = "java.io.ObjectInputStream.read()";

    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    private boolean isProtect;
    private boolean shouldLog;

    /**
     * Both limits are read once from the configuration and kept as strings for use in event
     * extensions.
     */
    private final String maxInvocationsLimit;
    private final String maxBytesLimit;

    DeserialRuleStorage(
        String duplicateErrorMessage,
        ArmrRuleLimiter ruleLimiter,
        ArmrRuleEventService ruleEventService,
        DeserialConfiguration deserialConfiguration)
    {
        super(ruleEventService, duplicateErrorMessage);
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        maxInvocationsLimit = Integer.toString(deserialConfiguration.getMaxInvocationsLimit());
        maxBytesLimit = Long.toString(deserialConfiguration.getMaxBytesLimit());
    }

    @Override
    public boolean addRule(ArmrActionableRule armrRule) {
        // The flags change only when the base storage accepts the rule, so a rejected duplicate
        // leaves the earlier rule's flags in place.
        if (!super.addRule(armrRule)) {
            return false;
        }

        isProtect = ArmrRuleReader.isProtect(armrRule);
        shouldLog = ArmrRuleReader.shouldLog(armrRule);
        return true;
    }

    public boolean isActionDetect() {
        // Detect covers every non-protect state, including the state where no rule is held.
        return !isActionProtect();
    }

    public boolean isActionProtect() {
        return isProtect;
    }

    public void protect() {
        // The IOException is passed to UnsafeUtils.throwException, and protect itself declares no
        // checked exception.
        IOException exception = new IOException();
        UnsafeUtils.throwException(exception);
    }

    public void logDosMaxBytesReadEvent(long bytesRead) {
        // With logging off, no event is built at all, not even a limited one.
        if (!shouldLog) {
            return;
        }

        ArmrRuleEvent event = makeRuleEvent(JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL);
        event.addSystemExtension("bytesLimit", maxBytesLimit);
        event.addSystemExtension("methodName", JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL);
        event.addSystemExtension("bytesRead", Long.toString(bytesRead));
        // The limiter's verdict travels with the event, which is still handed to the service when
        // the rule is above its limit.
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(armrRule));
    }

    public void logInvocationsLimitEvent(String methodName) {
        if (!shouldLog) {
            return;
        }

        ArmrRuleEvent event = makeRuleEvent(methodName);
        event.addSystemExtension("reason", "CWE-400: Uncontrolled CPU consumption via API abuse");
        event.addSystemExtension("limit", maxInvocationsLimit);
        event.addSystemExtension("methodName", methodName);
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(armrRule));
    }

    public void logMethodInvocationEvent(String methodName) {
        if (!shouldLog) {
            return;
        }

        ArmrRuleEvent event = makeRuleEvent(methodName);
        event.addSystemExtension("methodName", methodName);
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(armrRule));
    }

    /**
     * The failing condition is the method symbol, or the fixed ObjectInputStream read symbol for
     * byte-limit events.
     */
    private final ArmrRuleEvent makeRuleEvent(String failingCondition) {
        return ArmrRuleEventCreator.createRuleExecutionEvent(armrRule, failingCondition);
    }

    /**
     * Commit the storage.
     */
    void commit() {
        if (isEmpty()) {
            return;
        }

        // Linking happens only when a rule is present.
        ruleEventService.processRuleLink(armrRule);
    }

    @Override
    public void clearRules() {
        if (isEmpty()) {
            return;
        }

        // The rule is unlinked, then unloaded, and only after that is the base storage cleared.
        ruleEventService.processRuleUnlink(armrRule);
        ruleEventService.processRuleUnload(armrRule);
        super.clearRules();
        // Resetting the flags makes a cleared storage report detect and log nothing.
        isProtect = false;
        shouldLog = false;
    }

}
