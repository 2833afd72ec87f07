/*
 * Holds one header rule resolved for one path: the source rule, the header name and value, and the
 * path. The path is parsed once into its wildcard-free part and its wildcard location for
 * matching. The wrapper logs its own execution through the given limiter and event service when
 * the rule asks for logging. Equality and hash depend only on the rule.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcard;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Wrapper class for rule with header.
 * It will be used to build table with all rules which modify headers
 */
public class HeaderRuleWrapper {

    private final ArmrHttp rule;

    /**
     * Read from the rule once at construction, so logEvent does not read it again on each call.
     */
    private final boolean shouldLog;

    private final String headerName;

    private final String headerValue;

    /**
     * Kept as given, wildcard included; HeaderRuleStorage compares the wildcard's position in it
     * when ranking wildcard matches.
     */
    private final String path;

    /**
     * The path with its wildcard, built once so that a request is matched against it cheaply.
     */
    private final UriPathWithWildcard pathWithWildcard;

    private final ArmrRuleLimiter ruleLimiter;

    private final ArmrRuleEventService ruleEventService;

    public HeaderRuleWrapper(final ArmrHttp rule, final String headerName,
            final String headerValue, final String path,
            final ArmrRuleLimiter ruleLimiter, final ArmrRuleEventService ruleEventService) {
        this.rule = rule;
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
        this.headerName = headerName;
        this.headerValue = headerValue;
        this.path = path;
        final UriWildcardLocation location = URIUtils.findWildcardLocation(path);
        this.pathWithWildcard = new UriPathWithWildcard(URIUtils.extractUriPathWithoutWildcards(path, location), location);
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    public ArmrHttp getRule() {
        return rule;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    /**
     * Lowercased on every call; the storage uses it as the key that makes header names
     * case-insensitive.
     */
    public String getHeaderNameInLowerCase() {
        return headerName.toLowerCase();
    }

    public String getPath() {
        return path;
    }

    public boolean matchesPath(String requestUri) {
        return pathWithWildcard.match(requestUri);
    }

    /**
     * Builds an execution event for the header, tags it with the header name, and tells the
     * service whether the rule is above its limit.
     */
    public void logEvent() {
        if (!shouldLog) {
            return;
        }

        final ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, headerName);
        event.addSystemExtension("httpHeaderName", headerName);
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
    }

    /**
     * Two wrappers from the same rule but for different headers or paths are equal and share a
     * hash code.
     */
    @Override
    public int hashCode() {
        return rule.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof HeaderRuleWrapper)) {
            return false;
        }

        final HeaderRuleWrapper otherRuleWrapper = (HeaderRuleWrapper) other;
        return ObjectsUtils.equals(this.rule, otherRuleWrapper.rule);
    }

}
