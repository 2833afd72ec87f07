/*
 * Wraps one HTTP rule for open-redirect checks. It reads the subdomain exclusion flag, taint
 * sources, allow/detect state and logging flag once at construction, so the getters only return
 * fields. logEvent builds a rule execution event for a redirect and hands it to the event service
 * together with the limiter's verdict. Wrappers compare and hash by their rule alone.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class OpenRedirectRuleWrapper {

    private final ArmrHttp rule;
    private final boolean excludeSubdomains;
    private final EnumSet<TaintSource> taintSources;
    private final boolean isAllowedOrDetect;
    private final boolean shouldLog;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    OpenRedirectRuleWrapper(ArmrHttp rule, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.rule = rule;
        this.excludeSubdomains = ArmrPrimitives.toJavaBoolean(rule.getOpenRedirectConfiguration().shouldExcludeSubdomains());
        this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
        this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    public ArmrHttp getRule() {
        return rule;
    }

    public boolean shouldExcludeSubdomains() {
        return excludeSubdomains;
    }

    public Set<TaintSource> getTaintSources() {
        return taintSources;
    }

    public boolean isAllowedOrDetect() {
        return isAllowedOrDetect;
    }

    /**
     * Does nothing when the rule is not set to log. Otherwise the event carries the redirect
     * location and the local address, local name and server name as system extensions. It also
     * carries taint extensions built from taintData and this rule's taint sources. processEvent
     * receives whether the limiter reports the rule above its limit.
     */
    public void logEvent(String redirectLocation, TaintData[] taintData, String localIpAddress, String localName, String serverName) {

        if (!shouldLog) {
            return;
        }
        ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, Messages.Http.openRedirectTo(redirectLocation));

        event.addSystemExtension("redirectLocation", redirectLocation);
        event.addSystemExtension("localIpAddress", localIpAddress);
        event.addSystemExtension("localName", localName);
        event.addSystemExtension("serverName", serverName);
        ArmrTaintedRuleEventExtensions
                .buildEventExtensions(taintData, taintSources)
                .addExtensions(event);

        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the wrapped rule, so the separate wrappers that
        // OpenRedirectStorage creates for each host of one rule are equal to each other.
        return rule.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof OpenRedirectRuleWrapper)) {
            return false;
        }
        OpenRedirectRuleWrapper otherRuleWrapper = (OpenRedirectRuleWrapper)other;
        return ObjectsUtils.equals(rule, otherRuleWrapper.rule);
    }
}
